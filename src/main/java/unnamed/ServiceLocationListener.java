package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import pl.draterel.store_logger.manager.StoreDataService;

/**
 * LocationManager listener used when Play Services is missing; every fix goes to the same
 * processing as the fused callback (LastLocationCallback).
 */
public final class ServiceLocationListener implements LocationListener {
    public final StoreDataService service;

    public ServiceLocationListener(StoreDataService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is passed on unfiltered. The service is passed explicitly because
        // processLocation is static.
        StoreDataService.processLocation(service, location);
    }

    // Abstract before API 29, so they are implemented for the older devices the app supports.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Provider changes are ignored. Fixes simply stop arriving while the provider is off.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
