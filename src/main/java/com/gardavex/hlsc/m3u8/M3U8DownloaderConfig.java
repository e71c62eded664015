/*
 * Holds the save folder and the logging switch in static fields that M3U8Downloader reads on every
 * call. build must run first, because it sets the default folder and returns the object the
 * setters chain on.
 */
package com.gardavex.hlsc.m3u8;

import android.content.Context;

/** Where M3U8Downloader keeps its streams, and whether it logs its steps. */
public class M3U8DownloaderConfig {
    static volatile String sSaveDir;
    static volatile boolean sDebugMode;

    public static M3U8DownloaderConfig build(Context context) {
        sSaveDir = StorageUtils.getCacheDirectory(context).getPath();
        return new M3U8DownloaderConfig();
    }

    public M3U8DownloaderConfig setSaveDir(String saveDir) {
        sSaveDir = saveDir;
        return this;
    }

    public M3U8DownloaderConfig setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
        return this;
    }
}
