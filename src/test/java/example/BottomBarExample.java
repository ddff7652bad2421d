package example;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import app.bottombar.FabClearListener;
import app.bottombar.FabTranslateListener;
import app.bottombar.MenuUpdateListener;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bottom-bar listeners on real animators: {@code mvn -q test -Dtest=BottomBarExample}. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarExample {
  @Test
  public void animateTheBar() {
    Context context = RuntimeEnvironment.getApplication();
    BottomAppBar bar = new BottomAppBar(context);
    bar.layout(0, 0, 400, 56);
    ActionMenuView menuView = new ActionMenuView(context);
    menuView.setAlpha(0f);
    FloatingActionButton fab = new FloatingActionButton(context);

    // The button moves to the bar's end: its animation is kept in d until it ends.
    ValueAnimator fabAnimation = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
    bar.modeAnimator = fabAnimation;
    fabAnimation.addListener(new FabClearListener(bar));
    fabAnimation.start();
    // The menu fades out, a new one is swapped in while hidden, and it comes back.
    bar.pendingMenuResId = com.android.internal.R.menu.webview_copy;
    ValueAnimator menuAnimation = ValueAnimator.ofFloat(1f, 0f).setDuration(300);
    menuAnimation.addListener(new MenuUpdateListener(bar, menuView, BottomAppBar.FAB_ALIGNMENT_MODE_END, false));
    menuAnimation.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    System.out.println("button animation after its end: " + bar.modeAnimator);
    System.out.println("menu items after the swap: " + bar.getMenu().size() + ", pending menu: " + bar.pendingMenuResId);
    System.out.println("menu view: x offset " + menuView.getTranslationX() + ", alpha " + menuView.getAlpha());

    // The hidden button is moved to the end and shown again.
    fab.setVisibility(View.INVISIBLE);
    new FabTranslateListener(bar, BottomAppBar.FAB_ALIGNMENT_MODE_END).onHidden(fab);
    System.out.println("button: x offset " + fab.getTranslationX() + ", visible " + (fab.getVisibility() == View.VISIBLE));
  }
}
