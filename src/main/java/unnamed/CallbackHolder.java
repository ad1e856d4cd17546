package unnamed;

import android.os.Bundle;

/**
 * Receives either a result code or a bundle of data.
 */
public interface CallbackHolder
{
	void onCodeReceived(int code);

	void onBundleReceived(Bundle data);
}
