// Stand-in for the platform's hidden interface com.android.internal.util.Predicate, which ACRA 4.9.2
// (org.acra.util.IOUtils, called by ACRA.init) uses. Android removed it from the runtime the app can
// reach (API 30+; android-all 35 has none), so ACRA.init fails with NoClassDefFoundError without it
// (ACRA/acra#785). Same signature as the removed platform interface.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
