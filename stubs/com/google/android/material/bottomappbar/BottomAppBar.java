// Stand-in for the material library's BottomAppBar, with only the members app/bottombar calls.
package com.google.android.material.bottomappbar;

import android.animation.Animator;
import android.content.Context;
import android.widget.ActionMenuView;
import android.widget.Toolbar;

/** A toolbar at the bottom of the screen, with a floating button at its center or end. */
public class BottomAppBar extends Toolbar {
  /** The button sits at the bar's end; 0 is its center. */
  public static final int FAB_ALIGNMENT_MODE_END = 1;

  /** The running animation of the button's move to another position; null when none runs. */
  public Animator modeAnimator;

  /** The running menu animation; null when none runs. */
  public Animator menuAnimator;

  /** The menu resource waiting to be swapped in; 0 for none. */
  public int pendingMenuResId;

  public BottomAppBar(Context context) {
    super(context);
  }

  /**
   * The button's x offset from the bar's center for a position: none at the center; at the end, a
   * round button as tall as the bar just fits inside the end edge.
   */
  public float getFabTranslationX(int fabAlignmentMode) {
    // Ignores margins and layout direction; the material bar subtracts an end margin and mirrors
    // the offset in right-to-left layouts.
    return fabAlignmentMode == FAB_ALIGNMENT_MODE_END ? (getWidth() - getHeight()) / 2f : 0f;
  }

  /**
   * Puts the menu view in place for the button's position and shows it again: with the button at
   * the end, the menu moves to the bar's start, out of its way.
   *
   * @param animate whether the menu fades back in rather than appears at once
   * @param updatingInvisibleMenu whether the menu was swapped while hidden
   */
  public void translateActionMenuView(ActionMenuView menuView, int fabAlignmentMode, boolean animate, boolean updatingInvisibleMenu) {
    menuView.setTranslationX(fabAlignmentMode == FAB_ALIGNMENT_MODE_END ? menuView.getWidth() - getWidth() : 0f);
    if (animate) {
      menuView.animate().alpha(1f);
    } else {
      menuView.setAlpha(1f);
    }
  }
}
