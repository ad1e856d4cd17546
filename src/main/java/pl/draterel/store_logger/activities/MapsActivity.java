/*
 * Loads the GPS points of one recorded track when the screen is created, turns them into polyline
 * points and shows their count; the map itself arrives later through getMapAsync, and onMapReady
 * draws the line and fits the camera to it. MapView needs each activity lifecycle call forwarded,
 * which the overrides below do. Without a "track" extra the list stays empty, so an empty line and
 * a zero count are shown and the camera is not moved.
 */
package pl.draterel.store_logger.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.model.LBTrack;

import unnamed.StoreDatabase;

/**
 * Route of a recorded track: its GPS points (gpsTrack rows between the track's start and end)
 * drawn as one polyline on a Google map.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    public LBTrack track;
    /**
     * Starts empty so the loop and the point count below also work when no track is given.
     */
    public ArrayList<Location> points = new ArrayList<>();
    public PolylineOptions polylineOptions = new PolylineOptions();
    public MapView mapView;
    public GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        setTitle(R.string.screens_map_title);

        track = (LBTrack) getIntent().getParcelableExtra("track");
        if (track != null) {
            // Current time in whole seconds, used as the end of a track still being recorded.
            int now = (int) (System.currentTimeMillis() / 1000);
            StoreDatabase db = new StoreDatabase(this);
            // A track still open has equal start and end.
            points = db.loadGpsTrack(track.timestampStart, track.timestampEnd != track.timestampStart ? track.timestampEnd : now);
            // The database is needed only for this one query; the returned list stays in points.
            db.close();
        }
        for (Location location : points) {
            // The line is built before the map exists, so onMapReady only has to add it.
            polylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }
        ((TextView) findViewById(R.id.mapPointsText)).setText(getString(R.string.screens_map_points, points.size()));

        mapView = (MapView) findViewById(R.id.mapView);
        // The map view must get onCreate, with the saved state, before the map is requested.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.addPolyline(polylineOptions);
        // LatLngBounds.Builder.build throws when no point was included, so the camera moves only
        // when there are points; 48 is the padding in pixels kept around the route.
        if (!points.isEmpty()) {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (LatLng point : polylineOptions.getPoints()) {
                bounds.include(point);
            }
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 48));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Pause, stop and destroy reach the map view before the superclass, the reverse of start
        // and resume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view's state goes into the same bundle that onCreate hands back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
