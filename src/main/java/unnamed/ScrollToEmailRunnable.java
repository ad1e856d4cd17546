package unnamed;

import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import pl.draterel.store_logger.R;

/**
 * Scrolls the settings form to the e-mail card (extra "showEmail").
 */
public final class ScrollToEmailRunnable implements Runnable {

    public final ScrollView scrollView;

    public ScrollToEmailRunnable(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * getTop is only valid after layout, so this has to run after the form has been laid out.
     */
    @Override
    public void run() {
        View emailCard = scrollView.findViewById(R.id.card_email);
        if (emailCard == null) {
            return;
        }
        // The card's top is relative to its parent, so the offsets are summed up to the scroll view.
        int top = 0;
        View view = emailCard;
        while (view != null && view != scrollView) {
            top += view.getTop();
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        // smoothScrollTo clamps to the scrollable range, so a card near the bottom stops short of
        // the top.
        scrollView.smoothScrollTo(0, top);
    }
}
