/*
 * Shows the device series recorded in one track, which arrives in the launching intent as the
 * parcelable "track", with the title taken from "name". DeviceLoadTask runs the query on a
 * background thread, fills devices, and then binds or refreshes the adapter on the UI thread.
 * Tapping a row opens GraphActivity for that device, and a menu item opens MapsActivity for the
 * track. Creating a report asks for a name and a time range in ReportRangeDialog, then starts
 * ReportActivity with them.
 */
package pl.draterel.store_logger.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.LBTrack;

import unnamed.ReportRangeDialog;
import unnamed.DataSeries;
import unnamed.StoreDatabase;
import unnamed.TextBuilder;
import unnamed.TrackListAdapter;

public class ReportsDetailActivity extends AppCompatActivity implements TrackListAdapter.ItemActionListener {

  public class DeviceLoadTask extends AsyncTask<String, Integer, String> {

    public ProgressDialog progressDialog = new ProgressDialog(ReportsDetailActivity.this);

    @Override public String doInBackground(String... params) {
      StoreDatabase db = new StoreDatabase(getBaseContext());
      SQLiteDatabase database = db.getReadableDatabase();
      // The WHERE on trackDevice.trackId keeps only reports linked to this track. GROUP BY
      // trackDevice.deviceId then collapses them to one row per device.
      String sql = "SELECT report.id, report.name, report.input, report.deviceId, report.inputType, report.deviceType, report.tableName, alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4," + "alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, configId, deviceTypeName " + " FROM report LEFT JOIN trackDevice ON report.deviceId = trackDevice.deviceId" + " WHERE trackDevice.trackId = ?" + " GROUP BY trackDevice.deviceId ORDER BY id";
      String[] selectionArgs = new String[] { TextBuilder.concatInt("", track.id) };
      Cursor cursor = database.rawQuery(sql, selectionArgs);
      // readReports turns the cursor rows into the list that the adapter and the click handler
      // read.
      devices = db.readReports(cursor);
      db.close();

      return null;
    }

    @Override public void onPostExecute(String result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      // The first load builds the adapter with the track and this activity as listener. Later
      // loads only swap items and notify.
      if (adapter == null) {
        adapter = new TrackListAdapter(devices, false, track, ReportsDetailActivity.this);
        listView.setAdapter(adapter);
      } else {
        adapter.items = devices;
        adapter.notifyDataSetChanged();
      }
    }

    @Override public void onPreExecute() {
      super.onPreExecute();
      progressDialog.setMessage(ReportsDetailActivity.this.getString(R.string.loading_devices));
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  public ArrayList<DataSeries> devices;
  public ListView listView;
  public TrackListAdapter adapter;
  public LBTrack track;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reuses the list layout of ReportsActivity, which must contain the listView id.
    setContentView(R.layout.activity_reports);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    Intent i = getIntent();
    // The track is needed by the load query, the map action and every activity started from a row,
    // so the launching intent must supply it.
    track = (LBTrack) i.getParcelableExtra("track");

    setTitle(i.getStringExtra("name"));

    listView = (ListView) findViewById(R.id.listView);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        int index = position;
        // The position indexes devices directly. This works because the adapter was built from
        // this same list.
        DataSeries item = devices.get(index);

        Intent i = new Intent(ReportsDetailActivity.this, GraphActivity.class);

        // The isReport flag, the device name and id, and the track tell GraphActivity which series
        // to plot.
        i.putExtra("isReport", true);
        i.putExtra("deviceName", item.name);
        i.putExtra("deviceId", item.deviceId);
        i.putExtra("track", track);
        startActivity(i);
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
      }
    });

    DeviceLoadTask deviceLoadTask = new DeviceLoadTask();
    deviceLoadTask.execute();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_reports_detail, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_track_map:

        Intent mapsIntent = new Intent(this, MapsActivity.class);

        mapsIntent.putExtra("track", track);
        startActivity(mapsIntent);
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);

        // Returns the superclass result after starting the map, while the home case returns true.
        return super.onOptionsItemSelected(item);
      case android.R.id.home:
        finish();

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public void finish() {
    super.finish();

    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override public void onRemoveRequest(Object obj) {

  }

  @Override public void onCreateReport(Object obj) {
    // The listener captures the tapped item and the current track. It runs only when the dialog
    // confirms with a name and start and end timestamps.
    ReportRangeDialog.ReportCreateListener listener = new ReportRangeDialog.ReportCreateListener() {
      @Override public void onReportCreate(String text, int startTimestamp, int endTimestamp) {

        Intent intent = new Intent(ReportsDetailActivity.this, ReportActivity.class);
        intent.putExtra("reportName", text);
        intent.putExtra("deviceId", ((DataSeries)obj).deviceId);
        intent.putExtra("track", track);
        intent.putExtra("startTimestamp", startTimestamp);
        intent.putExtra("endTimestamp", endTimestamp);

        startActivity(intent);
        overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_top);
      }
    };

    // Unlike ReportsActivity, the dialog receives the real device id and track id.
    ReportRangeDialog rangeDialog = new ReportRangeDialog(listener,
      getString(R.string.reports_dialog_create),
      getString(R.string.button_cancel),
      getString(R.string.button_ok), ((DataSeries) obj).name, ((DataSeries) obj).deviceId, track.id);

    rangeDialog.show(getFragmentManager(), "Dialog");
  }
}
