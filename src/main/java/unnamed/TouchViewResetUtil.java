/*
 * Stateless ItemTouchViewHandler shared through INSTANCE; selecting a view does nothing, and
 * clearing it resets the elevation saved in a tag and any translation.
 */
package unnamed;

import android.view.View;

public class TouchViewResetUtil implements ItemTouchViewHandler {

    public static final ItemTouchViewHandler INSTANCE = new TouchViewResetUtil();

    @Override
    public void onSelected(View view) {

    }

    @Override
    public void clearView(View view) {
        // Restores the elevation stored in the view's tag, then resets the tag and translation.
        final int previousElevationTag = RecyclerViewResIds.item_touch_helper_previous_elevation;
        final Object tag = view.getTag(previousElevationTag);
        // Only a Float tag is applied; a missing or other-typed tag leaves the elevation
        // unchanged.
        if (tag instanceof Float) {
            view.setElevation((Float) tag);
        }
        view.setTag(previousElevationTag, null);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
