/*
 * Builds translation animators for androidx transitions and resumes from a window position that an
 * interrupted animation saved in a view tag. animateTranslation puts the view at its start
 * translation, returns null if start equals end, and otherwise animates both axes with one
 * ObjectAnimator. One TranslationListener is registered on both the transition and the animator.
 * On cancel it saves the current position in the tag, on pause it parks the view at the end values
 * and restores it on resume, and on transition end it applies the end values and removes itself.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.view.View;

import androidx.transition.R;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public class TranslationAnimationCreator {

    /**
     * Creates an animator that moves {@code endView} from the start to the end translation,
     * continuing from a position saved by an interrupted animation if there is one.
     * Returns null when there is nothing to animate.
     */
    public static Animator animateTranslation(View endView, TransitionValues startValues,
                                              int startX, int startY, float startTranslationX, float startTranslationY, float endTranslationX,
                                              float endTranslationY, TimeInterpolator interpolator, Transition transition) {
        // These are read before the view is moved below. They are the resting translation that the
        // listener restores on pause and at transition end.
        float terminalX = endView.getTranslationX();
        float terminalY = endView.getTranslationY();
        int[] startPosInWindow = (int[]) startValues.view.getTag(R.id.transition_position);
        if (startPosInWindow != null) {
            // Continue from the position saved by an interrupted animation.
            startTranslationX = startPosInWindow[0] - startX + terminalX;
            startTranslationY = startPosInWindow[1] - startY + terminalY;
        }
        // With the example above, round(50 - 0) + 100 = 150, which is the start position in window
        // coordinates.
        int startOffsetX = Math.round(startTranslationX - terminalX) + startX;
        int startOffsetY = Math.round(startTranslationY - terminalY) + startY;
        // The view is placed at the start even when null is returned, so with equal start and end
        // it is left at its final translation with no animator.
        endView.setTranslationX(startTranslationX);
        endView.setTranslationY(startTranslationY);
        if (startTranslationX == endTranslationX && startTranslationY == endTranslationY) {
            return null;
        }
        // Animate the view.
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(endView,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, startTranslationX, endTranslationX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, startTranslationY, endTranslationY));
        // The constructor runs while the view sits at startTranslationX, so offsetX becomes 150 -
        // 50 = 100 in the example.
        TranslationListener listener = new TranslationListener(endView, startValues.view,
                startOffsetX, startOffsetY, terminalX, terminalY);
        // The transition end event restores the end values, and the animator events handle cancel,
        // pause and resume.
        transition.addListener(listener);
        anim.addListener(listener);
        anim.addPauseListener(listener);
        anim.setInterpolator(interpolator);
        return anim;
    }

    public static class TranslationListener extends AnimatorListenerAdapter
            implements Transition.TransitionListener {

        public final View animatedView;

        /**
         * This array comes from the tag or is created on the first cancel, and it is reused each
         * time a position is saved.
         */
        public int[] savedPosition;

        public final View positionTagView;

        /**
         * This is the window position minus the translation, so adding any later translation gives
         * the view's current window position.
         */
        public final int offsetX;

        public final int offsetY;

        public final float endX;

        public final float endY;

        public float pausedTranslationX;

        public float pausedTranslationY;

        public TranslationListener(View animatedView, View positionTagView,
                                   int startX, int startY, float endX, float endY) {
            this.animatedView = animatedView;
            this.positionTagView = positionTagView;
            offsetX = startX - Math.round(animatedView.getTranslationX());
            offsetY = startY - Math.round(animatedView.getTranslationY());
            this.endX = endX;
            this.endY = endY;
            // A saved position is taken and the tag cleared, so each stored position is consumed
            // only once.
            int[] position = (int[]) positionTagView.getTag(R.id.transition_position);
            if (position != null) {
                savedPosition = position;
                positionTagView.setTag(R.id.transition_position, null);
            }
        }

        @Override
        public void onAnimationPause(Animator animator) {
            // The in-flight translation is remembered and the view jumps to the end values while
            // paused; onAnimationResume puts it back.
            pausedTranslationX = animatedView.getTranslationX();
            pausedTranslationY = animatedView.getTranslationY();
            animatedView.setTranslationX(endX);
            animatedView.setTranslationY(endY);
        }

        @Override
        public void onAnimationResume(Animator animator) {
            animatedView.setTranslationX(pausedTranslationX);
            animatedView.setTranslationY(pausedTranslationY);
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            animatedView.setTranslationX(endX);
            animatedView.setTranslationY(endY);
            // The listener removes itself here, since it was added to the transition once per
            // animator.
            transition.removeListener(this);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (savedPosition == null) {
                savedPosition = new int[2];
            }
            // With offsetX 100 and a translation of 20 at cancel time, 120 is stored. The next
            // animateTranslation for this view then starts from that point.
            savedPosition[0] = Math.round(offsetX + animatedView.getTranslationX());
            savedPosition[1] = Math.round(offsetY + animatedView.getTranslationY());
            positionTagView.setTag(R.id.transition_position, savedPosition);
        }

        @Override
        public void onTransitionStart(Transition transition) {
        }

        @Override
        public void onTransitionCancel(Transition transition) {
        }

        @Override
        public void onTransitionPause(Transition transition) {
        }

        @Override
        public void onTransitionResume(Transition transition) {
        }
    }
}
