/*
 * Sends one SSDP M-SEARCH for MediaRenderer devices and reads UDP answers on a background thread.
 * For each new LOCATION it fetches the device description over HTTP and builds a Device from
 * friendlyName, UDN and each service's control URL. The listener gets a fresh copy of the list
 * after each new device. The search ends when a receive times out or stopDiscovery closes the
 * shared socket. MultiPointController reuses read and tag to parse SOAP answers.
 */
package com.gardavex.oxeplayer.dlna.manager;

import android.util.Log;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds DLNA renderers with an SSDP search to the system property "ssdp.address" (host:port). */
public class DLNADeviceManager {
    private static final DLNADeviceManager sInstance = new DLNADeviceManager();
    private volatile DatagramSocket mSocket;

    public interface MediaRenderDeviceChangeListener {
        void onStarted();

        void onDeviceListChanged(List<Device> deviceList);

        void onFinished();
    }

    public static DLNADeviceManager getInstance() {
        return sInstance;
    }

    /** Searches on a background thread until no answer came for three seconds, or stopDiscovery. */
    public void startDiscovery(final MediaRenderDeviceChangeListener listener) {
        new Thread(() -> {
            listener.onStarted();
            List<Device> devices = new ArrayList<>();
            List<String> locations = new ArrayList<>();
            // The property can point the search at another host and port; without it the standard
            // SSDP multicast address is used.
            String[] address = System.getProperty("ssdp.address", "239.255.255.250:1900").split(":");
            try (DatagramSocket socket = new DatagramSocket()) {
                // Kept so that stopDiscovery, on another thread, can close the socket; receive
                // then throws and the loop ends.
                mSocket = socket;
                // MX: 2 asks devices to answer within 2 seconds, inside the 3-second receive
                // timeout.
                byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address[0] + ":" + address[1] + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                        + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes("UTF-8");
                socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(address[0]), Integer.parseInt(address[1])));
                // The timeout applies to each receive, so the search lasts until 3 seconds pass
                // with no answer.
                socket.setSoTimeout(3000);
                while (true) {
                    DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(answer);
                    Matcher location = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(new String(answer.getData(), 0, answer.getLength(), "UTF-8"));
                    // Devices often repeat their answer; only the first answer from each location
                    // is used.
                    if (location.find() && !locations.contains(location.group(1))) {
                        locations.add(location.group(1));
                        try {
                            devices.add(describe(location.group(1)));
                            listener.onDeviceListChanged(new ArrayList<>(devices));
                        } catch (IOException e) {
                            // The location stays recorded, so a device whose description failed is
                            // not tried again in this search.
                            Log.w("DLNADeviceManager", "no description at " + location.group(1), e);
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A receive timeout is an IOException, so the usual end of a search also comes
                // through here.
                Log.d("DLNADeviceManager", "search ended by " + e);
            }
            // Reached after a timeout, stopDiscovery or an error alike.
            listener.onFinished();
        }).start();
    }

    public void stopDiscovery() {
        if (mSocket != null) {
            mSocket.close();
        }
    }

    private static Device describe(String location) throws IOException {
        String description = read(new URL(location).openStream());
        Map<String, String> controlURLs = new HashMap<>();
        for (String service : description.split("<service>")) {
            String type = String.valueOf(tag(service, "serviceType"));
            String controlURL = tag(service, "controlURL");
            if (controlURL != null) {
                // A type such as "urn:schemas-upnp-org:service:AVTransport:1" is cut to
                // "AVTransport", the key soap looks up. A relative controlURL is resolved against
                // the description URL.
                controlURLs.put(type.replaceAll(".*:service:|:\\d+$", ""), new URL(new URL(location), controlURL).toString());
            }
        }
        // The first friendlyName and UDN anywhere in the description are used.
        return new Device(tag(description, "friendlyName"), tag(description, "UDN"), controlURLs);
    }

    static String read(InputStream in) throws IOException {
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // Unlike the downloader's read, an empty stream gives "" instead of throwing.
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** The unescaped text of the first element of that name, or null. */
    static String tag(String xml, String name) {
        // An optional namespace prefix is allowed, and \b keeps "UDN" from matching a longer name.
        // "<u:CurrentVolume>35</u:CurrentVolume>" yields "35".
        Matcher m = Pattern.compile("<(\\w+:)?" + name + "\\b[^>]*>(.*?)</", Pattern.DOTALL).matcher(xml);
        // &amp; is unescaped last, so "&amp;lt;" becomes "&lt;", not "<".
        return m.find() ? m.group(2).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&") : null;
    }
}
