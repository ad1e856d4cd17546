package pl.draterel.store_logger.activities;

import android.animation.AnimatorListenerAdapter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.common.Animator;
import pl.draterel.store_logger.model.LBTrack;
import pl.draterel.store_logger.view.LineChartView;

import unnamed.DataSeries;
import unnamed.GraphClickListener;
import unnamed.Sample;
import unnamed.StoreDatabase;

/**
 * Chart of one device's series: over a recorded track (extra isReport) or, from the main screen,
 * its recent samples. Temperature and humidity are drawn one at a time, each with its alarm
 * limits; a click on the chart dims it.
 */
public class GraphActivity extends AppCompatActivity {

    /**
     * Live charts show the samples of the last day, at most one per minute.
     */
    public static final int LIVE_SECONDS = 24 * 60 * 60;
    /**
     * 24 * 60 = 1440 samples: one per minute over the 86400 s of LIVE_SECONDS.
     */
    public static final int LIVE_COUNT = 24 * 60;

    public LineChartView chart;
    public View dimOverlay;
    public boolean isReport;
    public int deviceId;
    public String deviceName;
    public LBTrack track;
    public ArrayList<DataSeries> series = new ArrayList<>();
    public SparseArray<ArrayList<Sample>> samples = new SparseArray<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        isReport = getIntent().getBooleanExtra("isReport", false);
        deviceId = getIntent().getIntExtra("deviceId", 0);
        deviceName = getIntent().getStringExtra("deviceName");
        track = (LBTrack) getIntent().getParcelableExtra("track");
        setTitle(deviceName != null ? deviceName : getString(R.string.screens_graph_title));

        chart = (LineChartView) findViewById(R.id.graphChart);
        dimOverlay = findViewById(R.id.graphDimOverlay);
        chart.setOnClickListener(new GraphClickListener(this));
        // A click on the dimmed chart fades the overlay out again.
        dimOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Animator.fadeOut(v, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(android.animation.Animator animation) {
                        v.setVisibility(View.GONE);
                    }
                });
            }
        });
        findViewById(R.id.graphTemperatureButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Draw type 0 is temperature and 1 is humidity. The same samples stay loaded; only
                // the drawn series changes.
                chart.setDrawType(0);
            }
        });
        findViewById(R.id.graphHumidityButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chart.setDrawType(1);
            }
        });

        // Samples must be loaded before the chart gets them. The returned end time becomes the
        // chart's scroll offset.
        int offset = loadSamples();
        chart.setMultivalues(series, samples, offset);
    }

    /**
     * Fills series and samples for the device and returns the time the chart scrolls to (the end
     * of the track, or now). The chart keys each series by id + input * 1000000 and expects the
     * series in key order, as the SparseArray keeps them.
     */
    public final int loadSamples() {
        // Epoch seconds as an int, the same unit as the track timestamps compared below.
        int now = (int) (System.currentTimeMillis() / 1000);
        int timeStart;
        int timeEnd;
        StoreDatabase db = new StoreDatabase(this);
        ArrayList<DataSeries> all;
        // A report intent without a track falls back to the live view of the last day.
        if (isReport && track != null) {
            all = db.listReportsForTrack(track.id);
            timeStart = track.timestampStart;
            // A track still open has equal start and end.
            timeEnd = track.timestampEnd != track.timestampStart ? track.timestampEnd : now;
        } else {
            Cursor cursor = db.getReadableDatabase().rawQuery("SELECT report.id, report.name, report.input, report.deviceId, report.inputType, report.deviceType, report.tableName, alarmTemperatureLow1, alarmTemperatureHigh1, alarmTemperatureLow2, alarmTemperatureHigh2, alarmTemperatureLow3, alarmTemperatureHigh3, alarmTemperatureLow4, alarmTemperatureHigh4,alarmHumidityLow, alarmHumidityHigh, alarmDoor1, alarmDoor2, configId, deviceTypeName FROM report WHERE deviceId = ? ORDER BY id", new String[]{String.valueOf(deviceId)});
            all = db.readReports(cursor);
            cursor.close();
            timeStart = now - LIVE_SECONDS;
            timeEnd = now;
        }

        // Only this device's series are charted, whichever branch filled the list.
        for (DataSeries s : all) {
            if (s.deviceId == deviceId) {
                series.add(s);
            }
        }
        Collections.sort(series, new Comparator<DataSeries>() {
            @Override
            public int compare(DataSeries a, DataSeries b) {
                // The key sorts by input first, then by id. For example, id 7 with input 2 gives
                // 2000007. Keys stay distinct and in that order only while id is below 1000000.
                return Integer.compare(a.id + a.input * 1000000, b.id + b.input * 1000000);
            }
        });

        for (DataSeries s : series) {
            // The sample table is <deviceId>_<inputType>_<position>; the position is the input for
            // temperatures, 0 for humidity and the door number for doors (as in ReportActivity).
            int position;
            if (s.inputType == DataSeries.TEMPERATURE) {
                position = s.input;
            } else if (s.inputType == DataSeries.HUMIDITY) {
                position = 0;
            } else {
                // Doors count from 1 on the input: 4 is subtracted when deviceTypeName contains
                // "533", otherwise 1. For example, input 5 on such a device gives position 1.
                position = s.input - (s.deviceTypeName != null && s.deviceTypeName.contains("533") ? 4 : 1);
            }
            ArrayList<Sample> list;
            if (isReport && track != null) {
                // Track charts take every sample between the track's start and end; live charts
                // take at most LIVE_COUNT since timeStart.
                list = db.loadSamplesWithGaps(s.deviceId, s.inputType, position, timeStart, timeEnd);
            } else {
                // Recent samples come newest first; the chart wants them in time order.
                list = db.loadRecentSamples(s.deviceId, s.inputType, position, LIVE_COUNT, timeStart);
                Collections.reverse(list);
            }
            // The same key as the sort, so each series finds its own sample list.
            samples.put(s.id + s.input * 1000000, list);
        }
        // Closed only after every series has loaded, since all loads share this connection.
        db.close();
        return timeEnd;
    }

    /**
     * The view is made visible first; a GONE view would not show the fade.
     */
    public void fadeIn(View view) {
        view.setVisibility(View.VISIBLE);
        Animator.fadeIn(view, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
