package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Forwards animation start and end to the reveal widget; cancel and repeat are ignored.
 */
public final class AnimatorCallbackAdapter extends AnimatorListenerAdapter {

    public final CircularRevealWidget widget;

    public AnimatorCallbackAdapter(CircularRevealWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.widget.destroyCircularRevealCache();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.widget.buildCircularRevealCache();
    }
}
