// Stand-in for the Baidu map SDK (see com.baidu.mapapi.SDKInitializer).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Position, icon and anchor are fixed here; the real SDK Marker also has setters such as
 * setPosition.
 */
public final class Marker extends Overlay {
    private final LatLng position;
    final BitmapDescriptor icon;
    final float anchorX;
    final float anchorY;

    Marker(LatLng position, BitmapDescriptor icon, float anchorX, float anchorY) {
        this.position = position;
        this.icon = icon;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public LatLng getPosition() {
        return position;
    }
}
