/*
 * Lists the stored devices of one module family in a ListView and lets the user add, delete,
 * restore or remove them. The family comes from the module type setting read in onCreate, and that
 * same flag decides which type names reloadDevices queries and whether the barcode button shows.
 * Delete and restore go through guardDeviceAction, which asks for the stored password when one
 * exists, then through a confirmation dialog. That dialog changes the database and tells
 * StoreDataService, and every change ends with reloadDevices rebuilding the adapter from the
 * database.
 */
package pl.draterel.store_logger.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBData;

import unnamed.DeviceConfig;
import unnamed.DeviceListAdapter;
import unnamed.MessageDialogFragment;
import unnamed.BleServer;
import unnamed.PasswordDialogFragment;
import unnamed.StoreDatabase;
import unnamed.TextBuilder;
import unnamed.DialogListener;

public class DevicesActivity extends AppCompatActivity
	implements DeviceListAdapter.DeviceActionListener {

	public static final int NO_FLAGS=0;
	/**
	 * Filled in onCreate before the first reloadDevices call, which sets a new adapter on it each
	 * time.
	 */
	public ListView deviceList;
	/**
	 * True when the module type setting is 1; it picks the type names listed, shows the barcode
	 * button and enables the preference cleanup in onRemoveAction.
	 */
	public boolean singleTypeMode;
	/**
	 * Bound to the main looper so scanned codes are handled on the UI thread.
	 */
	public Handler uiHandler=new Handler(Looper.getMainLooper());

	public final void reloadDevices() {
		StoreDatabase db=new StoreDatabase(this);
		String[] deviceTypes;
		// Single-type mode lists only LB-518 rows, which is also the type addDevice stores;
		// otherwise LB-523 and LB-533 rows are listed.
		if (singleTypeMode) {
			deviceTypes=new String[]{"LB-518"};
		} else {
			deviceTypes=new String[]{"LB-523","LB-533"};
		}

		SQLiteDatabase database=db.getReadableDatabase();
		// The column order here fixes the indexes read below, so adding or moving a column means
		// changing the index walk; GROUP BY deviceId keeps one row per device id.
		Cursor result=database.rawQuery(
			"SELECT deviceId, deviceType, name, alarmTemperatureLow1, "+
			"alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, "+
			"alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4, alarmHumidityLow, "+
			"alarmHumidityHigh, alarmDoor1, alarmDoor2, typeName, "+
			"id, removed, ipAddress "+
			"FROM device WHERE typeName IN "+db.toSqlList(deviceTypes)+" "+

			"GROUP BY deviceId ORDER BY id",new String[]{});

		int indexDeviceId=0;
		int indexDeviceType=1;
		int indexName=2;
		int indexTemperatureLow1=3;

		// On an empty result isAfterLast is already true, so the loop is skipped and an empty
		// adapter is set.
		result.moveToFirst();
		ArrayList<DeviceConfig> devices=new ArrayList<DeviceConfig>();

		while (!result.isAfterLast()) {
			DeviceConfig device=new DeviceConfig();
			device.deviceId=result.getInt(indexDeviceId);
			device.deviceType=result.getInt(indexDeviceType);
			device.name=result.getString(indexName);

			// Columns 3 to 10 hold low/high pairs for four temperature slots, stored as tenths, so
			// 255 becomes 25.5.
			int slotIndex=0;
			int columnIndex=indexTemperatureLow1;
			while (slotIndex<4) {
				device.alarmTemperatureLow[slotIndex] = ((float)result.getInt(columnIndex)) / 10.0f;
				columnIndex++;
				device.alarmTemperatureHigh[slotIndex] = ((float)result.getInt(columnIndex)) / 10.0f;
				columnIndex++;
				slotIndex++;
			}

			device.alarmHumidityLow=((float)result.getInt(columnIndex))/10.0f; // humidity low
			columnIndex++;
			device.alarmHumidityHigh=((float)result.getInt(columnIndex))/10.0f; // humidity high
			columnIndex++;

			// Door alarms at columns 13 and 14 are scaled by ten the same way.
			slotIndex=0;
			while (slotIndex<2) {
				device.alarmDoor[slotIndex] = ((float)result.getInt(columnIndex)) / 10.0f;
				columnIndex++;
				slotIndex++;
			}

			device.typeName=result.getString(columnIndex);
			// The second step skips the id column at 16, so removed is read from 17 and ipAddress
			// from 18.
			columnIndex+=1;
			columnIndex+=1;

			device.removed=result.getInt(columnIndex)==1;
			columnIndex+=1;

			device.ipAddress=result.getString(columnIndex);
			devices.add(device);
			result.moveToNext();
		}

		result.close();
		db.close();

		DeviceListAdapter adapter=new DeviceListAdapter(devices,this);
		deviceList.setAdapter(adapter);
	}

	public final void confirmDeviceAction(final DeviceConfig config,final int action) {
		MessageDialogFragment dialog=new MessageDialogFragment(new DialogListener() {
			@Override
			public void onNegativeClick() {

			}

			@Override
			public void onNeutralClick() {

			}

			@Override
			public void onSelectedItem(int value) {

			}

			@Override
			public void onPositiveClick() {
				// Action 0 marks the device removed; any other value clears the removed flag and
				// restores it.
				if (action==0) {
					StoreDatabase db=new StoreDatabase(DevicesActivity.this);
					db.markDeviceRemoved(config.deviceId);
					db.close();

					// Only the first entry with this device id is removed, and the break stops the
					// for-each right after the removal, before the iterator moves on.
					for (LBData item:MainActivity.dataList) {
						if (config.deviceId==item.deviceId) {
							MainActivity.dataList.remove(item);
							break;
						}
					}

					Intent intent=new Intent(DevicesActivity.this,StoreDataService.class);
					intent.putExtra("command","delete");
					intent.putExtra("deviceId",config.deviceId);
					startService(intent);
				} else {
					StoreDatabase db=new StoreDatabase(DevicesActivity.this);
					int deviceId=config.deviceId;
					SQLiteDatabase database=db.getWritableDatabase();
					database.execSQL("UPDATE device SET removed = 0 WHERE deviceId = "+deviceId);
					// Keeps the static removed-device lookup in step with the row just updated.
					StoreDatabase.removedDevices.append(deviceId,false);
					db.close();

					Intent intent=new Intent(DevicesActivity.this,StoreDataService.class);
					intent.putExtra("command","restore");
					intent.putExtra("deviceId",config.deviceId);
					startService(intent);
				}
				// Runs after either branch so the list shows the new removed state.
				reloadDevices();
			}
		},action==0 ? getString(R.string.are_you_sure_to_delete_device) :
			getString(R.string.are_you_sure_to_restore_device),
			getString(R.string.manager_message),
			action==0 ? getString(R.string.delete) :
				getString(R.string.restore));

		dialog.show(getFragmentManager(),"MessageDialog");
	}

	public final void guardDeviceAction(final DeviceConfig config,final int action) {
		boolean hasPassword;
		{
			// A password counts as set whenever the key exists, even if its value is empty.
			SharedPreferences sharedPreferences=getSharedPreferences("password_store",MODE_PRIVATE);
			String value=sharedPreferences.getString("password",null);
			hasPassword=value!=null;
		}
		if (hasPassword) {
			PasswordDialogFragment passwordDialog=new PasswordDialogFragment(
				new PasswordDialogFragment.PasswordCallback() {
					@Override
					public void onPasswordChecked(boolean result) {
						// The dialog checks the input against the stored password passed in below;
						// only a match leads to the confirmation dialog.
						if (result) {
							confirmDeviceAction(config,action);
						} else {
							Toast.makeText(DevicesActivity.this,
								getString(R.string.incorrect_password),Toast.LENGTH_SHORT)
								.show();
						}
					}
				},getSharedPreferences("password_store",MODE_PRIVATE).getString("password",null));
			passwordDialog.show(getFragmentManager(),"Dialog");
		} else {
			confirmDeviceAction(config,action);
		}
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent intent) {
		Collection<String> allFormats=IntentIntegrator.ALL_CODE_TYPES;
		// request code used by the barcode scanner (IntentIntegrator.REQUEST_CODE, 0xC0DE); a
		// cancelled or failed scan produces an empty result whose contents is null, so nothing is
		// added.
		IntentResult scanningResult=IntentIntegrator.parseActivityResult(requestCode,resultCode,intent);
		// A null result means the request did not come from the scanner, so it goes to the
		// superclass.
		if (scanningResult!=null) {
			if (scanningResult.getContents()!=null) {

				final IntentResult result=scanningResult;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// The scanned text must be a decimal int: "1234" adds device 1234,
							// while "ABC" throws and shows the incorrect-code toast, as does any
							// exception thrown by addDevice.
							int deviceId=Integer.parseInt(result.getContents());
							addDevice(DevicesActivity.this,deviceId);
						} catch (java.lang.Exception exception) {
							Toast.makeText(DevicesActivity.this.getApplicationContext(),
								getString(R.string.incorrect_qr_code),Toast.LENGTH_SHORT)
								.show();
						}
					}
				});

			}
		} else
			super.onActivityResult(requestCode,resultCode,intent);
	}

	/**
	 * Static, but it needs the activity both for the database context and to refresh its list.
	 */
	public static void addDevice(DevicesActivity activity,int deviceId) {
		StoreDatabase db=new StoreDatabase(activity);
		// An id already in the database is not saved or registered again, but the list is still
		// reloaded.
		if (db.findDevice(deviceId)==null) {

			DeviceConfig config=new DeviceConfig();
			config.deviceId=deviceId;
			// The default name is the id in decimal, so device 1234 is named "1234".
			config.name= TextBuilder.concatInt("",deviceId);
			// LB-518 is the type shown in single-type mode, the only mode where the scan button is
			// visible.
			config.typeName="LB-518";
			db.saveDeviceConfig(config);

			Context context=activity.getApplicationContext();
			BleServer.registerDevice(context, config.deviceId);
		}
		db.close();
		activity.reloadDevices();
	}

	// region AppCompatActivity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devices_activity);
		ActionBar actionBar=getSupportActionBar();
		if (actionBar!=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		setTitle(R.string.lb_devices);

		SettingManager settingManager=SettingManager.load(this);
		// Must be set, and deviceList found, before reloadDevices runs, since that method reads
		// both.
		singleTypeMode=settingManager.moduleType==1 /*LB-518*/;
		deviceList=(ListView)findViewById(R.id.deviceList);
		reloadDevices();

		Button barcodeButton=findViewById(R.id.barcodeButton);
		barcodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentIntegrator integrator=new IntentIntegrator(DevicesActivity.this);
				integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
				integrator.addExtra("PROMPT_MESSAGE","");
				// One Boolean value turns on both the beep and the saved barcode image.
				Boolean enabled=Boolean.TRUE;
				integrator.addExtra("BEEP_ENABLED",enabled);
				integrator.addExtra("BARCODE_IMAGE_ENABLED",enabled);
				integrator.setCaptureActivity(CaptureActivity.class);
				// Formats go as one comma-separated string, the flags and extras are added and the
				// scan starts for result with IntentIntegrator.REQUEST_CODE.
				integrator.initiateScan();
			}
		});
		// Scanning is offered only in single-type mode, the only mode whose list can show devices
		// added by scanning.
		if (singleTypeMode) {
			barcodeButton.setVisibility(View.VISIBLE);
		} else {
			barcodeButton.setVisibility(View.GONE);
		}

	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so every close, the home button included, uses the
		// left-to-right animation.
		overridePendingTransition(R.anim.left_to_right_in,R.anim.left_to_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// endregion

	// region DeviceListAdapter.DeviceActionListener

	@Override
	public void onDeviceAction(DeviceConfig config) {
		// Removed devices get action 1 (restore) and the others get action 0 (delete), matching
		// the branches in confirmDeviceAction.
		if (config.removed) {
			guardDeviceAction(config,1);
		} else {
			guardDeviceAction(config,0);
		}
	}

	@Override
	public void onRemoveAction(DeviceConfig config) {
		MessageDialogFragment dialog=new MessageDialogFragment(new DialogListener() {
			@Override
			public void onPositiveClick() {
				if (singleTypeMode) {
					Context context=getApplicationContext();
					int deviceId=config.deviceId;
					// In single-type mode the device's entries are also dropped from the
					// bleDevices preferences, and the stored count goes down by one, from 3 to 2
					// for example.
					SharedPreferences sharedPreferences=context.getSharedPreferences(
						"bleDevices",Context.MODE_PRIVATE);
					sharedPreferences.edit().remove("device_"+deviceId).apply();
					sharedPreferences.edit().remove("name_"+deviceId).apply();
					int count=sharedPreferences.getInt("count",0);
					count-=1;
					sharedPreferences.edit().putInt("count",count).apply();
				}

				StoreDatabase db=new StoreDatabase(getApplicationContext());
				db.deleteDevice(config.deviceId);
				db.close();

				// The list is rebuilt before the service is told, so the row disappears at once.
				reloadDevices();

				Intent intent=new Intent(DevicesActivity.this,StoreDataService.class);
				// The service drops the removed device as it does a deleted one.
				intent.putExtra("command","delete");
				intent.putExtra("deviceId",config.deviceId);
				startService(intent);
			}

			@Override
			public void onSelectedItem(int progress) {

			}

			@Override
			public void onNeutralClick() {

			}

			@Override
			public void onNegativeClick() {

			}
		},getString(R.string.are_you_sure_to_remove_device), getString(R.string.manager_message),
			getString(R.string.remove));

		dialog.show(getFragmentManager(),"MessageDialog");
	}

	// endregion
}
