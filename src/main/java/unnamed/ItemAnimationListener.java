/*
 * Watches one item's move animation for a ChangeItemAnimator: on end it detaches itself, reports
 * the move done, drops the holder from moveAnimations and lets the animator check whether all work
 * is finished; on cancel it clears the translation on each axis that moved.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.RecyclerView;

public class ItemAnimationListener extends AnimatorListenerAdapter {
  public final ChangeItemAnimator itemAnimator;
  public final RecyclerView.ViewHolder holder;
  public final int deltaX;
  public final View view;
  public final int deltaY;
  public final ViewPropertyAnimator viewAnimator;

  public ItemAnimationListener(ChangeItemAnimator itemAnimator, RecyclerView.ViewHolder holder, int deltaX, View view, int deltaY, ViewPropertyAnimator viewAnimator)
  {
    this.itemAnimator = itemAnimator;
    this.holder = holder;
    this.deltaX = deltaX;
    this.view = view;
    this.deltaY = deltaY;
    this.viewAnimator = viewAnimator;
  }

  public void onAnimationEnd(Animator animator) {
    // Detached first because a ViewPropertyAnimator keeps its listener for later animations of the
    // same view.
    this.viewAnimator.setListener(null);
    this.itemAnimator.dispatchMoveFinished(this.holder);
    this.itemAnimator.moveAnimations.remove(this.holder);
    this.itemAnimator.dispatchFinishedWhenDone();
  }

  public void onAnimationStart(Animator animator) {
    // Nothing to do when the move starts.
  }

  public void onAnimationCancel(Animator animator) {
    if (this.deltaX != 0) {
      this.view.setTranslationX(0.0f);
    }
    if (this.deltaY != 0) {
      this.view.setTranslationY(0.0f);
    }
  }
}
