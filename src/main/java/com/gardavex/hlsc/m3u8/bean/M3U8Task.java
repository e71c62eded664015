/*
 * One download's URL and its progress fraction; progress is volatile because the worker writes it
 * while other threads read it.
 */
package com.gardavex.hlsc.m3u8.bean;

public class M3U8Task {
    private final String mUrl;
    private volatile float mProgress;

    public M3U8Task(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /** From 0 to 1. */
    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        mProgress = progress;
    }
}
