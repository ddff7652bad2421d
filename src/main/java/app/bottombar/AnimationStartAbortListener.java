package app.bottombar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

/** {@link AnimatorListenerAdapter} whose start callback always fails. */
public final class AnimationStartAbortListener extends AnimatorListenerAdapter {

  public final BottomAppBar bottomBar;

  public AnimationStartAbortListener(BottomAppBar bottomBar) {
    this.bottomBar = bottomBar;
  }

  @Override
  public final void onAnimationStart(Animator animation) {
    // Always fails with a NullPointerException.
    throw null;
  }
}
