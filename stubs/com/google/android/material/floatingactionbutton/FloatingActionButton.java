// Stand-in for the material library's FloatingActionButton, with only the members app/bottombar calls.
package com.google.android.material.floatingactionbutton;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

/** The round button that sits on the bottom bar. */
public class FloatingActionButton extends ImageButton {
  public FloatingActionButton(Context context) {
    super(context);
  }

  /** Told when the button has been hidden or shown. */
  public static class OnVisibilityChangedListener {
    /** The button has been hidden. */
    public void onHidden(FloatingActionButton fab) {}

    /** The button has been shown. */
    public void onShown(FloatingActionButton fab) {}
  }

  /**
   * Shows the button, then tells the listener.
   *
   * @param fromUser whether the user asked for it; the button shows the same way
   */
  public void show(OnVisibilityChangedListener listener, boolean fromUser) {
    // Shows at once; material animates first, then calls onShown.
    setVisibility(View.VISIBLE);
    if (listener != null) {
      listener.onShown(this);
    }
  }
}
