// Stand-in for DLNA renderers (TVs), a device: on 127.0.0.1, each keeps its state and prints each action.
// Start: java stubs/renderer/DlnaRenderer.java <udp port> <friendly name>...
package renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaRenderer {
    public final List<Renderer> renderers = new ArrayList<>();
    public final DatagramSocket ssdp;
    private final HttpServer mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public static class Renderer {
        public final String name;
        public volatile String uri = "";
        public volatile String transportState = "NO_MEDIA_PRESENT";
        public volatile int volume = 50;
        private int mDuration;
        private double mPosition;
        private long mSince;

        Renderer(String name) {
            this.name = name;
        }

        int position() {
            double position = mPosition + ("PLAYING".equals(transportState) ? (System.currentTimeMillis() - mSince) / 1000.0 : 0);
            return (int) (mDuration > 0 ? Math.min(position, mDuration) : position);
        }

        /** Answers every action with all its state; the controller reads what it asked for. */
        synchronized String act(String action, String request) throws IOException {
            System.out.println(name + " <- " + action + " " + request.replaceAll("(?s).*</InstanceID>|</u:.*", ""));
            if (action.equals("SetAVTransportURI")) {
                double seconds = 0;
                Matcher m = Pattern.compile("#EXTINF:([\\d.]+)").matcher(read(new URL(tag(request, "CurrentURI")).openStream()));
                while (m.find()) {
                    seconds += Double.parseDouble(m.group(1));
                }
                mDuration = (int) Math.round(seconds);
                uri = tag(request, "CurrentURI");
                action = "Stop";
            }
            if (action.equals("Seek")) {
                // Reads Target as an H:MM:SS time whatever the Unit argument says, while
                // AVTransport also defines other seek units.
                String[] time = tag(request, "Target").split(":");
                mPosition = Integer.parseInt(time[0]) * 3600 + Integer.parseInt(time[1]) * 60 + Double.parseDouble(time[2]);
                mSince = System.currentTimeMillis();
            } else if (action.matches("Play|Pause|Stop")) {
                mPosition = action.equals("Stop") ? 0 : position();
                mSince = System.currentTimeMillis();
                transportState = action.equals("Play") ? "PLAYING" : action.equals("Pause") ? "PAUSED_PLAYBACK" : "STOPPED";
            } else if (action.equals("SetVolume")) {
                volume = Integer.parseInt(tag(request, "DesiredVolume"));
            }
            String duration = time(mDuration);
            return "<CurrentVolume>" + volume + "</CurrentVolume><CurrentTransportState>" + transportState + "</CurrentTransportState>"
                    + "<MediaDuration>" + duration + "</MediaDuration><TrackDuration>" + duration + "</TrackDuration><TrackURI>"
                    + uri.replace("&", "&amp;").replace("<", "&lt;") + "</TrackURI><RelTime>" + time(position()) + "</RelTime>";
        }
    }

    public DlnaRenderer(int ssdpPort, String... names) throws IOException {
        for (String name : names) {
            renderers.add(new Renderer(name));
        }
        ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", ssdpPort));
        mHttp.createContext("/", this::handle);
        mHttp.start();
        new Thread(this::answerSearches).start();
    }

    public static void main(String[] args) throws IOException {
        new DlnaRenderer(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
    }

    public void close() {
        ssdp.close();
        mHttp.stop(0);
    }

    private void answerSearches() {
        String type = "urn:schemas-upnp-org:device:MediaRenderer:1";
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                ssdp.receive(packet);
                for (int i = 0; new String(packet.getData(), 0, packet.getLength(), "UTF-8").contains(type) && i < renderers.size(); i++) {
                    // The reply holds only ST and LOCATION, whereas UPnP search responses also
                    // carry headers such as USN, CACHE-CONTROL and EXT.
                    byte[] answer = ("HTTP/1.1 200 OK\r\nST: " + type + "\r\nLOCATION: http://127.0.0.1:"
                            + mHttp.getAddress().getPort() + "/" + i + "/\r\n\r\n").getBytes("UTF-8");
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Renderer renderer = renderers.get(Integer.parseInt(path[1]));
        String body = "<root><device><friendlyName>" + renderer.name + "</friendlyName><UDN>uuid:renderer-" + path[1] + "</UDN>"
                + service("AVTransport") + service("RenderingControl") + "</device></root>";
        int status = 200;
        if (path.length > 2) {
            String action = exchange.getRequestHeaders().getFirst("SOAPACTION").replaceAll(".*#|\"", "");
            try {
                body = "<u:" + action + "Response>" + renderer.act(action, read(exchange.getRequestBody())) + "</u:" + action + "Response>";
            } catch (IOException | RuntimeException e) {
                System.out.println(e);
                status = 500;
                // This fault has no UPnPError detail with an errorCode, which UPnP control faults
                // include.
                body = "<s:Fault><faultstring>UPnPError</faultstring></s:Fault>";
            }
            body = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String service(String name) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + name + ":1</serviceType><controlURL>" + name + "</controlURL></service>";
    }

    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</").matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&amp;", "&") : "";
    }

    private static String time(int seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
