/*
 * Stand-in for the backend that turns a YouTube link into audio tracks, which the app reaches at
 * server_url and player_url and which can't be had here. It serves, on 127.0.0.1:8531:
 *   POST /list        {"url": ..., "userPhoneId": ...} -> {"list": [video ids found in the url]},
 *                     or 400 when the url is not an http(s) link
 *   GET  /audio/ID    a WAV of silence whose length depends on ID
 *   GET  /policy      what the app sends
 * Run it with: java stubs/Backend.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a loopback HTTP server whose handlers build every answer from the request alone, with no
 * lookup of real audio. The /list handler pulls the url field out of the raw body by regex rather
 * than a JSON parser, decodes its escapes, rejects non-POST or non-http(s) input, and returns the
 * ids that videoIds finds as a JSON list. The /audio/ handler takes the rest of the path as the id
 * for silence. send sets the content type and exact length, then writes and closes the body.
 */
public class Backend {

    public static final int PORT = 8531;
    private static final Pattern URL_VALUE = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
    private static final Pattern VIDEO_IDS = Pattern.compile("(?:watch\\?v=|youtu\\.be/|/shorts/)([\\w-]+)|video_ids=([\\w,-]+)");
    private static final int SAMPLE_RATE = 8000;
    private static final String POLICY = "The app sends this server the link that you share to it and your device's"
            + " Android ID, and gets back the link's audio tracks. Nothing else is sent.\n";

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("Backend stand-in on http://127.0.0.1:" + PORT);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/list", Backend::list);
        server.createContext("/audio/", exchange -> send(exchange, 200, "audio/wav",
                silence(exchange.getRequestURI().getPath().substring("/audio/".length()))));
        server.createContext("/policy", exchange -> send(exchange, 200, "text/plain; charset=utf-8",
                POLICY.getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    private static void list(HttpExchange exchange) throws IOException {
        Matcher url = URL_VALUE.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String link = url.find() ? unescape(url.group(1)) : "";
        if (!"POST".equals(exchange.getRequestMethod()) || !link.matches("https?://.*")) {
            send(exchange, 400, "text/plain", "A POST with a link as url is wanted\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder json = new StringBuilder("{\"list\":[");
        List<String> ids = videoIds(link);
        for (int i = 0; i < ids.size(); i++) {
            json.append(i == 0 ? "\"" : ",\"").append(ids.get(i)).append('"');
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The video ids in a link, in order: watch?v=ID, youtu.be/ID, /shorts/ID and video_ids=ID1,ID2. */
    static List<String> videoIds(String link) {
        List<String> ids = new ArrayList<>();
        Matcher m = VIDEO_IDS.matcher(link);
        while (m.find()) {
            if (m.group(1) != null) ids.add(m.group(1));
            else for (String id : m.group(2).split(",")) if (!id.isEmpty()) ids.add(id);
        }
        return ids;
    }

    private static String unescape(String jsonString) {
        Matcher m = ESCAPE.matcher(jsonString);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e;
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    /** A mono 8-bit WAV of silence, 3 to 30 seconds long depending on the id. */
    static byte[] silence(String id) {
        int samples = SAMPLE_RATE * (3 + Math.floorMod(id.hashCode(), 28));
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + samples);
        wav.writeBytes(header.array());
        byte[] data = new byte[samples];
        Arrays.fill(data, (byte) 128);
        wav.writeBytes(data);
        return wav.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
