// Stand-in for the Baidu map SDK (see com.baidu.mapapi.SDKInitializer).
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
