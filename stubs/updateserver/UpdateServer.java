// Stand-in for the update server that the app's update check and the update SDK ask: a loopback HTTP server that answers with the newest version and serves its package.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /update/config: {"update_path": the version file's URL} (the cloud server stand-in answers the app's
 * SERVER/client/android/update with it, passing the calls below on to answer());
 * GET /update/NAME.xml: the version file (root/version, package, force_update, description);
 * GET /update/ANY else, or a ranged GET of the version file (the app's download of the package URL
 * it derives from that file's name): the package, 206 for "Range: bytes=N-";
 * GET /sus/version?pkg=&vc=: the SDK's query, {"version","code","url","size","report"};
 * GET /sus/report?...: the SDK's download reports, kept in reports().
 */
public class UpdateServer {
    private final HttpServer server;
    private final String version, description;
    private final int code;
    private final byte[] pkg;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

    private UpdateServer(int port, String version, int code, String description, byte[] pkg) throws IOException {
        this.version = version;
        this.code = code;
        this.description = description;
        this.pkg = pkg;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the given port (0: a free one) with one package of the given version name and code. */
    public static UpdateServer start(int port, String version, int code, String description, byte[] pkg) throws IOException {
        return new UpdateServer(port, version, code, description, pkg);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The query strings of the reports received so far. */
    public List<String> reports() {
        return new ArrayList<String>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer: status, content type, headers and body (null: none). */
    public static final class Answer {
        public final int status;
        public final String type;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Answers a GET of path?rawQuery (range: its Range header or null) as this server does, with its
     * addresses on base: this server's own, or that of a server that passes the call on.
     */
    public Answer answer(String base, String path, String rawQuery, String range) throws IOException {
        Map<String, String> q = query(rawQuery);
        if (path.equals("/update/config")) {
            return text(200, "application/json", "{\"update_path\":\"" + base + "/update/package.xml\"}");
        } else if (path.startsWith("/update/") && path.endsWith(".xml") && range == null) {
            return text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><version>" + esc(version)
                    + "</version><package>" + base + "/update/package.apk</package><force_update>false</force_update><description>"
                    + esc(description) + "</description></root>");
        } else if (path.startsWith("/update/")) {
            return servePackage(range);
        } else if (path.equals("/sus/version")) {
            String name = q.containsKey("pkg") ? q.get("pkg") : "package";
            return text(200, "application/json", "{\"version\":\"" + version + "\",\"code\":" + code + ",\"url\":\"" + base
                    + "/update/" + name + ".apk\",\"size\":" + pkg.length + ",\"report\":\"" + base + "/sus/report?pkg="
                    + name + "&vc=" + q.get("vc") + "&id=" + q.get("id") + "\"}");
        } else if (path.equals("/sus/report")) {
            reports.add(rawQuery);
            return text(200, "text/plain", "OK");
        }
        return text(404, "text/plain", "not found");
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            Answer a = answer(getBaseUrl(), x.getRequestURI().getPath(), x.getRequestURI().getRawQuery(),
                    x.getRequestHeaders().getFirst("Range"));
            for (Map.Entry<String, String> h : a.headers.entrySet()) x.getResponseHeaders().set(h.getKey(), h.getValue());
            x.getResponseHeaders().set("Content-Type", a.type);
            x.sendResponseHeaders(a.status, a.body == null ? -1 : a.body.length);
            if (a.body != null) {
                try (OutputStream out = x.getResponseBody()) {
                    out.write(a.body);
                }
            }
        } finally {
            x.close();
        }
    }

    private Answer servePackage(String range) {
        int from = 0;
        Answer a;
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-'));
            from = start.isEmpty() ? 0 : Integer.parseInt(start);
            if (from >= pkg.length) {
                a = new Answer(416, "application/vnd.android.package-archive", null);
                a.headers.put("Content-Range", "bytes */" + pkg.length);
                return a;
            }
            a = new Answer(206, "application/vnd.android.package-archive", Arrays.copyOfRange(pkg, from, pkg.length));
            a.headers.put("Content-Range", "bytes " + from + "-" + (pkg.length - 1) + "/" + pkg.length);
            return a;
        }
        return new Answer(range != null ? 206 : 200, "application/vnd.android.package-archive", pkg);
    }

    private static Answer text(int status, String type, String body) {
        return new Answer(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** java updateserver.UpdateServer PORT VERSION CODE PACKAGE_FILE [DESCRIPTION] */
    public static void main(String[] args) throws Exception {
        UpdateServer s = start(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                args.length > 4 ? args[4] : "", Files.readAllBytes(Paths.get(args[3])));
        System.out.println("update server at " + s.getBaseUrl());
    }
}
