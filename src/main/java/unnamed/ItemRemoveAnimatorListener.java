/*
 * Ends a change animation of a recycled item view for ChangeItemAnimator. It resets the view,
 * reports the old holder finished, removes the holder from changeAnimations, and asks the animator
 * to finish once nothing remains.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class ItemRemoveAnimatorListener extends AnimatorListenerAdapter
{
    public final ChangeItemAnimator adapterAnimator;
    public final ChangeItemAnimator.AnimationInfo holder;
    public final ViewPropertyAnimator viewAnimator;
    public final View itemView;

    public ItemRemoveAnimatorListener(ChangeItemAnimator adapterAnimator, ChangeItemAnimator.AnimationInfo holder, ViewPropertyAnimator viewAnimator, View itemView)
    {
        this.adapterAnimator = adapterAnimator;
        this.holder = holder;
        this.viewAnimator = viewAnimator;
        this.itemView = itemView;
    }

    @Override
    public void onAnimationEnd(Animator animator)
    {
        // Clears this listener first, so it won't fire again if the view's ViewPropertyAnimator is
        // reused for a later animation.
        viewAnimator.setListener(null);
        // Resets the view to fully opaque with no offset, so the holder can be reused in its
        // normal state.
        itemView.setAlpha(1.0f);
        itemView.setTranslationX(0);
        itemView.setTranslationY(0);
        adapterAnimator.dispatchAnimationFinished(holder.oldHolder);
        adapterAnimator.changeAnimations.remove(holder.oldHolder);
        adapterAnimator.dispatchFinishedWhenDone();
    }

    @Override
    public void onAnimationStart(Animator animator)
    {
        // Nothing to do when the animation starts
    }
}
