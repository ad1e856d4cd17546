/*
 * Adapts a MapDelegate-based map-ready call to MapReadyCallback by wrapping each delegate in a new
 * MapHandle.
 */
package unnamed;

public final class OnMapReadyStub extends OnMapReadyBase {

    public final MapReadyCallback callback;

    public OnMapReadyStub(MapReadyCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void onMapReady(MapDelegate delegate) {
        this.callback.onMapReady(new MapHandle(delegate));
    }
}
