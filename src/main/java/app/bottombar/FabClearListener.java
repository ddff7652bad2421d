package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

/**
 * {@link AnimatorListenerAdapter} that clears the bottom bar's animator reference once the
 * {@link Animator} has ended.
 */
public final class FabClearListener extends AnimatorListenerAdapter {

  public final BottomAppBar bottomBar;

  public FabClearListener(BottomAppBar bottomBar) {
    this.bottomBar = bottomBar;
  }

  @Override
  public final void onAnimationStart(Animator animation) {
    // Nothing to do when the animation starts.
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
    // Dropping the reference once the animation ends lets the bar tell that no button animation is
    // running.
    bottomBar.modeAnimator = null;
  }
}
