/*
 * Holds one Android Context in a public static field for global access.
 */
package unnamed;

import android.content.Context;

import javax.annotation.CheckReturnValue;

@CheckReturnValue
public final class AppContextHolder {
    public static Context context;
}
