package unnamed;

import com.google.android.gms.location.LocationResult;

import pl.draterel.store_logger.manager.StoreDataService;

public class LastLocationCallback extends LocationResultCallback {
    public final StoreDataService service;
    public LastLocationCallback(final StoreDataService service) { this.service = service; }
    @Override
    public void onLocationResult(LocationResult result) {
        StoreDataService.onGpsLocationChanged(service, result.c.isEmpty()
                ? null
                : result.c.get(result.c.size() - 1));

    }
}
