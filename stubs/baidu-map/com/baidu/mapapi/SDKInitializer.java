/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no package registry serves. It keeps
 * the map's state (centre, zoom, markers, gesture flags) and draws nothing. The other files under
 * stubs/baidu-map belong to the same stand-in.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /** The stand-in has no native engine or key check, so there is nothing to load. */
    public static void initialize(Context context) {
    }
}
