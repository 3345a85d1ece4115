// Stand-in for the cloud-drive server that the app talks to: a small HTTP server on loopback storing real files and records.
package cloudserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import updateserver.UpdateServer;

/**
 * Start: java -cp CLASSES cloudserver.CloudServer PORT [DATA_DIR] [SEED_FILE]; in tests,
 * CloudServer.start(0, dataDir, seedFile) binds a free loopback port (getPort, getBaseUrl, stop).
 * Optional further arguments VERSION CODE PACKAGE_FILE [DESCRIPTION] give the release that the app's update check
 * and the update SDK find here (serveUpdates in tests).
 */
public final class CloudServer {
    static final String SESS = "X-LENOVO-SESS-ID";

    final Store store;
    final Accounts accounts;
    final FileOps files;
    final Social social;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "cloudserver");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    /** The update server stand-in whose release this server offers, or null. */
    private UpdateServer updates;
    /** Codes sent by SMS or e-mail, by recipient, newest last; what a phone or mailbox would receive. */
    final Map<String, List<String>> outbox = new LinkedHashMap<>();

    interface Handler {
        Object handle(Req r, String rest) throws Exception;
    }

    /** A failed call: the HTTP status, and the code and message the client shows. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A reply that is not a plain JSON object: other status, headers, text or file bytes. */
    static final class Res {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        File file;
        long off, len;
        final List<String[]> headers = new ArrayList<>();

        Res header(String k, String v) {
            headers.add(new String[]{k, v});
            return this;
        }

        static Res text(int status, String type, String body) {
            Res r = new Res();
            r.status = status;
            r.type = type;
            r.body = body.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res json(int status, Object o) {
            return text(status, "application/json; charset=utf-8", Json.write(o));
        }
    }

    static final class Req {
        String method, path, host, query;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();
        final Map<String, String> cookies = new LinkedHashMap<>();
        byte[] body = new byte[0];
        Map<String, Object> user;
        Map<String, Object> session;

        String p(String k) {
            List<String> l = params.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        String p(String k, String def) {
            String v = p(k);
            return v == null ? def : v;
        }

        /** A required parameter; a missing one is a bad request. */
        String need(String k) {
            String v = p(k);
            if (v == null || v.isEmpty()) throw new Fail(400, "invalid_argument", "missing parameter " + k);
            return v;
        }

        long n(String k, long def) {
            String v = p(k);
            if (v == null || v.isEmpty() || v.equals("null")) return def;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "invalid_argument", "bad number for " + k);
            }
        }

        boolean flag(String k) {
            String v = p(k, "");
            return v.equals("true") || v.equals("1");
        }

        /** All values of k or k[], each also split at commas. */
        List<String> all(String k) {
            List<String> out = new ArrayList<>();
            for (String key : new String[]{k, k + "[]"})
                if (params.get(key) != null)
                    for (String v : params.get(key))
                        for (String x : v.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
            return out;
        }

        String uid() {
            return String.valueOf(user.get("id"));
        }

        String base() {
            return "http://" + host;
        }
    }

    private CloudServer(int port, File dataDir, File seedFile) throws IOException {
        store = new Store(dataDir, seedFile);
        accounts = new Accounts(this);
        files = new FileOps(this);
        social = new Social(this);
        accounts.routes(routes);
        files.routes(routes);
        social.routes(routes);
        new Pages(this).routes(routes);
        for (String p : new String[]{"/client/android/update", "/update", "/sus"}) routes.put(p, this::update);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "cloudserver-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static CloudServer start(int port, File dataDir, File seedFile) throws IOException {
        return new CloudServer(port, dataDir, seedFile);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The last code sent to a mobile number or e-mail address, or null. */
    public synchronized String lastSent(String to) {
        List<String> l = outbox.get(to);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }

    synchronized void send(String to, String code) {
        outbox.computeIfAbsent(to, k -> new ArrayList<>()).add(code);
        System.out.println("[cloudserver] code for " + to + ": " + code);
    }

    /** Offers the release of the update server stand-in: its answers, on this server's address. */
    public void serveUpdates(UpdateServer u) {
        updates = u;
    }

    /** The app's update check (SERVER/client/android/update, the update server's /update/config) and the update SDK's calls. */
    private Object update(Req r, String rest) throws IOException {
        if (updates == null) throw new Fail(404, "not_found", "no release to offer");
        UpdateServer.Answer a = updates.answer(r.base(), r.path.equals("/client/android/update") ? "/update/config" : r.path,
                r.query, r.headers.get("range"));
        Res res = new Res();
        res.status = a.status;
        res.type = a.type;
        res.body = a.body == null ? res.body : a.body;
        for (Map.Entry<String, String> h : a.headers.entrySet()) res.header(h.getKey(), h.getValue());
        return res;
    }

    public void stop() throws IOException {
        socket.close();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "cloudserver-data");
        File seed = new File(args.length > 2 ? args[2] : "stubs/cloudserver/seed.json");
        CloudServer s = start(port, data, seed);
        if (args.length > 5) s.serveUpdates(UpdateServer.start(0, args[3], Integer.parseInt(args[4]), args.length > 6 ? args[6] : "",
                java.nio.file.Files.readAllBytes(new File(args[5]).toPath())));
        System.out.println("cloud server stand-in on " + s.getBaseUrl() + ", data in " + data.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                pool.execute(() -> serve(c));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString("UTF-8");
    }

    private static byte[] readN(InputStream in, long n) throws IOException {
        byte[] b = new byte[(int) n];
        int off = 0;
        while (off < n) {
            int k = in.read(b, off, (int) n - off);
            if (k < 0) break;
            off += k;
        }
        return off == n ? b : Arrays.copyOf(b, off);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void parseForm(String q, Map<String, List<String>> into) {
        if (q == null) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = decode(e < 0 ? kv : kv.substring(0, e));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(e < 0 ? "" : decode(kv.substring(e + 1)));
        }
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String first = line(in);
            if (first == null || first.isEmpty()) return;
            String[] parts = first.split(" ");
            Req r = new Req();
            r.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
                int k = h.indexOf(':');
                if (k > 0) r.headers.put(h.substring(0, k).trim().toLowerCase(), h.substring(k + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
                s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            if (r.headers.containsKey("content-length")) {
                r.body = readN(in, Long.parseLong(r.headers.get("content-length")));
            } else if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                for (long n; (n = Long.parseLong(line(in).split(";")[0].trim(), 16)) > 0; line(in)) b.write(readN(in, n));
                line(in);
                r.body = b.toByteArray();
            }
            r.host = r.headers.getOrDefault("host", "127.0.0.1:" + getPort());
            int q = target.indexOf('?');
            r.path = decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"));
            if (q >= 0) parseForm(r.query = target.substring(q + 1), r.params);
            String ct = r.headers.getOrDefault("content-type", "");
            if (ct.contains("x-www-form-urlencoded")) parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
            for (String part : r.headers.getOrDefault("cookie", "").split("[;&]")) {
                int e = part.indexOf('=');
                if (e > 0) r.cookies.put(part.substring(0, e).trim(), part.substring(e + 1).trim());
            }
            write(s.getOutputStream(), handle(r));
        } catch (Exception e) {
            if (!(e instanceof java.net.SocketException)) e.printStackTrace();
        }
    }

    private void write(OutputStream os, Res res) throws IOException {
        long len = res.file != null ? res.len : res.body.length;
        StringBuilder h = new StringBuilder("HTTP/1.1 " + res.status + " " + reason(res.status) + "\r\n");
        h.append("Content-Type: ").append(res.type).append("\r\n");
        h.append("Content-Length: ").append(len).append("\r\n");
        h.append("Connection: close\r\n");
        for (String[] kv : res.headers) h.append(kv[0]).append(": ").append(kv[1]).append("\r\n");
        h.append("\r\n");
        os.write(h.toString().getBytes(StandardCharsets.UTF_8));
        if (res.file == null) os.write(res.body);
        else try (RandomAccessFile f = new RandomAccessFile(res.file, "r")) {
            f.seek(res.off);
            byte[] buf = new byte[65536];
            for (long left = res.len; left > 0; ) {
                int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                os.write(buf, 0, n);
                left -= n;
            }
        }
        os.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 412: return "Precondition Failed";
            default: return code < 400 ? "OK" : "Error";
        }
    }

    /** Finds the route with the longest matching path prefix, checks the session and runs it. */
    Res handle(Req r) {
        String best = null;
        for (String p : routes.keySet())
            if ((r.path.equals(p) || r.path.startsWith(p.endsWith("/") ? p : p + "/")) && (best == null || p.length() > best.length()))
                best = p;
        try {
            if (best == null) throw new Fail(404, "not_found", "no such call: " + r.path);
            synchronized (store) {
                accounts.resolveSession(r);
                if (r.user == null && !accounts.isPublic(best))
                    throw new Fail(401, "Invalid session", "session missing or expired");
                Object out = routes.get(best).handle(r, r.path.substring(best.length()));
                if (!"GET".equals(r.method) || best.startsWith("/dl") || best.equals("/file/uploadover")) store.save();
                return out instanceof Res ? (Res) out : Res.json(200, out);
            }
        } catch (Fail f) {
            return Res.json(f.status, Json.obj("code", f.code, "message", f.getMessage(), "state", f.status));
        } catch (Exception e) {
            e.printStackTrace();
            return Res.json(500, Json.obj("code", "server_error", "message", String.valueOf(e)));
        }
    }
}
