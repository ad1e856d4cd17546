package unnamed;

import android.os.Bundle;

/**
 * Told when a service connection comes up, with a hint bundle, or is suspended, with a cause code.
 */
public interface ConnectionCallbacks
{
	void onConnectionSuspended(int cause);

	/**
	 * Implementations should not rely on any particular key in connectionHint.
	 */
	void onConnected(Bundle connectionHint);
}
