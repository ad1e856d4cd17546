/*
 * Passes the newest position from each location update to StoreDataService.processLocation,
 * together with the service this callback was built with.
 */
package unnamed;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import pl.draterel.store_logger.manager.StoreDataService;

public class LastLocationCallback extends LocationCallback {
    public final StoreDataService service;
    public LastLocationCallback(final StoreDataService service) { this.service = service; }
    @Override
    public void onLocationResult(LocationResult result) {
        // The last entry of the result list is taken as the newest; an empty list sends null.
        StoreDataService.processLocation(service, result.getLocations().isEmpty()
                ? null
                : result.getLocations().get(result.getLocations().size() - 1));

    }
}
