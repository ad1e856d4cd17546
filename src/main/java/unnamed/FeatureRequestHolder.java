/*
 * FeatureApiCall that passes the features, the drop-silently flag and the cache time to its
 * parent, and keeps the builder it was created with.
 */
package unnamed;

import com.google.android.gms.common.Feature;

public final class FeatureRequestHolder extends FeatureApiCall {

    public final FeatureApiCall.Builder listener;

    public FeatureRequestHolder(FeatureApiCall.Builder listener, Feature[] features, boolean dropSilently, int cacheTime) {
        super(features, dropSilently, cacheTime);
        this.listener = listener;
    }
}
