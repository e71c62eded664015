package com.gardavex.oxeplayer.upnp.upnp;

import java.util.Map;

/** A DLNA renderer: its names and the control URLs of its services. */
public class Device {
    private final String mFriendlyName;
    /**
     * The UDN text, for example "uuid:renderer-0" in the tests.
     */
    private final String mUUID;
    /**
     * Keyed by short service name; the map is stored as given.
     */
    private final Map<String, String> mControlURLs;

    public Device(String friendlyName, String uuid, Map<String, String> controlURLs) {
        mFriendlyName = friendlyName;
        mUUID = uuid;
        mControlURLs = controlURLs;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getUUID() {
        return mUUID;
    }

    /** By short service name, e.g. "AVTransport". */
    public String getControlURL(String service) {
        // null for a service the renderer does not list.
        return mControlURLs.get(service);
    }
}
