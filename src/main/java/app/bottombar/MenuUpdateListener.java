/*
 * Finishes a menu animation on the bottom bar: when it ends without being cancelled, any pending
 * menu resource replaces the current menu and the action menu view is then moved for the stored
 * alignment.
 */
package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * {@link AnimatorListenerAdapter} that updates the bottom bar menu once the animation has ended,
 * unless it was cancelled.
 */
public final class MenuUpdateListener extends AnimatorListenerAdapter {
  /**
   * An animator still calls the end callback after a cancel, so this flag is what makes the end
   * callback skip the menu update.
   */
  public boolean cancelled;

  public final BottomAppBar bottomBar;
  public final ActionMenuView menuView;
  public final int alignment;
  public final boolean animate;

  public MenuUpdateListener(
          BottomAppBar bottomBar, ActionMenuView menuView, int alignment, boolean animate) {
    this.bottomBar = bottomBar;
    this.menuView = menuView;
    this.alignment = alignment;
    this.animate = animate;
  }

  @Override
  public final void onAnimationCancel(Animator animation) {
    cancelled = true;
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    if (!cancelled) {
      int pendingMenuRes = bottomBar.pendingMenuResId;
      // A nonzero pending id marks a menu swap, and zero keeps the current menu; the id is reset
      // before inflating so later end callbacks find nothing pending.
      final boolean updatingInvisibleMenu = pendingMenuRes != 0;
      if (pendingMenuRes != 0) {
        bottomBar.pendingMenuResId = 0;
        bottomBar.getMenu().clear();
        bottomBar.inflateMenu(pendingMenuRes);
      }
      // Runs whether or not a menu was swapped, and the flag tells it which case happened.
      bottomBar.translateActionMenuView(menuView, alignment, animate, updatingInvisibleMenu);
    }
  }
}
