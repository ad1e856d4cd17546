/*
 * Static helpers that run one-shot ObjectAnimator property animations on a view, each starting
 * from the view's current alpha or scale so the value moves on from where it is instead of
 * jumping. The short fadeIn and fadeOut overloads supply a 300 ms duration and zero delay, then
 * pass to the four-argument forms, which do the work.
 */
package pl.draterel.store_logger.common;

import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.view.View;

public class Animator {
    public static void fadeIn(View view, AnimatorListener animatorListener) {
        fadeIn(view, 300, 0, animatorListener);
    }

    public static void fadeIn(View view, int duration, AnimatorListener animatorListener) {
        fadeIn(view, duration, 0, animatorListener);
    }

    public static void fadeIn(View view, int duration, int delay, AnimatorListener animatorListener) {
        // The start value is the current alpha, so a view already at 0.5 fades from 0.5 to 1 over
        // the whole duration, e.g. 300 ms, rather than from 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 1f);
        animator.setDuration(duration);
        animator.setStartDelay(delay);

        if (animatorListener != null) {
            // The listener is added before start(), which sends the start callback at once when
            // there is no start delay.
            animator.addListener(animatorListener);
        }
        animator.start();
    }

    public static void fadeOut(View view, AnimatorListener animatorListener) {
        fadeOut(view, 300, 0, animatorListener);
    }

    public static void fadeOut(View view, int duration, AnimatorListener animatorListener) {
        fadeOut(view, duration, 0, animatorListener);
    }

    public static void fadeOut(View view, int duration, int delay, AnimatorListener animatorListener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f);
        animator.setDuration(duration);
        animator.setStartDelay(delay);

        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }
        animator.start();
    }

    /**
     * Unlike fadeIn and fadeOut, no start delay is set here, so the change begins at once.
     */
    public static void fadeTo(View view, float alpha, int duration, AnimatorListener animatorListener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), alpha);
        animator.setDuration(duration);

        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }
        animator.start();
    }

    public static void scaleTo(View view, float scaleX, float scaleY, int duration, AnimatorListener animatorListener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), scaleX);
        animator.setDuration(duration);

        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }
        animator.start();

        // A second animator drives scaleY with the same duration but without the listener, so
        // listener callbacks follow the scaleX animation only.
        animator = ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), scaleY);
        animator.setDuration(duration);
        animator.start();
    }
}
