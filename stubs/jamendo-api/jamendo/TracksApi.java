// Stand-in for the Jamendo tracks API, which this machine can't reach. It serves GET /v3.0/tracks/
// from catalogue.tsv beside this folder, filtered by the query's client_id, search, name and limit,
// and an image (/image/ID.png) and an audio file (/audio/ID.mp3, WAV data) made from each entry.
package jamendo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class TracksApi {
    private static final int AUDIO_RATE = 8000;

    private final List<String[]> catalogue = new ArrayList<>();
    private final HttpServer server;
    /** Each request's path and query, in the order received. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /** Serves stubs/jamendo-api/catalogue.tsv on 127.0.0.1 at a free port. */
    public TracksApi() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/jamendo-api/catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) catalogue.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String tracksUrl() {
        return base() + "/v3.0/tracks/";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        try {
            byte[] body = null;
            String type = "application/json";
            if (path.equals("/v3.0/tracks/")) {
                body = tracks(parameters(query)).toString().getBytes(StandardCharsets.UTF_8);
            }
            for (String[] track : catalogue) {
                if (path.equals("/image/" + track[0] + ".png")) {
                    body = image(track);
                    type = "image/png";
                } else if (path.equals("/audio/" + track[0] + ".mp3")) {
                    body = audio(track);
                    type = "audio/wav";
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    private JSONObject tracks(Map<String, String> parameters) throws JSONException {
        JSONArray results = new JSONArray();
        String clientId = parameters.get("client_id");
        boolean authorized = clientId != null && !clientId.isEmpty();
        if (authorized) {
            int limit = parameters.containsKey("limit") ? Integer.parseInt(parameters.get("limit")) : 10;
            for (String[] track : catalogue) {
                if (results.length() < limit && matches(track, parameters.get("search"), parameters.get("name"))) {
                    String id = track[0];
                    // Each result carries only these six fields, where real Jamendo results also
                    // carry album, artist id, licence and other fields.
                    results.put(new JSONObject()
                            .put("id", id)
                            .put("name", track[1])
                            .put("duration", Integer.parseInt(track[2]))
                            .put("artist_name", track[3])
                            .put("image", base() + "/image/" + id + ".png")
                            .put("audiodownload", base() + "/audio/" + id + ".mp3"));
                }
            }
        }
        // The headers hold only status, error_message and results_count, where the real API also
        // sends a code and warnings.
        JSONObject headers = new JSONObject()
                .put("status", authorized ? "success" : "failed")
                .put("error_message", authorized ? "" : "client_id is missing")
                .put("results_count", results.length());
        return new JSONObject().put("headers", headers).put("results", results);
    }

    /** search: every word in the track or artist name, in any case; name: the exact track name. */
    private static boolean matches(String[] track, String search, String name) {
        if (name != null && !track[1].equals(name)) return false;
        if (search != null) {
            String names = (track[1] + " " + track[3]).toLowerCase(Locale.ROOT);
            for (String word : search.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!names.contains(word)) return false;
            }
        }
        return true;
    }

    /** A square in a colour taken from the track and artist names. */
    private static byte[] image(String[] track) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color((track[1] + track[3]).hashCode() & 0xffffff).getRGB();
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A WAV tone as long as the track, its pitch taken from the track id. */
    private static byte[] audio(String[] track) {
        int samples = Integer.parseInt(track[2]) * AUDIO_RATE;
        int period = AUDIO_RATE / (200 + Integer.parseInt(track[0]) % 400);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(AUDIO_RATE).putInt(AUDIO_RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) wav.put((byte) (i % period < period / 2 ? 0xa0 : 0x60));
        return wav.array();
    }
}
