/*
 * Turns each IController call into one or more UPnP SOAP actions posted over HTTP to the device's
 * control URL. A single worker runs them one call at a time, so actions keep call order. Each call
 * carries a Report that reads the answer to its last action and calls the monitor. A failure in
 * any action skips the rest of that call and calls onError. mUrl keeps the last URI played, so a
 * position poll can tell when the renderer has moved to another item.
 */
package com.gardavex.oxeplayer.dlna.manager;

import static com.gardavex.oxeplayer.dlna.manager.DLNADeviceManager.tag;

import android.util.Log;

import com.gardavex.oxeplayer.upnp.upnp.Device;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends UPnP actions in call order on a background thread; results go to the monitor set then. */
public class MultiPointController implements IController {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile PlayerMonitor mMonitor;
    private volatile String mUrl;

    /**
     * Turns the answer to a call's last action into monitor calls.
     */
    private interface Report {
        void to(PlayerMonitor monitor, String answer);
    }

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        mMonitor = monitor;
    }

    @Override
    public void play(Device device, String url) {
        mUrl = url;
        // & is escaped before <, so "a?x=1&y=2" becomes "a?x=1&amp;y=2" and an escaped < is not
        // escaped twice. Play is sent only if SetAVTransportURI succeeded.
        send(device, (monitor, answer) -> monitor.onPlay(), "SetAVTransportURI", "<CurrentURI>"
                + url.replace("&", "&amp;").replace("<", "&lt;") + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", "Play", "<Speed>1</Speed>");
    }

    @Override
    public void pause(Device device) {
        send(device, (monitor, answer) -> monitor.onPause(), "Pause", "");
    }

    @Override
    public void resume(Device device, int position) {
        // Seeks and then plays: 75 seconds becomes the target 0:01:15.
        send(device, (monitor, answer) -> monitor.onPlay(), "Seek", target(position), "Play", "<Speed>1</Speed>");
    }

    @Override
    public void stop(Device device) {
        send(device, (monitor, answer) -> monitor.onStop(), "Stop", "");
    }

    @Override
    public void seek(Device device, int position) {
        send(device, (monitor, answer) -> monitor.onSeekComplete(), "Seek", target(position));
    }

    @Override
    public void setVolume(Device device, final int volume) {
        // Reports the requested volume; the renderer's value is not read back.
        send(device, (monitor, answer) -> monitor.onVolumeChanged(volume),
                "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>");
    }

    @Override
    public void getVolume(Device device) {
        // If CurrentVolume is missing, parseInt throws and send turns that into onError.
        send(device, (monitor, answer) -> monitor.onVolumeChanged(Integer.parseInt(tag(answer, "CurrentVolume"))),
                "GetVolume", "<Channel>Master</Channel>");
    }

    @Override
    public void getMediaDuration(Device device) {
        send(device, (monitor, answer) -> monitor.onGetMediaDuration(seconds(tag(answer, "MediaDuration"))), "GetMediaInfo", "");
    }

    @Override
    public void getPositionInfo(Device device) {
        send(device, (monitor, answer) -> {
            int position = seconds(tag(answer, "RelTime"));
            int duration = seconds(tag(answer, "TrackDuration"));
            monitor.onProgressUpdated(position);
            // tag unescapes the answer, so a URI sent with &amp; compares equal to the stored
            // original.
            if (mUrl != null && !mUrl.equals(tag(answer, "TrackURI"))) {
                monitor.onPlayItemChanged();
            }
            // An unknown duration reads as 0, which never counts as complete.
            if (duration > 0 && position >= duration) {
                monitor.onComplete();
            }
        }, "GetPositionInfo", "");
    }

    @Override
    public void getTransportState(Device device) {
        send(device, (monitor, answer) -> {
            // valueOf turns a missing state into "null", which matches no branch; other states,
            // such as NO_MEDIA_PRESENT, also report nothing.
            String state = String.valueOf(tag(answer, "CurrentTransportState"));
            if (state.equals("PLAYING")) {
                monitor.onPlay();
            } else if (state.equals("PAUSED_PLAYBACK")) {
                monitor.onPause();
            } else if (state.equals("STOPPED")) {
                monitor.onStop();
            } else if (state.equals("TRANSITIONING")) {
                monitor.onPreparing();
            }
        }, "GetTransportInfo", "");
    }

    /** Actions are name and arguments pairs; the last answer is reported, a failure is onError. */
    private void send(final Device device, final Report report, final String... actions) {
        mExecutor.execute(() -> {
            try {
                String answer = "";
                // actions holds name and argument pairs; a failure ends the loop.
                for (int i = 0; i < actions.length; i += 2) {
                    answer = soap(device, actions[i], actions[i + 1]);
                }
                // The monitor is read once so that a concurrent setPlayMonitor cannot swap it
                // between the null check and the call.
                PlayerMonitor monitor = mMonitor;
                if (monitor != null) {
                    report.to(monitor, answer);
                }
            } catch (IOException | RuntimeException e) {
                Log.w("MultiPointController", actions[0] + " failed", e);
                PlayerMonitor monitor = mMonitor;
                if (monitor != null) {
                    monitor.onError();
                }
            }
        });
    }

    private static String soap(Device device, String action, String arguments) throws IOException {
        // SetVolume and GetVolume go to RenderingControl and every other action to AVTransport,
        // matching the short names DLNADeviceManager stored.
        String service = action.endsWith("Volume") ? "RenderingControl" : "AVTransport";
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        HttpURLConnection connection = (HttpURLConnection) new URL(device.getControlURL(service)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\"" + type
                    + "\"><InstanceID>0</InstanceID>" + arguments + "</u:" + action + "></s:Body></s:Envelope>").getBytes("UTF-8"));
        }
        // Any status other than 200, including UPnP's 500 error answers, becomes an IOException
        // and so onError.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(action + ": HTTP " + connection.getResponseCode());
        }
        return DLNADeviceManager.read(connection.getInputStream());
    }

    private static String target(int seconds) {
        // 3725 seconds gives 1:02:05.
        return String.format("<Unit>REL_TIME</Unit><Target>%d:%02d:%02d</Target>", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** 0 for an unknown time such as NOT_IMPLEMENTED. */
    private static int seconds(String time) {
        // "0:01:15.500" splits into 0, 01, 15, 500 and gives 75; "NOT_IMPLEMENTED" or null has
        // fewer than 3 parts and gives 0.
        String[] parts = String.valueOf(time).split("[:.]");
        return parts.length < 3 ? 0 : Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }
}
