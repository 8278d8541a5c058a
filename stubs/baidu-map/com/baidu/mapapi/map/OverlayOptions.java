// Stand-in for the Baidu map SDK (see com.baidu.mapapi.SDKInitializer).
package com.baidu.mapapi.map;

/** Describes an overlay; BaiduMap.addOverlay builds it. */
public abstract class OverlayOptions {

    abstract Overlay createOverlay();
}
