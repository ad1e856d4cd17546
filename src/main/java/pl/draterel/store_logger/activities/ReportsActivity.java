/*
 * Lists the stored tracks, loaded from the database on a background task, and lets the user remove
 * a track or open a report range dialog for a device series. A menu action starts StoreDataService
 * with the "sendToLBX" command behind a progress dialog that cannot be cancelled. The service's
 * "event-lbx" broadcast dismisses that dialog and shows an uploaded or not-uploaded message.
 * TrackDeleteTask deletes each track in selectedTracks, which onRemoveRequest fills, and then runs
 * TrackLoadTask again. The fields are shared between the UI thread, both tasks and the adapter.
 */
package pl.draterel.store_logger.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.manager.SettingManager;
import pl.draterel.store_logger.manager.StoreDataService;
import pl.draterel.store_logger.model.LBTrack;

import unnamed.ReportRangeDialog;
import unnamed.BroadcastHub;
import unnamed.DataSeries;
import unnamed.MessageDialogFragment;
import unnamed.RemoveTrackCallback;
import unnamed.RemoveTrackDialog;
import unnamed.ReportDialogCallback;
import unnamed.ReportsItemClickListener;
import unnamed.StoreDatabase;
import unnamed.TextBuilder;
import unnamed.TrackListAdapter;

public class ReportsActivity extends AppCompatActivity implements TrackListAdapter.ItemActionListener {

  public BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context arg0, Intent intent) {
      // The field is only set when a send is started. When it is null, dismiss throws, the
      // exception is swallowed, was_progress is false and no message is shown.
      ProgressDialog dialog = progressDialog;
      boolean was_progress = progressDialog != null;

      try {
        dialog.dismiss();
      } catch (Exception ignore) {
      }

      if (was_progress) {
        try {
          // Only the presence of the "error" extra matters, not its value.
          boolean hasError = intent.hasExtra("error");
          String message;
          if (hasError) {
            message = getString(R.string.loggers_label_conf_not_uploaded);
          } else {
            message = getString(R.string.loggers_label_conf_uploaded);
          }

          // Any exception while building or showing the result dialog is swallowed.
          new MessageDialogFragment(null, message, null, getString(R.string.loggers_button_ok)).show(getFragmentManager(), "Dialog");
        } catch (Exception ignore) {
        }
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reports);

    //Register BroadcastReceiver to receive event from our service
    BroadcastHub.getInstance(this).registerReceiver(receiver, new IntentFilter("event-lbx"));

    SettingManager.load(this);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    listView = (ListView) findViewById(R.id.listView);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    listView.setOnItemClickListener(new ReportsItemClickListener(this));

    TrackLoadTask task = new TrackLoadTask();
    task.execute();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_reports, menu);
    String ip = SettingManager.load(this).lbxIp;
    // The send item is shown only when an LBX server address is set and not empty.
    if (ip != null && ip.compareTo("") != 0) {
      // Index 0 is taken to be the send item, so it has to stay first in menu_reports.
      menu.getItem(0).setVisible(true);
    } else {
      menu.getItem(0).setVisible(false);
    }

    return true;
  }

  @Override public void onDestroy() {
    super.onDestroy();

    BroadcastHub.getInstance(this).unregisterReceiver(receiver);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {

    // Handle item selection
    switch (item.getItemId()) {
      case R.id.action_send:
        // The dialog is kept in the activity field so the broadcast receiver can dismiss it when
        // the service reports back. Because it cannot be cancelled, it blocks the screen until
        // that broadcast arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.sending));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Intent i = new Intent(this, StoreDataService.class);
        i.putExtra("command", "sendToLBX");

        startService(i);

        return true;
      case android.R.id.home:
        finish();

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override public void finish() {
    super.finish();

    // Plays the reverse slide, so leaving mirrors the way the screen was entered.
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  public class TrackDeleteTask extends AsyncTask<String, Integer, String> {
    public ProgressDialog progressDialog = new ProgressDialog(ReportsActivity.this);

    @Override public String doInBackground(String... params) {
      // The count is read once, so selectedTracks must be non-null here. onRemoveRequest sets it
      // to a one-element list.
      int count = selectedTracks.size();
      StoreDatabase db = new StoreDatabase(ReportsActivity.this);
      LBTrack track;
      SQLiteDatabase database;
      // A copy, so the adapter's list is not changed off the UI thread.
      tracks = new ArrayList<LBTrack>(tracks);

      for (int i = 0; i < count; i++) {
        track = selectedTracks.get(i);
        // A writable handle is fetched on each pass, and the helper is closed once after the loop.
        database = db.getWritableDatabase();

        //Here we disconnect devices from track and remove track
        database.delete("track", "id = ?", new String[] { TextBuilder.newBuilder("").append(track.id).toString() });
        // Both deletes use the track id as a string argument, so the track row and its device
        // links go together.
        database.delete("trackDevice", "trackId = ?", new String[] { TextBuilder.newBuilder("").append(track.id).toString() });

        // The reload in onPostExecute replaces the list anyway.
        tracks.remove(track);
      }

      db.close();

      return null;
    }

    @Override public void onPostExecute(String result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      // The list is reloaded from the database instead of editing the adapter in place.
      TrackLoadTask task = new TrackLoadTask();
      task.execute();
    }

    @Override public void onPreExecute() {
      super.onPreExecute();
      progressDialog.setMessage(ReportsActivity.this.getString(R.string.delete_deletes));
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  public class TrackLoadTask extends AsyncTask<String, Integer, String> {
    public ProgressDialog progressDialog = new ProgressDialog(ReportsActivity.this);

    @Override public String doInBackground(String... params) {
      StoreDatabase db = new StoreDatabase(getBaseContext());

      // The field is replaced on the background thread. It reaches the list only in onPostExecute.
      tracks = db.queryTracks("DESC");
      db.close();

      return null;
    }

    @Override public void onPostExecute(String result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      // The first load creates the adapter with this activity as its item action listener. Later
      // loads swap its items and notify it.
      if (adapter == null) {
        adapter = new TrackListAdapter(tracks, true, null, ReportsActivity.this);
        listView.setAdapter(adapter);
      } else {
        adapter.items = tracks;
        adapter.notifyDataSetChanged();
      }
    }

    @Override public void onPreExecute() {
      super.onPreExecute();
      progressDialog.setMessage(ReportsActivity.this.getString(R.string.loading_devices));
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  public ArrayList<LBTrack> tracks;
  /**
   * Holds the tracks a removal request applies to.
   */
  public ArrayList<LBTrack> selectedTracks;
  public ArrayList<DataSeries> devices;
  /**
   * Set only for the send-to-LBX action. The receiver reads it to decide whether to show a result.
   */
  public ProgressDialog progressDialog;
  public ListView listView;
  public TrackListAdapter adapter;

  /**
   * The exact runtime class decides the branch. A DataSeries becomes the single entry of devices,
   * and anything else is cast to LBTrack and becomes the single entry of selectedTracks. Each call
   * replaces the earlier list.
   */
  @Override public void onRemoveRequest(Object obj) {

    if (obj.getClass() == DataSeries.class) {
      devices = new ArrayList<DataSeries>();
      devices.add((DataSeries) obj);
    } else {
      selectedTracks = new ArrayList<LBTrack>();
      selectedTracks.add((LBTrack) obj);
    }

    new RemoveTrackDialog(new RemoveTrackCallback(this)).show(getFragmentManager(), "Remove dialog");
  }

  @Override public void onCreateReport(Object obj) {

    if (obj.getClass() == DataSeries.class) {
      // Only DataSeries items open the dialog; other objects are ignored. Zeros take the places
      // where ReportsDetailActivity passes the device id and the track id.
      ReportRangeDialog rangeDialog = new ReportRangeDialog(new ReportDialogCallback(this),
        getString(R.string.reports_dialog_create),
        getString(R.string.button_cancel),
        getString(R.string.button_ok), ((DataSeries) obj).name, 0, 0);

      rangeDialog.show(getFragmentManager(), "Dialog");
    }
  }
}
