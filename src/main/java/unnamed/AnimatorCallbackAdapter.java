package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Forwards animation start and end to the reveal listener; cancel and repeat are ignored.
 */
public final class AnimatorCallbackAdapter extends AnimatorListenerAdapter {

    public final RevealListener helper;

    public AnimatorCallbackAdapter(RevealListener helper) {
        this.helper = helper;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.helper.onRevealEnd();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.helper.onRevealStart();
    }
}
