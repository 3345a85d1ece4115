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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /update/config: {"update_path": the version file's URL} (the app's update URL setting points here);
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

    /** The URL for the app's update setting. */
    public String getUpdateUrl() {
        return getBaseUrl() + "/update/config";
    }

    /** The query strings of the reports received so far. */
    public List<String> reports() {
        return new ArrayList<String>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String range = x.getRequestHeaders().getFirst("Range");
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (path.equals("/update/config")) {
                send(x, 200, "application/json", "{\"update_path\":\"" + getBaseUrl() + "/update/package.xml\"}");
            } else if (path.startsWith("/update/") && path.endsWith(".xml") && range == null) {
                send(x, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><version>" + esc(version)
                        + "</version><package>" + getBaseUrl() + "/update/package.apk</package><force_update>false</force_update><description>"
                        + esc(description) + "</description></root>");
            } else if (path.startsWith("/update/")) {
                servePackage(x, range);
            } else if (path.equals("/sus/version")) {
                String name = q.containsKey("pkg") ? q.get("pkg") : "package";
                send(x, 200, "application/json", "{\"version\":\"" + version + "\",\"code\":" + code + ",\"url\":\"" + getBaseUrl()
                        + "/update/" + name + ".apk\",\"size\":" + pkg.length + ",\"report\":\"" + getBaseUrl() + "/sus/report?pkg="
                        + name + "&vc=" + q.get("vc") + "&id=" + q.get("id") + "\"}");
            } else if (path.equals("/sus/report")) {
                reports.add(x.getRequestURI().getRawQuery());
                send(x, 200, "text/plain", "OK");
            } else {
                send(x, 404, "text/plain", "not found");
            }
        } finally {
            x.close();
        }
    }

    private void servePackage(HttpExchange x, String range) throws IOException {
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-'));
            from = start.isEmpty() ? 0 : Integer.parseInt(start);
            if (from >= pkg.length) {
                x.getResponseHeaders().set("Content-Range", "bytes */" + pkg.length);
                x.sendResponseHeaders(416, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (pkg.length - 1) + "/" + pkg.length);
        }
        x.sendResponseHeaders(range != null ? 206 : 200, pkg.length - from);
        try (OutputStream out = x.getResponseBody()) {
            out.write(pkg, from, pkg.length - from);
        }
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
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
        System.out.println("update server at " + s.getBaseUrl() + ", update URL " + s.getUpdateUrl());
    }
}
