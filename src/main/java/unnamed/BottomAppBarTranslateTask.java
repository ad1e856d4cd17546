/*
 * Runnable that, when run, sets a menu view's horizontal translation to whatever the bottom app
 * bar's F method returns for that view, offset and animate flag, all three captured once at
 * construction.
 */
package unnamed;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

/** A {@link Runnable} that translates the provided {@link ActionMenuView} in our parent {@link
 * BottomAppBar}. */
 public class BottomAppBarTranslateTask implements Runnable {
    public final BottomAppBar bottomAppBar;
    public final ActionMenuView menuView;
    public final int offset;
    public final boolean animate;

    public BottomAppBarTranslateTask(
        final BottomAppBar bottomAppBar,
        final ActionMenuView menuView,
        final int offset,
        final boolean animate) {
      this.bottomAppBar = bottomAppBar;
      this.menuView = menuView;
      this.offset = offset;
      this.animate = animate;
    }

    @Override
    public void run() {
      // F is called when the task runs, not when it is built, so its result reflects the bar's
      // state at run time.
      menuView.setTranslationX(bottomAppBar.F(menuView, offset, animate));
    }
  }
