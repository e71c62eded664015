/*
 * Callbacks of cancelAndDelete: onStart runs on the caller's thread, the rest later.
 */
package com.gardavex.hlsc.m3u8;

public interface OnDeleteTaskListener {
    void onStart();

    void onSuccess();

    void onFail();

    void onError(Throwable error);
}
