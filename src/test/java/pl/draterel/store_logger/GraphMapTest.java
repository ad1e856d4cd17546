/*
 * Robolectric tests for the chart screen and the route map, run with native graphics on a fixed
 * 360x640 dp mdpi screen so the chart gets a real size and real pixels. setUp stores device 201
 * with temperature limits 2 to 8 and humidity limits 30 to 70, a track row from start to start +
 * 3600 where start is two hours before now, 30 samples a minute apart in each of two per-device
 * tables, and three GPS points for that track. An LBTrack with the same id and times is passed to
 * both screens as the "track" extra. The chart tests draw the view into a Bitmap and then read its
 * public fields; the map test calls onMapReady with a GoogleMap whose delegates are recording
 * proxies.
 */
package pl.draterel.store_logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.draterel.store_logger.activities.GraphActivity;
import pl.draterel.store_logger.activities.MapsActivity;
import pl.draterel.store_logger.view.LineChartView;
import pl.draterel.store_logger.model.LBTrack;
import unnamed.DataSeries;
import unnamed.DeviceConfig;
import unnamed.Sample;
import unnamed.StoreDatabase;

/**
 * The chart of a device over a track (series, limits, samples; drawn once to a PNG), the live
 * chart, the click that dims it, and the route map of a track with GPS rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GraphMapTest {

    /**
     * The one device id used in the config, the sample rows, the sample table names and the intent
     * extras.
     */
    private static final int DEVICE = 201;
    private Application app;
    private LBTrack track;
    private int start;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Seconds since the epoch; the samples span start to start + 1740, so all of them lie
        // between two hours and about an hour and a half in the past.
        start = (int) (System.currentTimeMillis() / 1000) - 7200;

        StoreDatabase db = new StoreDatabase(app);
        DeviceConfig config = new DeviceConfig();
        config.deviceId = DEVICE;
        config.name = "Chlodnia_201";
        config.typeName = "LB-518";
        config.deviceType = 1;
        config.alarmTemperatureLow[0] = 2;
        config.alarmTemperatureHigh[0] = 8;
        config.alarmHumidityLow = 30;
        config.alarmHumidityHigh = 70;
        db.saveDeviceConfig(config);

        // Track, sample and GPS rows go in through the raw database handle, using the column names
        // the screens read back.
        SQLiteDatabase sql = db.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("userCarId", "WX1234");
        row.put("userTrackId", "T1");
        row.put("timestampStart", start);
        row.put("timestamp", start + 3600);
        row.put("timestampEnd", start + 3600);
        row.put("gpsDistance", 0);
        // The row id returned by insert becomes the track id, cast to int for saveTrackDevice and
        // LBTrack.
        long trackId = sql.insert("track", null, row);
        db.saveTrackDevice((int) trackId, config);
        for (int i = 0; i < 30; i++) {
            ContentValues sample = new ContentValues();
            // For i = 29: timestamp start + 1740, temperature table value 69 and humidity table
            // value 500 + 145 = 645.
            sample.put("timestamp", start + i * 60);
            sample.put("deviceId", DEVICE);
            sample.put("value", 40 + i);
            sample.put("step", 1);
            // Quoted because the table name starts with a digit; the _1_0 table feeds the
            // temperature series and the _3_0 table the humidity series, as the assertions below
            // check.
            sql.insert("'" + DEVICE + "_1_0'", null, sample);
            // Only the value changes, so the humidity row keeps the same timestamp, deviceId and
            // step.
            sample.put("value", 500 + i * 5);
            sql.insert("'" + DEVICE + "_3_0'", null, sample);
        }
        double[][] route = {{52.2297, 21.0122}, {52.2400, 21.0300}, {52.2500, 21.0500}};
        for (int i = 0; i < route.length; i++) {
            ContentValues gps = new ContentValues();
            gps.put("trackId", trackId);
            gps.put("lat", route[i][0]);
            gps.put("lng", route[i][1]);
            // GPS times are start + 300, + 600 and + 900, all inside the track's span.
            gps.put("timestamp", start + 300 * (i + 1));
            sql.insert("gpsTrack", null, gps);
        }
        db.close();

        // Mirrors the inserted track row so the screens look up the same id and time range.
        track = new LBTrack();
        track.id = (int) trackId;
        track.timestampStart = start;
        track.timestamp = start + 3600;
        track.timestampEnd = start + 3600;
    }

    private GraphActivity openTrackChart() {
        Intent intent = new Intent(app, GraphActivity.class)
                .putExtra("isReport", true)
                .putExtra("deviceName", "Chlodnia")
                .putExtra("deviceId", DEVICE)
                .putExtra("track", track);
        return Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
    }

    @Test
    public void trackChartGetsTheSeriesLimitsAndSamples() throws Exception {
        GraphActivity activity = openTrackChart();
        LineChartView chart = activity.chart;
        // Only a laid-out chart has a size, and the Bitmap below is created from it.
        assertTrue(chart.getWidth() > 0);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw sets the plot size; then the chart's delayed scroll to the track's end runs.
        chart.draw(new Canvas(bitmap));
        // idleFor runs main-looper tasks that are due within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Chlodnia", activity.getTitle().toString());

        ArrayList<DataSeries> lines = activity.chart.lines;
        assertEquals(2, lines.size());
        DataSeries temperature = lines.get(0);
        DataSeries humidity = lines.get(1);
        assertEquals(DataSeries.TEMPERATURE, temperature.inputType);
        assertEquals(DataSeries.HUMIDITY, humidity.inputType);
        assertEquals(2f, temperature.alarmTemperatureLow[temperature.input], 0.01f);
        assertEquals(8f, temperature.alarmTemperatureHigh[temperature.input], 0.01f);
        assertEquals(30f, humidity.alarmHumidityLow, 0.01f);
        assertEquals(70f, humidity.alarmHumidityHigh, 0.01f);

        // Samples are keyed by series id + input × 1000000, so input 0 uses the bare id and a
        // second input of the same device uses id + 1000000.
        List<Sample> t = activity.chart.dataByKey.get(temperature.id + temperature.input * 1000000);
        List<Sample> h = activity.chart.dataByKey.get(humidity.id + humidity.input * 1000000);
        assertEquals(30, t.size());
        assertEquals(30, h.size());
        for (int i = 0; i < 30; i++) {
            assertEquals(start + i * 60, t.get(i).timestamp);
            assertEquals(40 + i, t.get(i).value);
            assertEquals(500 + i * 5, h.get(i).value);
        }
        // Range from the samples: 4.0..6.9 degrees, 50..64.5 %.
        assertTrue(activity.chart.minY <= 4 && activity.chart.maxY >= 7);
        assertTrue(activity.chart.minAlt <= 50 && activity.chart.maxAlt >= 65);

        // Cleared to transparent so only pixels from the second draw are counted.
        bitmap.eraseColor(0);
        chart.draw(new Canvas(bitmap));
        // The series is on screen: some pixel of the plot has the first series colour.
        boolean lineSeen = false;
        // Stops at the first pixel that exactly equals the first series colour.
        for (int x = 0; x < bitmap.getWidth() && !lineSeen; x++) {
            for (int y = 0; y < bitmap.getHeight() && !lineSeen; y++) {
                lineSeen = bitmap.getPixel(x, y) == chart.colors[0];
            }
        }
        assertTrue(lineSeen);
        // The PNG is written to the temp directory and its path is printed for inspection.
        File png = new File(System.getProperty("java.io.tmpdir"), "store_logger_graph_track.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Chart PNG: " + png);

        // The humidity button switches the chart to the humidity series.
        activity.findViewById(R.id.graphHumidityButton).performClick();
        // drawType 1 shows humidity and 0 shows temperature.
        assertEquals(1, chart.drawType);
        activity.findViewById(R.id.graphTemperatureButton).performClick();
        assertEquals(0, chart.drawType);
    }

    @Test
    public void chartRebuildsItsLinesForANewIntervalAndNewData() {
        LineChartView chart = openTrackChart().chart;
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // First stored coordinate of the first line's path, taken at the default interval.
        float firstX = chart.linePaths[0][0];

        // Two hours a column: the first sample, two hours back, moves to one column back.
        chart.setInterval(2);
        chart.draw(new Canvas(bitmap));
        // The expected shift is exactly one column width, with a 2 px tolerance.
        assertEquals(firstX + chart.columnWidth, chart.linePaths[0][0], 2f);

        // Fresh data with one more series (a second temperature input) is drawn in full.
        DataSeries second = new DataSeries();
        // Same device id with input 1 gives a key distinct from the first series.
        second.id = chart.lines.get(0).id;
        second.input = 1;
        second.inputType = DataSeries.TEMPERATURE;
        ArrayList<DataSeries> lines = new ArrayList<>(chart.lines);
        lines.add(second);
        // The clone keeps the chart's own array unchanged until setMultivalues; SparseArray.clone
        // is shallow, so the sample lists themselves are shared.
        SparseArray<ArrayList<Sample>> values = chart.dataByKey.clone();
        values.put(second.id + 1000000, chart.dataByKey.valueAt(0));
        // The end time passed is start + 3600, the track's end.
        chart.setMultivalues(lines, values, start + 3600);
        chart.draw(new Canvas(bitmap));
        // One path per series: the two from setUp plus the added one.
        assertEquals(3, chart.linePaths.length);
        assertTrue(chart.linePaths[2].length > 0);
    }

    @Test
    public void liveChartShowsTheRecentSamples() {
        Intent intent = new Intent(app, GraphActivity.class)
                .putExtra("isReport", false)
                .putExtra("deviceName", "Chlodnia")
                .putExtra("deviceId", DEVICE);
        // With isReport false and no track extra, the screen loads the recent samples instead of a
        // track's range.
        GraphActivity activity = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        DataSeries temperature = activity.chart.lines.get(0);
        List<Sample> t = activity.chart.dataByKey.get(temperature.id + temperature.input * 1000000);
        assertEquals(30, t.size());
        // In time order, oldest first.
        assertEquals(start, t.get(0).timestamp);
        // 29 × 60 = 1740 seconds after the first sample.
        assertEquals(start + 29 * 60, t.get(29).timestamp);
    }

    @Test
    public void clickOnTheChartDimsIt() {
        GraphActivity activity = openTrackChart();
        // The overlay starts GONE; after the click, one second of idling lets it become visible at
        // full opacity.
        assertEquals(View.GONE, activity.dimOverlay.getVisibility());
        activity.chart.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.dimOverlay.getVisibility());
        assertEquals(1f, activity.dimOverlay.getAlpha(), 0.01f);
    }

    @Test
    public void mapGetsTheTrackRoute() {
        Intent intent = new Intent(app, MapsActivity.class).putExtra("track", track);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // The route is built from the GPS rows while the screen is created, before any map is
        // ready.
        List<LatLng> points = activity.polylineOptions.getPoints();
        assertEquals(3, points.size());
        assertEquals(52.2297, points.get(0).latitude, 1e-6);
        assertEquals(21.0500, points.get(2).longitude, 1e-6);
        // The format argument 3 is the number of route points.
        assertEquals(app.getString(R.string.screens_map_points, 3),
                ((TextView) activity.findViewById(R.id.mapPointsText)).getText().toString());

        // Play Services is absent here, so the map never gets ready by itself; a GoogleMap over a
        // recording delegate shows what the screen hands to the map once it is.
        final ArrayList<Object[]> calls = new ArrayList<>();
        // Logs each call's name and arguments and returns a default, so calls that return an
        // interface give back another recording proxy.
        InvocationHandler recorder = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.add(new Object[]{method.getName(), args});
                return defaultValue(method.getReturnType(), this);
            }
        };
        // CameraUpdateFactory.zza is handed a recording delegate, so the camera update that
        // onMapReady builds is recorded as well.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) defaultValue(ICameraUpdateFactoryDelegate.class, recorder));
        activity.onMapReady(new GoogleMap((IGoogleMapDelegate) defaultValue(IGoogleMapDelegate.class, recorder)));
        PolylineOptions drawn = null;
        boolean cameraMoved = false;
        // Keeps the first argument of the last addPolyline call and notes whether any moveCamera
        // call was made.
        for (Object[] call : calls) {
            if ("addPolyline".equals(call[0])) {
                drawn = (PolylineOptions) ((Object[]) call[1])[0];
            }
            cameraMoved |= "moveCamera".equals(call[0]);
        }
        // The map receives the same points that were built at creation.
        assertEquals(points, drawn.getPoints());
        assertTrue(cameraMoved);
    }

    /**
     * Interfaces get a proxy that shares the given handler; boolean, int, float, double and long
     * get false or zero; any other type, including void, gets null.
     */
    private static Object defaultValue(Class<?> type, InvocationHandler handler) {
        if (type.isInterface()) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == long.class) {
            return 0L;
        }
        return null;
    }
}
