// Stand-in for androidx.appcompat's ActionMenuView, whose widgets need resources this build does not make.
package androidx.appcompat.widget;

import android.content.Context;

/** The menu view of a bar: the framework's own. */
public class ActionMenuView extends android.widget.ActionMenuView {
  /**
   * Framework parent here; appcompat's own extends LinearLayoutCompat.
   */
  public ActionMenuView(Context context) {
    super(context);
  }
}
