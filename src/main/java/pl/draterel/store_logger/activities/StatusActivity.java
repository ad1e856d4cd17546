/*
 * Shows the licence details and the current connection state on one screen. onCreate fills the
 * licence text once from License and the shared settings file. It then registers refreshReceiver
 * with BroadcastHub for "event-refresh-logs" and calls updateStatus. Each later broadcast calls
 * updateStatus again, which reads static state kept in MainActivity plus SettingManager.load.
 * onDestroy unregisters the same receiver object, so the two calls must stay paired.
 */
package pl.draterel.store_logger.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.model.License;

import unnamed.BroadcastHub;
import unnamed.DeviceUtils;

public class StatusActivity extends AppCompatActivity
{
    public TextView statusText;
    public ImageView statusIcon;
    /**
     * Kept in a field because unregistering in onDestroy needs the same instance that onCreate
     * registered.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent)
		{
			updateStatus();
		}
	};

    public static final int defaultIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

		statusText = (TextView)findViewById(R.id.textStatus);
		statusIcon = (ImageView)findViewById(R.id.imageStatus);
		TextView appVersion = (TextView)findViewById(R.id.textAppVersion);
		TextView licenseInfo = (TextView)findViewById(R.id.textLicenseInfo);

		License license = new License(this);
		// Formats a fixed millisecond timestamp appended to the version name, so the shown date
		// does not depend on the device clock.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// This is the same preferences file that SettingManager.load reads. Here guid_9 is shown
		// as stored, with its dashes, and as "-" when the key is absent.
		SharedPreferences settingManager = getSharedPreferences(SettingManager.class.getName(), Context.MODE_MULTI_PROCESS);
		// Migrated licenses use the second template, which has an extra slot for the previous
		// system id, so the argument order differs between the two calls.
		// No decoded key (none stored, or refused) leaves the product empty: the no-licence text is
		// shown.
		if (license.productType == null)
			licenseInfo.setText(getString(R.string.screens_no_license, DeviceUtils.getAppVersionName(this), settingManager.getString("guid_9", "-")));
		else if (!license.migrated)
			licenseInfo.setText(getString(R.string.text_license_info,
										  DeviceUtils.getAppVersionName(this) + " (" + simpleDateFormat.format(new Date(1617870815066L)) + ")", 
										  license.seatCount != null ? Integer.parseInt(license.seatCount) : 0, 
										  license.getIssuedDateText(), 
										  license.getExpiryDateText(), 
										  license.holderName, 
										  license.holderContact, 
										  settingManager.getString("guid_9", "-")));
		else
			licenseInfo.setText(getString(R.string.text_license_info2, 
										  DeviceUtils.getAppVersionName(this) + " (" + simpleDateFormat.format(new Date(1617870815066L)) + ")", 
										  license.seatCount != null ? Integer.parseInt(license.seatCount) : 0, 
										  license.previousSystemId, 
										  license.getIssuedDateText(), 
										  license.getExpiryDateText(), 
										  license.holderName, 
										  license.holderContact, 
										  settingManager.getString("guid_9", "-")));

        // Registers on the application context's hub, the same hub that onDestroy unregisters
        // from.
        BroadcastHub.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, new IntentFilter("event-refresh-logs"));
		
		// Fills the status right away instead of waiting for the first broadcast.
		updateStatus();
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		BroadcastHub.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // The up arrow enabled in onCreate closes this screen rather than navigating to a
            // parent.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

	public final void updateStatus()
	{
		// Each branch below sets its own image over this default.
		statusIcon.setImageResource(R.drawable.circle_green);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SettingManager settingManager = SettingManager.load(this);
		// A null currentStatus is not treated as offline; it falls through to the server checks.
		if (MainActivity.currentStatus != null && !MainActivity.currentStatus.online)
		{
			statusText.setText(getString(R.string.text_offline));
			statusIcon.setImageResource(R.drawable.circle_orange);
		}
		else if (settingManager.lbxIp != null && settingManager.lbxIp.compareTo("") != 0)
		{
			statusIcon.setAlpha(1.0f);
			if (MainActivity.lbxConnected)
			{
				statusText.setText(getString(R.string.text_online));
				statusIcon.setImageResource(R.drawable.circle_green);
			}
			else 
			{
				// An lbxTimestamp of 0 means no contact yet; any other value is formatted as epoch
				// milliseconds, down to the second.
				statusText.setText(getString(R.string.text_offline2, MainActivity.lbxTimestamp == 0 ? getString(R.string.text_never) : dateFormat.format(MainActivity.lbxTimestamp)));
				statusIcon.setImageResource(R.drawable.circle_red);
			}

			// Checked after the online/offline choice, so it replaces either one, even when
			// lbxConnected is true.
			if (MainActivity.forceGpsIcon || !DeviceUtils.isNetworkConnected(this))
			{
				statusText.setText(getString(R.string.text_offline_local));
				statusIcon.setImageResource(R.drawable.satellite22);
			}
		}
		else
		{
			statusText.setText(getString(R.string.text_no_server));
			statusIcon.setImageResource(R.drawable.circle_orange);
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// Runs on every close, including the up arrow, so leaving this screen always plays the
		// left-in/right-out slide.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
}
