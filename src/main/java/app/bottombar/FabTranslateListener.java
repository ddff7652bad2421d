/*
 * Moves the floating action button while it is hidden: once the hide finishes, the button is
 * shifted to the offset the bottom bar computes from the stored value, then shown again with
 * animation.
 */
package app.bottombar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabTranslateListener extends FloatingActionButton.OnVisibilityChangedListener {

  public final BottomAppBar bottomBar;
  public final int translationX;

  public FabTranslateListener(BottomAppBar bottomBar, int translationX) {
    this.bottomBar = bottomBar;
    this.translationX = translationX;
  }

  @Override
  public final void onHidden(FloatingActionButton fab) {
    // Setting the offset while the button is hidden keeps the jump out of sight, and the show call
    // that follows reveals it at its new place.
    fab.setTranslationX(bottomBar.getFabTranslationX(translationX));
    fab.show(
        new FloatingActionButton.OnVisibilityChangedListener() {
          @Override
          public final void onShown(FloatingActionButton fab) {
            // Nothing to do once the button is shown again.
          }
        },
        true);
  }
}
