package unnamed;

import android.util.SparseArray;
import android.view.View;

/**
 * Groups view lookups keyed by view, by int id and by name.
 */
public class ViewCache {
    public final CompactMap<View, ViewValues> viewStates = new CompactMap<>();
    public final SparseArray<View> viewsById = new SparseArray<>();
    public final CompactSparseArray<View> transientViews = new CompactSparseArray<>();
    public final CompactMap<String, View> viewsByName = new CompactMap<>();
}
