package unnamed;

import java.util.Arrays;

/**
 * Map key identifying an API by its api, options and tag.
 */
public final class ApiKey<O extends ServiceApi.Options> {

    public final ServiceApi<O> api;
    public final O options;
    public final String tag;

    public ApiKey(ServiceApi<O> api, O options, String tag) {
        this.api = api;
        this.options = options;
        this.tag = tag;

        // The hash is computed once, so these fields must not change later.
        hash = Arrays.hashCode(new Object[]{api, options, tag});
    }

    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (object == this) {
            return true;
        } else if (!(object instanceof ApiKey)) {
            return false;
        }
        ApiKey apiKey = (ApiKey) object;
        // Equality compares all three fields, consistent with the cached hash.
        return ParcelReader.objectsEqual(this.api, apiKey.api) && ParcelReader.objectsEqual(this.options, apiKey.options) && ParcelReader.objectsEqual(this.tag, apiKey.tag);
    }

    public final int hash;

    public final int hashCode() {
        return this.hash;
    }

}
