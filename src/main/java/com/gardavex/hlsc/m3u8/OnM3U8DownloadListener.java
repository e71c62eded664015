/*
 * Download events with empty defaults, so a listener overrides only what it needs. M3U8Downloader
 * calls Prepare, then Item and Progress after each segment, and ends with Success, Pause or Error.
 */
package com.gardavex.hlsc.m3u8;

import com.gardavex.hlsc.m3u8.bean.M3U8Task;

public abstract class OnM3U8DownloadListener {
    public void onDownloadPending(M3U8Task task) {
    }

    public void onDownloadPrepare(M3U8Task task) {
    }

    public void onDownloadItem(M3U8Task task, long itemFileSize, int totalTs, int curTs) {
    }

    public void onDownloadProgress(M3U8Task task) {
    }

    public void onDownloadPause(M3U8Task task) {
    }

    public void onDownloadSuccess(M3U8Task task) {
    }

    public void onDownloadError(M3U8Task task, Throwable errorMsg) {
    }
}
