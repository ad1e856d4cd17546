/*
 * Builds an explicit Intent for StoreDataService and starts it from the held MainActivity on each
 * click, with no other state.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import pl.draterel.store_logger.activities.MainActivity;
import pl.draterel.store_logger.manager.StoreDataService;

/**
 * Sends the alarm-off command to the store data service.
 */
public final class AlarmOffClickListener implements View.OnClickListener {

    public final MainActivity mainActivity;

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent(mainActivity, StoreDataService.class);
        // The action travels only as the "command" string extra, so this key and value must match
        // what StoreDataService looks for.
        intent.putExtra("command", "alarm-off");
        mainActivity.startService(intent);
    }

    public AlarmOffClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
