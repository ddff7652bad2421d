package app.bottombar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {
  static final int MENU = com.android.internal.R.menu.webview_copy;

  Context context;
  ActionMenuView menuView;
  final List<List<Object>> placed = new ArrayList<>();
  BottomAppBar bar;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    menuView = new ActionMenuView(context);
    bar = new BottomAppBar(context) {
      @Override
      public void translateActionMenuView(android.widget.ActionMenuView view, int alignment, boolean animate, boolean swapped) {
        placed.add(Arrays.asList(view, alignment, animate, swapped));
        super.translateActionMenuView(view, alignment, animate, swapped);
      }
    };
  }

  /** Runs a real animator with the listener to its end, or cancels it on the way. */
  static void run(Animator.AnimatorListener listener, boolean cancel) {
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(100);
    animator.addListener(listener);
    animator.start();
    if (cancel) {
      animator.cancel();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
  }

  @Test
  public void clearListenersDropTheRunningAnimations() {
    bar.modeAnimator = new ValueAnimator();
    bar.menuAnimator = new ValueAnimator();

    run(new FabClearListener(bar), false);
    assertNull(bar.modeAnimator);
    run(new MenuClearListener(bar), false);
    assertNull(bar.menuAnimator);
  }

  @Test
  public void menuUpdateSwapsThePendingMenuAtTheEnd() {
    bar.pendingMenuResId = MENU;

    run(new MenuUpdateListener(bar, menuView, 1, true), false);

    assertEquals(0, bar.pendingMenuResId);
    assertTrue(bar.getMenu().size() > 0);
    assertEquals(List.of(Arrays.asList(menuView, 1, true, true)), placed);
  }

  @Test
  public void menuUpdateDoesNothingAfterACancel() {
    bar.pendingMenuResId = MENU;

    run(new MenuUpdateListener(bar, menuView, 1, true), true);

    assertEquals(MENU, bar.pendingMenuResId);
    assertEquals(0, bar.getMenu().size());
    assertTrue(placed.isEmpty());
  }

  @Test
  public void hiddenButtonMovesToTheBarsOffsetAndShowsAgain() {
    bar.layout(0, 0, 400, 56);
    FloatingActionButton fab = new FloatingActionButton(context);
    FabTranslateListener translate = new FabTranslateListener(bar, 1);
    ObjectAnimator hide = ObjectAnimator.ofFloat(fab, View.ALPHA, 0f).setDuration(100);
    hide.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        fab.setVisibility(View.INVISIBLE);
        translate.onHidden(fab);
      }
    });

    hide.start();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

    assertEquals(172f, fab.getTranslationX(), 0.01f);
    assertEquals(View.VISIBLE, fab.getVisibility());
  }

  @Test
  public void startAbortListenerFailsTheStart() {
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    animator.addListener(new AnimationStartAbortListener(bar));

    assertThrows(NullPointerException.class, animator::start);
  }
}
