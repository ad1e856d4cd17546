/*
 * Click listener that opens SettingsActivity from MainActivity with custom open animations.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.activities.SettingsActivity;

public final class OpenSettingsListener implements View.OnClickListener
{
	public final MainActivity activity;

	public OpenSettingsListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View v)
	{
		activity.startActivity(new Intent(activity, SettingsActivity.class));
		// overridePendingTransition affects the startActivity call just made, so it has to follow
		// that call.
		activity.overridePendingTransition(R.anim.open_enter, R.anim.open_exit);
	}
}
