// Stand-in for the Baidu map SDK (see com.baidu.mapapi.SDKInitializer).
package com.baidu.mapapi.map;

/** Something placed on the map by BaiduMap.addOverlay. */
public abstract class Overlay {
}
