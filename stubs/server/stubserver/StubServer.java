/*
 * Stand-in for the two servers the app talks to, which can't be had here:
 *  - the image search API, http://driftpic-api.example:8087/driftpic?a=QUERY&b=START&s=0|1, and the
 *    images it links to, /media/NAME.png and /media/NAME.png:thumb;
 *  - the app's own server, http://server.example/app/actvads(.ja) and /app/notification (port 80).
 * It answers from the files in the folder named by the system property stubs.data (default
 * stubs/data), read again on every request: posts.json (the posts to search) and server.json (the
 * active ad and the notice). stubs/hosts points both names at this machine (-Djdk.net.hosts.file).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    public static final int API_PORT = 8087;
    public static final int APP_PORT = 80;
    private static final int PAGE_SIZE = 80;

    /** Starts both servers on 127.0.0.1; a port that is already served is left to its server. */
    public static void start() throws IOException {
        serve(API_PORT, "/driftpic", new SearchHandler(), "/media/", new MediaHandler());
        serve(APP_PORT, "/app/", new AppHandler(), null, null);
    }

    private static void serve(int port, String path1, HttpHandler h1, String path2, HttpHandler h2)
            throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext(path1, h1);
        if (path2 != null) {
            server.createContext(path2, h2);
        }
        server.start();
    }

    static File dataFile(String name) {
        return new File(System.getProperty("stubs.data", "stubs/data"), name);
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
    }

    static JSONArray posts() throws IOException, JSONException {
        return new JSONArray(read("posts.json"));
    }

    static String mediaUrl(String name) {
        return "http://driftpic-api.example:" + API_PORT + "/media/" + name + ".png";
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static void sendJson(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The search: posts whose text holds the query, safe ones only unless s=0, from offset b. */
    static class SearchHandler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            try {
                Map<String, String> params = query(ex);
                String q = params.containsKey("a") ? params.get("a").toLowerCase(Locale.ROOT) : "";
                boolean safe = !"0".equals(params.get("s"));
                int start = 0;
                try {
                    start = Math.max(0, Integer.parseInt(params.get("b")));
                } catch (NumberFormatException e) {
                    start = 0;
                }
                JSONArray all = posts();
                JSONArray found = new JSONArray();
                int matched = 0;
                for (int i = 0; i < all.length() && found.length() < PAGE_SIZE; i++) {
                    JSONObject post = all.getJSONObject(i);
                    if (!post.getString("text").toLowerCase(Locale.ROOT).contains(q)
                            || (safe && post.optBoolean("sensitive"))) {
                        continue;
                    }
                    if (matched++ < start) {
                        continue;
                    }
                    JSONObject out = new JSONObject();
                    out.put("text", post.get("text"));
                    out.put("user", post.get("user"));
                    out.put("created_at", post.get("created_at"));
                    out.put("expanded_url", post.get("expanded_url"));
                    out.put("media_url", mediaUrl(post.getString("media")));
                    out.put("sizes", post.get("sizes"));
                    found.put(out);
                }
                sendJson(ex, new JSONObject().put("d", found));
            } catch (Exception e) {
                send(ex, 500, "text/plain", new byte[0]);
            }
        }
    }

    /** A solid PNG in a colour of the post's own, 160x120, or 40x30 for :thumb; 404 when unknown. */
    static class MediaHandler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            String name = ex.getRequestURI().getPath().substring("/media/".length());
            boolean thumb = name.endsWith(":thumb");
            name = name.replace(":thumb", "").replace(".png", "");
            try {
                JSONArray all = posts();
                for (int i = 0; i < all.length(); i++) {
                    if (name.equals(all.getJSONObject(i).getString("media"))) {
                        BufferedImage image = new BufferedImage(thumb ? 40 : 160, thumb ? 30 : 120,
                                BufferedImage.TYPE_INT_RGB);
                        Graphics g = image.getGraphics();
                        g.setColor(new Color(name.hashCode() & 0xFFFFFF));
                        g.fillRect(0, 0, image.getWidth(), image.getHeight());
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", png);
                        send(ex, 200, "image/png", png.toByteArray());
                        return;
                    }
                }
                send(ex, 404, "text/plain", new byte[0]);
            } catch (Exception e) {
                send(ex, 500, "text/plain", new byte[0]);
            }
        }
    }

    /** The app's server: the active ad ("a") and the notice by language, from server.json. */
    static class AppHandler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            try {
                JSONObject data = new JSONObject(read("server.json"));
                if ("/app/actvads".equals(path) || "/app/actvads.ja".equals(path)) {
                    sendJson(ex, data.getJSONObject("actvads"));
                } else if ("/app/notification".equals(path)) {
                    sendJson(ex, data.getJSONObject("notification"));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            } catch (Exception e) {
                send(ex, 500, "text/plain", new byte[0]);
            }
        }
    }
}
