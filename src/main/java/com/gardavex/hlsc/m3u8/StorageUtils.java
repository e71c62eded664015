/*
 * Gives the app's internal cache folder, the default save folder.
 */
package com.gardavex.hlsc.m3u8;

import android.content.Context;

import java.io.File;

public class StorageUtils {
    public static File getCacheDirectory(Context context) {
        return context.getCacheDir();
    }
}
