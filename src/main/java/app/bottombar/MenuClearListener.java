package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * {@link AnimatorListenerAdapter} that clears the bottom bar's menu animator reference once the
 * animation has ended.
 */
public final class MenuClearListener extends AnimatorListenerAdapter {

  public final BottomAppBar bottomBar;

  public MenuClearListener(BottomAppBar bottomBar) {
    this.bottomBar = bottomBar;
  }

  @Override
  public final void onAnimationStart(Animator animation) {
    // Nothing to do when the animation starts.
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    // Dropping the reference once the animation ends lets the bar tell that no menu animation is
    // running.
    bottomBar.menuAnimator = null;
  }
}
