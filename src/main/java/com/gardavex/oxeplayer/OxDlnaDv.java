/*
 * Holds the last list of found renderers for the whole process. The field is volatile so a newly
 * set list is seen by every thread; the setter stores the caller's list itself.
 */
package com.gardavex.oxeplayer;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.util.ArrayList;
import java.util.List;

public class OxDlnaDv {
    private static final OxDlnaDv sInstance = new OxDlnaDv();
    private volatile List<Device> mMultiData = new ArrayList<>();

    public static OxDlnaDv getInstance() {
        return sInstance;
    }

    public List<Device> getmMultiData() {
        return mMultiData;
    }

    public void setmMultiData(List<Device> multiData) {
        mMultiData = multiData;
    }
}
