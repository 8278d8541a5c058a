// Stand-in for the Baidu map SDK (see com.baidu.mapapi.SDKInitializer).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A new centre, with a new zoom or (keepZoom) the current one. */
public final class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;
    private final boolean keepZoom;

    MapStatusUpdate(LatLng target, float zoom, boolean keepZoom) {
        this.target = target;
        this.zoom = zoom;
        this.keepZoom = keepZoom;
    }

    MapStatus applyTo(MapStatus current) {
        return new MapStatus(target, keepZoom ? current.zoom : zoom);
    }
}
