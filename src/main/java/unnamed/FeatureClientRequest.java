/*
 * A ClientBase that also keeps a ClientHost, built from the callbacks, the bypass flag and the
 * priority.
 */
package unnamed;

import com.google.android.gms.common.Feature;

public final class FeatureClientRequest extends ClientBase
{
	public final ClientHost client;

	public FeatureClientRequest(ClientHost client, ClientCallbacks callbacks, Feature[] features, boolean bypassConnection, int priority)
	{
		super(callbacks, null, bypassConnection, priority);
		this.client = client;
	}
}
