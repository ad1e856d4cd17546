/*
 * Calls ViewGroup.suppressLayout directly on Android Q and later. On older releases it makes the
 * same call, and if the method is missing it sets a static flag so later calls skip it.
 */
package unnamed;

import android.os.Build;
import android.view.ViewGroup;

import java.lang.reflect.Method;

public class SuppressLayoutUtil {

    public static boolean initialized;
    public static Method suppressLayoutMethod;
    /**
     * Starts true, can only turn false, and is shared across all callers.
     */
    public static boolean suppressLayoutSupported = true;

    public static void suppressLayout(ViewGroup group, boolean suppress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            group.suppressLayout(suppress);
        } else if (suppressLayoutSupported) {
            try {
                group.suppressLayout(suppress);
            } catch (NoSuchMethodError e) {
                // Method missing on this device; later calls skip it.
                suppressLayoutSupported = false;
            }
        }
    }
}
