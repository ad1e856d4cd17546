/*
 * Smooth-scrolls a RecyclerView so that a found target view lines up at the snap position that
 * SnapAligner computes. The scroll time is capped at 100 and then stretched by the 0.3356 factor.
 * A zero distance starts no scroll.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SnapSmoothScroller extends LinearScroller {

    public final SnapAligner snapHelper;

    public SnapSmoothScroller(SnapAligner snapHelper, Context context) {
        super(context);
        this.snapHelper = snapHelper;
    }

    @Override
    public void onTargetFound(View targetView, RecyclerView.v state, RecyclerView.u.a action) {
        int[] distanceTowardsSnap = snapHelper.calculateDistanceToSnap(snapHelper.recyclerView.getLayoutManager(), targetView);
        int x = distanceTowardsSnap[0];
        int y = distanceTowardsSnap[1];
        // The longer axis sets the duration: for x = -300 and y = 120, time is 300.
        int time = Math.max(Math.abs(x), Math.abs(y));
        // Stretch the linear scrolling time to a decelerating one.
        int ms = (int) Math.ceil(calculateTimeForScrolling(time) / 0.3356);
        // Because calculateTimeForScrolling is capped at 100, ms is at most ceil(100 / 0.3356) =
        // 298; when the target is already aligned, ms is 0 and no action is set.
        if (ms > 0) {
            action.b(x, y, ms, interpolator);
        }
    }

    @Override
    public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // The value scales inversely with screen density: at 160 dpi it is 0.625, and at 480 dpi
        // it is about 0.208.
        return 100.0F / displayMetrics.densityDpi;
    }

    @Override
    public int calculateTimeForScrolling(int dx) {
        // No scroll time computed here exceeds 100, whatever the distance.
        int MAX_SCROLL_ON_FLING_DURATION = 100;
        return Math.min(MAX_SCROLL_ON_FLING_DURATION, super.calculateTimeForScrolling(dx));
    }
}
