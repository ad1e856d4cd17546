/*
 * Holds a LinearLayoutManager and provides two static helpers: a recursive check for a running
 * LayoutTransition change anywhere in a view tree, and shared match-parent margin params with zero
 * margins.
 */
package unnamed;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class LayoutTransitionHelper {

    public LinearLayoutManager layoutManager;

    public LayoutTransitionHelper(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Determines if the Viewgroup changing layout.
     */
    public static boolean hasChangingLayout(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            LayoutTransition lt = vg.getLayoutTransition();
            // The group's own transition is checked first; one running change ends the search.
            if (lt != null && lt.isChangingLayout()) {
                return true;
            }
            // Depth-first over the children; a leaf view or a null view is not a ViewGroup and
            // yields false.
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (hasChangingLayout(vg.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A single shared instance, so changing its margins or size affects every later user of it.
     */
    public static final ViewGroup.MarginLayoutParams MATCH_PARAMS =
            new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    static {
        MATCH_PARAMS.setMargins(0, 0, 0, 0);
    }

}
