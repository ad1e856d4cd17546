/*
 * Declares the location API as a static ServiceApi named "LocationServices.API", linking a shared
 * client key to the LocationClientBuilder that creates its clients.
 */
package unnamed;

import androidx.annotation.RecentlyNonNull;

public class LocationServices {

    public static final ServiceApi.ClientKey<LocationClient> CLIENT_KEY = new ServiceApi.ClientKey<>();
    public static final ServiceApi.ClientBuilder<LocationClient, ServiceApi.Options.NoOptions> CLIENT_BUILDER = new LocationClientBuilder();

    @RecentlyNonNull
    public static final ServiceApi<ServiceApi.Options.NoOptions> API = new ServiceApi<>("LocationServices.API", CLIENT_BUILDER, CLIENT_KEY);

}
