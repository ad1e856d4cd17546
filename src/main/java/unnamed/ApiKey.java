/*
 * Identifies a client API by the triple of API, options and tag, so it can serve as a map key.
 * Equality compares all three with null-tolerant equals, and the hash is taken once from the same
 * three values in the constructor.
 */
package unnamed;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class ApiKey<O extends Api.ApiOptions> {

    public final Api<O> api;
    public final O options;
    public final String tag;

    public ApiKey(Api<O> api, O options, String tag) {
        this.api = api;
        this.options = options;
        this.tag = tag;

        // The three fields are final, so this cached hash stays consistent with equals for the
        // object's whole life.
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
        return Objects.equal(this.api, apiKey.api) && Objects.equal(this.options, apiKey.options) && Objects.equal(this.tag, apiKey.tag);
    }

    public final int hash;

    public final int hashCode() {
        return this.hash;
    }

}
