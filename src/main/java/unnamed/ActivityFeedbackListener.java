package unnamed;

import android.app.Activity;

/**
 * Feedback dialog listener that carries the activity the e-mail intent is started from.
 */
public class ActivityFeedbackListener implements FeedbackDialogFragment.Listener {

    /**
     * The listener keeps a reference to the activity for as long as the listener itself is
     * referenced.
     */
    public Activity activity;

    public ActivityFeedbackListener(Activity activity) {
        this.activity = activity;
    }
}
