package settopbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Dialog TV set-top box, a device that can't be had here. It answers DIAL search
 * (SSDP on port 1900, its device description and the clight application on port 38520) and serves
 * private audio: the ADTS frames of an AAC file as the app's packet stream, live, each at its media
 * time; its PTS, the media time that its screen shows: the time since the stream began less the
 * delay that the app asks for, not below 0; and that delay.
 *
 * <pre>
 * java -cp target/test-classes settopbox.SetTopBox [--address A] [--name N] [--audio F.aac]
 *      [--streamer-port P] [--uri U]
 * </pre>
 */
public class SetTopBox {
    public static final int SSDP_PORT = 1900;
    public static final int DIAL_PORT = 38520;
    private static final String DIAL_SERVICE = "urn:dial-multiscreen-org:service:dial:1";
    private static final String PLAYBACK_PATH = "/apps/clight/run/playback/0/content/audio";
    private static final int PACKET_AUDIO = 1;
    private static final int PACKET_END_OF_MEDIA = 2;

    private final InetAddress httpAddress;
    private final String friendlyName;
    private final List<byte[]> frames;
    private final String uri;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final Set<String> ended = ConcurrentHashMap.newKeySet();
    private volatile long streamStart = -1;
    private volatile int delay;

    private final MulticastSocket ssdp;
    private final HttpServer dial;
    private final HttpServer streamer;

    /**
     * @param audio the AAC file to stream, or null to answer 503
     */
    public SetTopBox(String address, String friendlyName, String audio, int streamerPort, String uri) throws IOException {
        InetAddress ssdpAddress = InetAddress.getByName(address);
        this.httpAddress = ssdpAddress.isMulticastAddress() ? InetAddress.getLocalHost() : ssdpAddress;
        this.friendlyName = friendlyName;
        this.frames = audio == null ? null : adtsFrames(Files.readAllBytes(Paths.get(audio)));
        this.uri = uri;

        ssdp = new MulticastSocket(new InetSocketAddress(ssdpAddress.isMulticastAddress() ? null : ssdpAddress, SSDP_PORT));
        if (ssdpAddress.isMulticastAddress()) {
            ssdp.joinGroup(ssdpAddress);
        }
        dial = HttpServer.create(new InetSocketAddress(httpAddress, DIAL_PORT), 0);
        dial.createContext("/dd.xml", this::description);
        dial.createContext("/apps/clight", this::clight);
        streamer = HttpServer.create(new InetSocketAddress(httpAddress, streamerPort), 0);
        streamer.createContext(uri, this::stream);
        // the stream goes on while its PTS is asked for
        streamer.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        String address = "239.255.255.250";
        String name = "Dialog TV";
        String audio = null;
        int streamerPort = 18050;
        String uri = "/pa";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address": address = args[i + 1]; break;
                case "--name": name = args[i + 1]; break;
                case "--audio": audio = args[i + 1]; break;
                case "--streamer-port": streamerPort = Integer.parseInt(args[i + 1]); break;
                case "--uri": uri = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        SetTopBox box = new SetTopBox(address, name, audio, streamerPort, uri);
        box.start();
        System.out.println("set-top box \"" + name + "\" on " + address + ", HTTP on " + box.httpAddress.getHostAddress());
    }

    public void start() {
        dial.start();
        streamer.start();
        Thread answers = new Thread(this::answerSearches, "ssdp");
        answers.setDaemon(true);
        answers.start();
    }

    public void stop() {
        ssdp.close();
        dial.stop(0);
        streamer.stop(0);
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
                if (!text.startsWith("M-SEARCH") || !text.contains("ST: " + DIAL_SERVICE)) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://" + httpAddress.getHostAddress() + ":" + DIAL_PORT + "/dd.xml\r\n"
                        + "ST: " + DIAL_SERVICE + "\r\n"
                        + "USN: " + udn + "::" + DIAL_SERVICE + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void description(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "  <specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "  <device>\n"
                + "    <deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>\n"
                + "    <friendlyName>" + friendlyName + "</friendlyName>\n"
                + "    <manufacturer>Set-top box stand-in</manufacturer>\n"
                + "    <modelName>STB stand-in</modelName>\n"
                + "    <UDN>" + udn + "</UDN>\n"
                + "  </device>\n"
                + "</root>\n";
        exchange.getResponseHeaders().add("Application-URL", "http://" + httpAddress.getHostAddress() + ":" + DIAL_PORT + "/apps/");
        exchange.getResponseHeaders().add("Content-Type", "text/xml");
        send(exchange, 200, xml);
    }

    /** GET /apps/clight: the application runs; POST and DELETE on the playback path: its delay. */
    private void clight(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/apps/clight") && method.equals("GET")) {
            // This stub answers 200 with an empty body, whereas a DIAL server answers a GET on an
            // application's URL with an XML document that gives the application's name and state.
            send(exchange, 200, "");
        } else if (path.equals(PLAYBACK_PATH) && method.equals("POST") && query.containsKey("delay")) {
            delay = Integer.parseInt(query.get("delay"));
            send(exchange, 200, "");
        } else if (path.equals(PLAYBACK_PATH) && method.equals("DELETE")) {
            ended.add(String.valueOf(query.get("deviceId")));
            send(exchange, 200, "");
        } else {
            send(exchange, 404, "");
        }
    }

    private void stream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(uri + "/pts/video") || path.equals(uri + "/pts/audio")) {
            // the media time on the box's screen, held back by the app's delay; -1 before any stream
            long start = streamStart;
            send(exchange, 200, String.valueOf(start < 0 ? -1 : Math.max(0, System.currentTimeMillis() - start - delay)));
        } else if (path.equals(uri + "/pts/delay")) {
            send(exchange, 200, "{\"result\": " + delay + "}");
        } else if (!path.equals(uri)) {
            send(exchange, 404, "");
        } else if (frames == null) {
            send(exchange, 503, "");
        } else {
            String device = String.valueOf(query(exchange.getRequestURI().getRawQuery()).get("deviceId"));
            exchange.sendResponseHeaders(200, 0);
            ended.remove(device);
            streamStart = System.currentTimeMillis();
            try (OutputStream out = exchange.getResponseBody()) {
                long mediaTimeMs = 0;
                for (byte[] frame : frames) {
                    // a DELETE of this device's playback ends its stream
                    if (ended.contains(device)) {
                        break;
                    }
                    // a live stream: each frame goes out at its media time
                    sleep(streamStart + mediaTimeMs - System.currentTimeMillis());
                    out.write(packetHeader(PACKET_AUDIO, mediaTimeMs));
                    out.write(frame);
                    mediaTimeMs += 1024 * 1000 / sampleRate(frame);
                }
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PACKET_END_OF_MEDIA).array());
            }
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static byte[] packetHeader(int type, long mediaTimeMs) {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putLong(mediaTimeMs).array();
    }

    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

    private static int sampleRate(byte[] frame) {
        return SAMPLE_RATES[(frame[2] >> 2) & 0xF];
    }

    /** Splits an ADTS stream into its frames by the 13-bit frame length of each header. */
    static List<byte[]> adtsFrames(byte[] data) {
        List<byte[]> frames = new ArrayList<byte[]>();
        int at = 0;
        while (at + 7 <= data.length && (data[at] & 0xFF) == 0xFF && (data[at + 1] & 0xF0) == 0xF0) {
            int length = ((data[at + 3] & 0x3) << 11) | ((data[at + 4] & 0xFF) << 3) | ((data[at + 5] & 0xFF) >> 5);
            if (length < 7 || at + length > data.length) {
                break;
            }
            byte[] frame = new byte[length];
            System.arraycopy(data, at, frame, 0, length);
            frames.add(frame);
            at += length;
        }
        return frames;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new ConcurrentHashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            exchange.close();
        }
    }
}
