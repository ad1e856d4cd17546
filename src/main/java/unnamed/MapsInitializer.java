/*
 * Loads the maps module and stores its map delegate, and its bitmap descriptor source if none is
 * set yet, in MapsGlobals. It returns 0 on success or when already initialized, or the module's
 * error code if loading fails. A RemoteException from the module becomes MapsRuntimeException.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

import java.util.Objects;

import javax.annotation.concurrent.GuardedBy;

public final class MapsInitializer {
   @GuardedBy("MapsInitializer.class")
   public static boolean initialized;

   public static synchronized int initialize(Context context) {
      CommonUtils.checkNotNull(context, "Context is null");
      if (initialized) {
         return 0;
      } else {
         MapsModule module;
         try {
            module = MapsModuleLoader.load(context);
         } catch (ModuleException e) {
            // Returns without setting initialized, so a later call tries loading again.
            return e.errorCode;
         }

         try {
            MapDelegate delegate = module.getMapDelegate();
            Objects.requireNonNull(delegate, "null reference");
            MapsGlobals.mapDelegate = delegate;
            BitmapDescriptorSource bitmapDescriptorSource = module.getBitmapDescriptorSource();
            // An existing bitmap source is kept; the module's source is stored only when none is
            // set.
            if (MapsGlobals.bitmapSource == null) {
               Objects.requireNonNull(bitmapDescriptorSource, "null reference");
               MapsGlobals.bitmapSource = bitmapDescriptorSource;
            }

            // Set only after both globals are stored, so a call that throws before this point can
            // be retried.
            initialized = true;
            return 0;
         } catch (RemoteException e) {
            throw new MapsRuntimeException(e);
         }
      }
   }
}
