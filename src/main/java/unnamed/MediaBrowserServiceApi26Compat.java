/*
 * API 26 adapter for MediaBrowserService. MediaBrowserImpl receives the framework's onLoadChildren
 * calls with options and passes them to ServiceCallbacks, wrapping the framework Result in
 * ResultWrapper. A static block looks up the private mFlags field of the Result class by
 * reflection and makes it accessible once, when the class loads.
 */
package unnamed;

import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.service.media.MediaBrowserService;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class MediaBrowserServiceApi26Compat {

    public interface ServiceCallbacks extends MediaServiceCallbacks {
        void loadChildren(String parentId, ResultWrapper result, Bundle options);
    }

    public static class ResultWrapper {

        public MediaBrowserService.Result mResult;

        public ResultWrapper(MediaBrowserService.Result result) {
            mResult = result;
        }

    }

    public static class MediaBrowserImpl extends MediaBrowserServiceAdapter {

        public MediaBrowserImpl(Context context, ServiceCallbacks callbacks) {
            super(context, callbacks);
        }

        @Override
        public void onLoadChildren(String parentId, MediaBrowserService.Result<List<MediaBrowser
                .MediaItem>> result, Bundle options) {
            // Sets the compat class loader on the options Bundle before the callbacks read it, so
            // compat classes inside it can be unparcelled.
            MediaSessionCompat.ensureClassLoader(options);
            ((ServiceCallbacks) mServiceObject).loadChildren(parentId,
                    new ResultWrapper(result), options);
        }

    }

    /**
     * Stays null when the lookup fails, so callers must check it before use.
     */
    public static Field flagsField;

    static {
        // Makes the private flags field of MediaBrowserService.Result accessible.
        try {
            flagsField = MediaBrowserService.Result.class.getDeclaredField("mFlags");
            flagsField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // A missing field is only logged under the MBSCompatApi26 tag, and flagsField stays
            // null.
            Log.w("MBSCompatApi26", e);
        }
    }


}
