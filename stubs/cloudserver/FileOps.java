// Stand-in cloud server: the file tree of each space (metadata, versions, delete and restore), uploads in blocks and streams, downloads with ranges, search.
package cloudserver;

import cloudserver.CloudServer.Fail;
import cloudserver.CloudServer.Handler;
import cloudserver.CloudServer.Req;
import cloudserver.CloudServer.Res;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static cloudserver.Json.obj;

@SuppressWarnings("unchecked")
final class FileOps {
    static final int FULL = 65535;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final CloudServer sv;
    private final Store st;

    FileOps(CloudServer sv) {
        this.sv = sv;
        this.st = sv.store;
    }

    // ---- tree helpers ----

    static String norm(String p) {
        String s = ("/" + (p == null ? "" : p)).replaceAll("/+", "/");
        return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    static String name(String p) {
        return p.substring(p.lastIndexOf('/') + 1);
    }

    static String join(String dir, String name) {
        return norm(dir + "/" + name);
    }

    static String iso(Object ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(Store.num(ms)));
    }

    static String human(long b) {
        if (b < 1024) return b + " bytes";
        if (b < 1048576) return String.format(Locale.US, "%.1f KB", b / 1024.0);
        if (b < 1073741824) return String.format(Locale.US, "%.1f MB", b / 1048576.0);
        return String.format(Locale.US, "%.1f GB", b / 1073741824.0);
    }

    String space(Map<String, Object> u, String pathType) {
        return "self".equals(pathType) ? "self:" + u.get("id") : "ent:" + u.get("account_id");
    }

    Map<String, Object> at(String space, String path, boolean deletedToo) {
        String p = norm(path);
        for (Map<String, Object> n : st.list("node", n -> space.equals(n.get("space")) && p.equals(n.get("path"))))
            if (deletedToo || !Boolean.TRUE.equals(n.get("is_deleted"))) return n;
        if (p.equals("/")) {
            return st.add("node", obj("space", space, "path", "/", "path_type", space.substring(0, space.indexOf(':')),
                    "is_dir", true, "ctime", System.currentTimeMillis(), "mtime", System.currentTimeMillis(), "cursor", st.nextId()));
        }
        return null;
    }

    List<Map<String, Object>> kids(Map<String, Object> dir, boolean deletedToo) {
        String p = (String) dir.get("path");
        return st.list("node", n -> dir.get("space").equals(n.get("space")) && !n.get("path").equals("/")
                && parent((String) n.get("path")).equals(p) && (deletedToo || !Boolean.TRUE.equals(n.get("is_deleted"))));
    }

    /** The node and every node below it. */
    List<Map<String, Object>> tree(Map<String, Object> n) {
        String p = (String) n.get("path");
        return st.list("node", x -> n.get("space").equals(x.get("space"))
                && (x == n || (p.equals("/") ? !x.get("path").equals("/") : ((String) x.get("path")).startsWith(p + "/"))));
    }

    /** Grants that reach this node (on it or on a folder above it) for the user or a team of the user. */
    Map<String, Object> grant(Map<String, Object> u, Map<String, Object> n) {
        for (Map<String, Object> g : st.list("grant", null)) {
            Map<String, Object> on = st.get("node", Store.num(g.get("neid")));
            if (on == null || !on.get("space").equals(n.get("space"))) continue;
            String gp = (String) on.get("path"), np = (String) n.get("path");
            if (!(np.equals(gp) || np.startsWith(gp.equals("/") ? "/" : gp + "/"))) continue;
            if (sv.social.isAgent(u, g)) return g;
        }
        return null;
    }

    /**
     * The rights bits the user has on a node (1 preview, 2 upload, 4 download, 8/16 link and share, 32 create,
     * 64 delete, 128 rename): all in the own space; in the company space all for admins and for the creator of
     * the top folder, browse-and-create on the space root, else what grants give.
     */
    int access(Map<String, Object> u, Map<String, Object> n) {
        String s = (String) n.get("space"), p = (String) n.get("path");
        if (s.equals("self:" + u.get("id"))) return FULL;
        if (s.equals("ent:" + u.get("account_id"))) {
            if ("admin".equals(u.get("role"))) return FULL;
            if (p.equals("/")) return 1 | 2 | 4 | 32;
            Map<String, Object> top = at(s, "/" + p.substring(1).split("/")[0], true);
            if (top != null && String.valueOf(u.get("id")).equals(String.valueOf(top.get("creator")))) return FULL;
        }
        Map<String, Object> g = grant(u, n);
        return g == null ? 0 : (int) Store.num(g.get("allowed_mask"));
    }

    /** Fails unless the user holds the right bit on the node. */
    Map<String, Object> need(Req r, Map<String, Object> n, int bit) {
        if ((access(r.user, n) & bit) == 0) throw new Fail(403, "no_permission", "you have no right to do that here");
        return n;
    }

    Map<String, Object> byNeid(Req r, long neid) {
        Map<String, Object> n = st.get("node", neid);
        if (n == null || access(r.user, n) == 0) throw new Fail(404, "file_not_found", "the file or folder does not exist");
        return n;
    }

    /** The node a call names: by neid when one is given, else by path in the space of path_type. */
    Map<String, Object> target(Req r, String path, boolean deletedToo) {
        long neid = r.n("neid", 0);
        if (neid > 0) return byNeid(r, neid);
        Map<String, Object> n = at(space(r.user, r.p("path_type", "ent")), path, deletedToo);
        if (n == null) throw new Fail(404, "file_not_found", "the file or folder does not exist");
        return n;
    }

    Map<String, Object> cur(Map<String, Object> n) {
        List<Object> v = (List<Object>) n.get("versions");
        return v == null || v.isEmpty() ? obj() : (Map<String, Object>) v.get(v.size() - 1);
    }

    long used(Map<String, Object> u) {
        long sum = 0;
        for (Map<String, Object> n : st.list("node", n -> ("self:" + u.get("id")).equals(n.get("space")) && !Boolean.TRUE.equals(n.get("is_deleted"))))
            sum += Store.num(n.get("bytes"));
        return sum;
    }

    String userName(Object uid) {
        Map<String, Object> u = st.get("user", Store.num(uid));
        return u == null ? "" : String.valueOf(u.get("user_name"));
    }

    /** The metadata record the client reads for a file or folder. */
    Map<String, Object> meta(Map<String, Object> n, Map<String, Object> u) {
        Map<String, Object> v = cur(n);
        long neid = Store.num(n.get("id"));
        Map<String, Object> bm = st.list("bookmark", b -> Store.num(b.get("neid")) == neid && String.valueOf(u.get("id")).equals(String.valueOf(b.get("uid"))))
                .stream().findFirst().orElse(null);
        Map<String, Object> link = st.list("delivery", d -> Store.num(d.get("neid")) == neid).stream().findFirst().orElse(null);
        boolean dir = Boolean.TRUE.equals(n.get("is_dir"));
        long bytes = Store.num(n.get("bytes"));
        List<Object> versions = (List<Object>) n.get("versions");
        return obj("neid", neid, "path", n.get("path"), "path_type", n.get("path_type"), "prefix_neid", "", "from", "",
                "rev", v.getOrDefault("rev", ""), "rev_index", v.getOrDefault("rev_index", 0), "version", "v" + v.getOrDefault("rev_index", 0),
                "hash", n.getOrDefault("hash", ""), "bytes", bytes, "size", human(bytes), "is_dir", dir,
                "is_deleted", Boolean.TRUE.equals(n.get("is_deleted")), "modified", iso(n.get("mtime")), "ctime", iso(n.get("ctime")),
                "utime", iso(n.get("mtime")), "creator", userName(n.get("creator")), "updator", userName(n.get("updator")),
                "mime_type", dir ? "" : java.net.URLConnection.guessContentTypeFromName(name((String) n.get("path"))),
                "access_mode", access(u, n), "authable", access(u, n) == FULL,
                "is_shared", !st.list("grant", g -> Store.num(g.get("neid")) == neid).isEmpty(),
                "is_team", dir && "ent".equals(n.get("path_type")) && parent((String) n.get("path")).equals("/") && !n.get("path").equals("/"),
                "lock_uid", Store.num(n.get("lock_uid")), "delivery_code", link == null ? "" : link.get("code"),
                "has_delivery", link != null, "bookmark_id", bm == null ? 0 : bm.get("id"),
                "comment_num", st.list("comment", c -> Store.num(c.get("neid")) == neid).size(), "isvirus", false,
                "has_more_version", versions != null && versions.size() > 1, "region_id", Store.num(n.get("dc_id")),
                "folder_dc_type", 0, "access_restriction", 0, "share_to_personal", true, "cursor", String.valueOf(n.get("cursor")),
                "root", "databox");
    }

    /** Sets the current content of a file node as a new version. */
    void newVersion(Map<String, Object> n, String hash, long bytes, String uid, String op) {
        List<Object> vs = (List<Object>) n.computeIfAbsent("versions", k -> new ArrayList<>());
        long now = System.currentTimeMillis();
        vs.add(obj("rev", Long.toHexString(st.nextId() * 7919L), "rev_index", vs.size() + 1, "hash", hash, "bytes", bytes,
                "mtime", now, "user", uid, "op", op, "milestone", 0, "milestone_desc", ""));
        n.put("hash", hash);
        n.put("bytes", bytes);
        touch(n, uid);
    }

    void touch(Map<String, Object> n, String uid) {
        n.put("mtime", System.currentTimeMillis());
        n.put("updator", uid);
        n.put("cursor", st.nextId());
    }

    Map<String, Object> mkNode(String space, String path, boolean dir, String uid) {
        long now = System.currentTimeMillis();
        return st.add("node", obj("space", space, "path", path, "path_type", space.substring(0, space.indexOf(':')), "is_dir", dir,
                "ctime", now, "mtime", now, "creator", uid, "updator", uid, "cursor", st.nextId()));
    }

    /** A free name in the folder: "a.txt", then "a(1).txt", "a(2).txt", ... */
    String freeName(String space, String dir, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        String n = name;
        for (int i = 1; at(space, join(dir, n), false) != null; i++) n = base + "(" + i + ")" + ext;
        return n;
    }

    Map<String, Object> listing(Req r, Map<String, Object> n, List<Map<String, Object>> items) {
        String sort = r.p("orderby", r.p("sort", "name"));
        Comparator<Map<String, Object>> c = sort.contains("time") || sort.contains("modified") ? Comparator.comparing(x -> Store.num(x.get("mtime")))
                : sort.contains("size") ? Comparator.comparing(x -> Store.num(x.get("bytes")))
                : Comparator.comparing(x -> name((String) x.get("path")).toLowerCase());
        if ("desc".equalsIgnoreCase(r.p("sort")) || "desc".equalsIgnoreCase(r.p("orderby"))) c = c.reversed();
        items.sort(Comparator.comparing((Map<String, Object> x) -> !Boolean.TRUE.equals(x.get("is_dir"))).thenComparing(c));
        int off = (int) Math.max(0, r.n("offset", 0)), lim = (int) r.n("limit", 10000);
        List<Object> content = new ArrayList<>();
        for (int i = off; i < items.size() && i < off + lim; i++) content.add(meta(items.get(i), r.user));
        Map<String, Object> m = n == null ? obj("path", "/", "path_type", r.p("path_type"), "is_dir", true, "neid", 0, "access_mode", FULL) : meta(n, r.user);
        m.put("content", content);
        m.put("has_more", off + lim < items.size());
        m.put("total", items.size());
        return m;
    }

    // ---- uploads and downloads ----

    Map<String, Object> upload(Req r, String idPart, boolean checkToken) {
        String id = idPart.replaceFirst("^/", "").split("[./]")[0];
        Map<String, Object> up = st.get("upload", Store.num(id));
        if (up == null) throw new Fail(404, "upload_not_found", "no such upload");
        Matcher t = Pattern.compile("t=([0-9a-f]+)").matcher(idPart);
        String tok = t.find() ? t.group(1) : r.p("t", r.p("token", r.cookies.get("TOKEN")));
        if (checkToken && !up.get("token").equals(tok)) throw new Fail(403, "token_error", "bad upload token");
        return up;
    }

    long[] range(Req r, long size) {
        return range(r.headers.getOrDefault("x-lenovo-range", r.headers.get("range")), size);
    }

    static long[] range(String h, long size) {
        Matcher m = h == null ? null : RANGE.matcher(h);
        if (m == null || !m.find()) return null;
        long a = m.group(1).isEmpty() ? 0 : Long.parseLong(m.group(1));
        long b = m.group(2).isEmpty() ? size - 1 : Long.parseLong(m.group(2));
        return new long[]{a, b};
    }

    static void writeAt(File f, long off, byte[] b) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.seek(off);
            raf.write(b);
        }
    }

    static String md5Of(File f, long off, long len) throws IOException {
        byte[] b = new byte[(int) Math.max(0, len)];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.seek(off);
            raf.readFully(b);
        }
        return Store.md5(b);
    }

    Res fileRes(File f, long[] rg, boolean partial) {
        Res res = new Res();
        res.type = "application/octet-stream";
        res.file = f;
        long size = f.length();
        if (rg == null) {
            res.len = size;
            return res;
        }
        if (rg[0] >= size && size > 0) throw new Fail(416, "range_error", "range not satisfiable");
        res.off = rg[0];
        res.len = Math.max(0, Math.min(rg[1], size - 1) - rg[0] + 1);
        if (partial) res.status = 206;
        return res.header("Content-Range", "bytes " + res.off + "-" + (res.off + res.len - 1) + "/" + size);
    }

    /** A download address for some content: /dl/TOKEN, served with ranges. */
    static String enc(String v) {
        try {
            return java.net.URLEncoder.encode(v, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    String dlUrl(Req r, String hash, String name, Object deliveryCode) {
        Map<String, Object> t = st.add("dltoken", obj("token", Accounts.token(12), "hash", hash, "name", name, "code", deliveryCode));
        return r.base() + "/dl/" + t.get("token") + "/" + name.replace(" ", "%20");
    }

    /** Turns a finished upload into a file node: a new file, or a new version of the one already there. */
    Map<String, Object> finish(Req r, Map<String, Object> up) throws IOException {
        File tmp = new File(st.dir, "tmp/" + up.get("id"));
        if (!tmp.exists()) tmp.createNewFile();
        if (tmp.length() != Store.num(up.get("size")))
            throw new Fail(400, "size_error", "uploaded " + tmp.length() + " of " + up.get("size") + " bytes");
        String hash = st.putBlob(tmp);
        String space = (String) up.get("space"), dir = (String) up.get("dir"), name = (String) up.get("name");
        Map<String, Object> n = at(space, join(dir, name), false);
        if (n != null && !Boolean.TRUE.equals(up.get("overwrite"))) n = null;
        if (n != null && Boolean.TRUE.equals(n.get("is_dir"))) n = null;
        if (n == null) {
            Map<String, Object> gone = at(space, join(dir, name), true);
            if (gone != null && !Boolean.TRUE.equals(gone.get("is_dir"))) n = gone;
            else n = mkNode(space, join(dir, freeName(space, dir, name)), false, r.uid());
            n.remove("is_deleted");
            newVersion(n, hash, st.blob(hash).length(), r.uid(), cur(n).isEmpty() ? "create" : "update");
        } else newVersion(n, hash, st.blob(hash).length(), r.uid(), "update");
        st.remove("upload", Store.num(up.get("id")));
        Map<String, Object> m = meta(n, r.user);
        m.put("result", 1);
        m.put("fileid", String.valueOf(n.get("id")));
        return m;
    }

    /** The files in a zip node, by entry path (empty when it is no zip). */
    Map<String, byte[]> unzip(Map<String, Object> n) throws IOException {
        Map<String, byte[]> out = new java.util.TreeMap<>();
        try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.FileInputStream(st.blob((String) n.get("hash"))))) {
            for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int k; (k = z.read(buf)) > 0; ) b.write(buf, 0, k);
                if (!e.isDirectory()) out.put(e.getName(), b.toByteArray());
            }
        }
        return out;
    }

    /** A zip starts with "PK" (a local entry, or the end record of an empty one). */
    boolean isZip(Map<String, Object> n) throws IOException {
        byte[] b = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(st.blob((String) n.get("hash")))) {
            return in.read(b) == 4 && b[0] == 'P' && b[1] == 'K';
        }
    }

    // ---- file operations ----

    private void checkShared(Req r, List<Map<String, Object>> nodes) {
        if (r.flag("ignore_share")) return;
        for (Map<String, Object> n : nodes)
            for (Map<String, Object> x : tree(n))
                if (!st.list("grant", g -> Store.num(g.get("neid")) == Store.num(x.get("id"))).isEmpty())
                    throw new Fail(412, "shared_item", name((String) n.get("path")) + " is shared with others; continue?");
    }

    /** Moves (or copies) a node with everything below it into a folder. */
    Map<String, Object> place(Req r, Map<String, Object> n, Map<String, Object> to, boolean copy) {
        if (!Boolean.TRUE.equals(to.get("is_dir"))) throw new Fail(400, "invalid_argument", "the target is not a folder");
        String from = (String) n.get("path"), toPath = (String) to.get("path");
        if (to.get("space").equals(n.get("space")) && (toPath.equals(from) || toPath.startsWith(from + "/")))
            throw new Fail(403, "move_into_self", "a folder cannot go into itself");
        String nm = name(from);
        if (at((String) to.get("space"), join(toPath, nm), false) != null) {
            if (!r.flag("auto_rename") && !copy) throw new Fail(409, "file_exists", nm + " already exists in the target folder");
            nm = freeName((String) to.get("space"), toPath, nm);
        }
        String dest = join(toPath, nm);
        Map<String, Object> first = null;
        for (Map<String, Object> x : tree(n)) {
            if (Boolean.TRUE.equals(x.get("is_deleted")) && x != n) continue;
            String np = dest + ((String) x.get("path")).substring(from.length());
            Map<String, Object> y = x;
            if (copy) {
                y = st.add("node", Json.obj());
                for (Map.Entry<String, Object> e : x.entrySet()) if (!e.getKey().equals("id")) y.put(e.getKey(), e.getValue());
                y.put("versions", new ArrayList<>((List<Object>) x.getOrDefault("versions", new ArrayList<>())));
                y.put("ctime", System.currentTimeMillis());
                y.put("creator", r.uid());
            } else st.add("gone", obj("space", x.get("space"), "path", x.get("path"), "cursor", st.nextId()));
            y.put("space", to.get("space"));
            y.put("path_type", to.get("path_type"));
            y.put("path", np);
            touch(y, r.uid());
            if (first == null) first = y;
        }
        return first;
    }

    Map<String, Object> rename(Req r, Map<String, Object> n, String nm) {
        if (nm.isEmpty() || nm.contains("/") || n.get("path").equals("/")) throw new Fail(400, "invalid_name", "the name is not allowed");
        if (Store.num(n.get("lock_uid")) > 0 && !r.uid().equals(String.valueOf(n.get("lock_uid"))))
            throw new Fail(403, "target file is editing", "the file is being edited");
        String from = (String) n.get("path"), np = join(parent(from), nm);
        if (!np.equals(from) && at((String) n.get("space"), np, false) != null) throw new Fail(409, "file_exists", nm + " already exists");
        for (Map<String, Object> x : tree(n)) {
            st.add("gone", obj("space", x.get("space"), "path", x.get("path"), "cursor", st.nextId()));
            x.put("path", np + ((String) x.get("path")).substring(from.length()));
            touch(x, r.uid());
        }
        return n;
    }

    void delete(Req r, Map<String, Object> n) {
        for (Map<String, Object> x : tree(n)) {
            if (Boolean.TRUE.equals(x.get("is_deleted"))) continue;
            x.put("is_deleted", true);
            if (!Boolean.TRUE.equals(x.get("is_dir"))) {
                List<Object> vs = (List<Object>) x.computeIfAbsent("versions", k -> new ArrayList<>());
                Map<String, Object> v = new java.util.LinkedHashMap<>(cur(x));
                v.put("op", "delete");
                v.put("is_deleted", true);
                v.put("user", r.uid());
                v.put("mtime", System.currentTimeMillis());
                v.put("rev", Long.toHexString(st.nextId() * 7919L));
                v.put("rev_index", vs.size() + 1);
                vs.add(v);
            }
            touch(x, r.uid());
        }
    }

    List<Map<String, Object>> opNodes(Req r, Object info) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object ops = info instanceof Map ? ((Map<String, Object>) info).get("op_info") : null;
        List<Object> l = ops instanceof List ? (List<Object>) ops : new ArrayList<>();
        if (ops instanceof Map) l.add(ops);
        for (Object o : l) out.add(byNeid(r, Store.num(((Map<String, Object>) o).get("neid"))));
        if (out.isEmpty()) throw new Fail(400, "invalid_argument", "no files named");
        return out;
    }

    List<Map<String, Object>> search(Req r, Map<String, Object> under, String q) {
        String needle = q == null ? "" : q.toLowerCase();
        List<Map<String, Object>> out = new ArrayList<>();
        List<Map<String, Object>> pool = under == null ? st.list("node", n -> access(r.user, n) > 0) : tree(under);
        for (Map<String, Object> n : pool)
            if (n != under && !n.get("path").equals("/") && !Boolean.TRUE.equals(n.get("is_deleted")) && access(r.user, n) > 0
                    && name((String) n.get("path")).toLowerCase().contains(needle)) out.add(n);
        return out;
    }

    void routes(Map<String, Handler> m) {
        m.put("/metadata/databox", (r, rest) -> {
            String pt = r.p("path_type", "ent");
            if (("share_in".equals(pt) || "share_out".equals(pt)) && norm(rest).equals("/") && r.n("neid", 0) <= 0)
                return listing(r, null, sv.social.sharedRoots(r.user, pt.equals("share_in")));
            Map<String, Object> n = target(r, rest, r.flag("include_deleted"));
            if (!Boolean.TRUE.equals(n.get("is_dir"))) return meta(n, r.user);
            List<Map<String, Object>> k = kids(n, r.flag("include_deleted"));
            k.removeIf(x -> access(r.user, x) == 0);
            if ("dir".equals(r.p("content_type"))) k.removeIf(x -> !Boolean.TRUE.equals(x.get("is_dir")));
            return listing(r, n, k);
        });
        m.put("/delta/databox", (r, rest) -> {
            Map<String, Object> n = target(r, rest, false);
            long since = Store.num(r.p("cursor"));
            String p = (String) n.get("path");
            List<Object> entries = new ArrayList<>();
            long max = since;
            for (Map<String, Object> x : tree(n)) {
                long c = Store.num(x.get("cursor"));
                max = Math.max(max, c);
                if (x != n && c > since) entries.add(java.util.Arrays.asList(x.get("path"), Boolean.TRUE.equals(x.get("is_deleted")) ? null : meta(x, r.user)));
            }
            for (Map<String, Object> g : st.list("gone", g -> g.get("space").equals(n.get("space")) && Store.num(g.get("cursor")) > since
                    && ((String) g.get("path")).startsWith(p.equals("/") ? "/" : p + "/"))) {
                if (since > 0) entries.add(java.util.Arrays.asList(g.get("path"), null));
                max = Math.max(max, Store.num(g.get("cursor")));
            }
            return obj("cursor", String.valueOf(max), "reset", since == 0, "entries", entries, "has_more", false);
        });
        m.put("/fileops/create_folder/databox", (r, rest) -> {
            String path = norm(rest), space = space(r.user, r.p("path_type", "ent"));
            Map<String, Object> dir = at(space, parent(path), false);
            if (dir == null || !Boolean.TRUE.equals(dir.get("is_dir"))) throw new Fail(404, "file_not_found", "the parent folder does not exist");
            need(r, dir, 32);
            if (name(path).isEmpty() || name(path).matches(".*[\\\\:*?\"<>|].*")) throw new Fail(400, "invalid_name", "the name is not allowed");
            if (at(space, path, false) != null) throw new Fail(409, "file_exists", name(path) + " already exists");
            Map<String, Object> n = mkNode(space, path, true, r.uid());
            if (r.p("dc_id") != null) n.put("dc_id", r.n("dc_id", 0));
            return meta(n, r.user);
        });
        m.put("/fileops/manage", (r, rest) -> {
            String op = r.need("op");
            Object info = Json.parse(r.p("info", "{}"));
            List<Map<String, Object>> nodes = opNodes(r, info);
            List<Object> done = new ArrayList<>();
            if (op.equals("rename")) {
                checkShared(r, nodes);
                done.add(meta(rename(r, need(r, nodes.get(0), 128), String.valueOf(((Map<String, Object>) info).get("fileName"))), r.user));
            } else if (op.equals("move") || op.equals("copy")) {
                Map<String, Object> to = byNeid(r, Store.num(((Map<String, Object>) ((Map<String, Object>) info).get("to_info")).get("neid")));
                need(r, to, op.equals("copy") ? 2 : 32);
                for (Map<String, Object> n : nodes) need(r, n, op.equals("copy") ? 4 : 64);
                if (op.equals("move")) checkShared(r, nodes);
                for (Map<String, Object> n : nodes) done.add(meta(place(r, n, to, op.equals("copy")), r.user));
            } else if (op.equals("delete")) {
                for (Map<String, Object> n : nodes) need(r, n, 64);
                checkShared(r, nodes);
                for (Map<String, Object> n : nodes) {
                    delete(r, n);
                    done.add(meta(n, r.user));
                }
            } else throw new Fail(400, "invalid_argument", "unknown op " + op);
            return obj("is_async", false, "result", "success", "content", done);
        });
        m.put("/fileops/batch_move", (r, rest) -> {
            Map<String, Object> to = byNeid(r, r.n("to_neid", r.n("target_neid", 0)));
            List<Object> done = new ArrayList<>();
            for (String id : r.all("neids")) done.add(meta(place(r, byNeid(r, Store.num(id)), to, false), r.user));
            return obj("is_async", false, "result", "success", "content", done);
        });
        m.put("/async/query", (r, rest) -> obj("task_id", r.p("task_id"), "is_finish", true, "progress", 100, "state", "success"));
        m.put("/info/databox", (r, rest) -> {
            Map<String, Object> n = target(r, rest, false);
            long size = 0;
            int files = 0, dirs = 0;
            for (Map<String, Object> x : tree(n)) {
                if (x == n || Boolean.TRUE.equals(x.get("is_deleted"))) continue;
                if (Boolean.TRUE.equals(x.get("is_dir"))) dirs++;
                else files++;
                size += Store.num(x.get("bytes"));
            }
            if (!Boolean.TRUE.equals(n.get("is_dir"))) size = Store.num(n.get("bytes"));
            Map<String, Object> out = meta(n, r.user);
            out.put("size", size);
            out.put("file_num", files);
            out.put("dir_num", dirs);
            return out;
        });
        m.put("/revisions/databox", (r, rest) -> {
            Map<String, Object> n = target(r, rest, true);
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) n.getOrDefault("versions", new ArrayList<>())) {
                Map<String, Object> v = (Map<String, Object>) o;
                out.add(obj("rev", v.get("rev"), "rev_index", v.get("rev_index"), "version", "v" + v.get("rev_index"),
                        "bytes", v.get("bytes"), "size", human(Store.num(v.get("bytes"))), "hash", v.get("hash"),
                        "is_deleted", Boolean.TRUE.equals(v.get("is_deleted")), "isvirus", false, "modified", iso(v.get("mtime")),
                        "op", v.get("op"), "path", n.get("path"), "root", "databox", "user", userName(v.get("user")),
                        "milestone", v.get("milestone"), "milestone_desc", v.get("milestone_desc"), "neid", n.get("id")));
            }
            return out;
        });
        m.put("/revisions/update", (r, rest) -> {
            Map<String, Object> n = byNeid(r, r.n("neid", 0));
            for (Object o : (List<Object>) n.getOrDefault("versions", new ArrayList<>())) {
                Map<String, Object> v = (Map<String, Object>) o;
                if (v.get("rev").equals(r.p("rev"))) {
                    v.put("milestone", r.n("milestone", 0));
                    v.put("milestone_desc", r.p("milestone_desc", ""));
                    return obj("result", "success");
                }
            }
            throw new Fail(404, "rev_not_found", "no such version");
        });
        m.put("/restore/databox", (r, rest) -> {
            Map<String, Object> n = target(r, rest, true);
            if (Boolean.TRUE.equals(n.get("is_deleted"))) {
                Map<String, Object> up = at((String) n.get("space"), parent((String) n.get("path")), false);
                if (up == null) throw new Fail(404, "file_not_found", "the folder it was in is gone");
                if (at((String) n.get("space"), (String) n.get("path"), false) != null) throw new Fail(409, "file_exists", "a file of that name exists");
                for (Map<String, Object> x : tree(n)) x.remove("is_deleted");
            }
            if (Boolean.TRUE.equals(n.get("is_dir"))) {
                touch(n, r.uid());
                return meta(n, r.user);
            }
            String rev = r.p("rev");
            Map<String, Object> from = null;
            for (Object o : (List<Object>) n.getOrDefault("versions", new ArrayList<>()))
                if (rev == null || ((Map<String, Object>) o).get("rev").equals(rev)) from = (Map<String, Object>) o;
            if (from == null) throw new Fail(404, "rev_not_found", "no such version");
            newVersion(n, (String) from.get("hash"), Store.num(from.get("bytes")), r.uid(), "restore");
            return meta(n, r.user);
        });
        Handler find = (r, rest) -> {
            Map<String, Object> under = target(r, r.p("path", rest), false);
            List<Map<String, Object>> hits = search(r, under, r.p("query"));
            Map<String, Object> out = listing(r, under, hits);
            out.put("total_size", hits.size());
            return out;
        };
        m.put("/search/databox", find);
        // the full-text search router: the client reads a 302 whose Location gives the results
        m.put("/fts_search", (r, rest) -> {
            StringBuilder to = new StringBuilder(r.base() + "/search/databox?");
            for (Map.Entry<String, List<String>> e : r.params.entrySet())
                for (String v : e.getValue()) to.append(enc(e.getKey())).append('=').append(enc(v)).append('&');
            Res res = new Res();
            res.status = 302;
            return res.header("Location", to.toString());
        });
        m.put("/extra_meta", (r, rest) -> {
            List<Object> out = new ArrayList<>();
            for (String id : r.all("neids")) {
                Map<String, Object> n = st.get("node", Store.num(id));
                if (n != null && access(r.user, n) > 0) out.add(meta(n, r.user));
            }
            return obj("content", out);
        });
        Handler router = (r, rest) -> {
            Map<String, Object> n = target(r, r.p("path", rest), false);
            if (Boolean.TRUE.equals(n.get("is_dir"))) throw new Fail(400, "invalid_argument", "a folder has no content");
            need(r, n, "pic".equals(r.p("type")) || "preview".equals(r.p("op")) ? 1 : 4);
            if ("extract".equals(r.p("type"))) {
                if (isZip(n)) return obj("meta_url", r.base() + "/extract/" + n.get("id") + "/list");
                throw new Fail(400, "package_not_supported", "this package can not be opened");
            }
            if ("preview".equals(r.p("op"))) {
                String sign = Store.md5((r.p("timestamp") + "_" + n.get("id") + "_" + r.uid() + st.seed.get("sign_salt")).getBytes(StandardCharsets.UTF_8));
                if (!sign.equalsIgnoreCase(r.p("checksign", ""))) throw new Fail(403, "sign_error", "bad preview signature");
            }
            String hash = (String) n.get("hash");
            for (Object o : (List<Object>) n.getOrDefault("versions", new ArrayList<>()))
                if (((Map<String, Object>) o).get("rev").equals(r.p("rev"))) hash = (String) ((Map<String, Object>) o).get("hash");
            Res res = new Res();
            res.status = 302;
            return res.header("Location", dlUrl(r, hash, name((String) n.get("path")), null));
        };
        // package extract: a zip's entries by folder (pages of 50; the listing's host + /task extracts them)
        m.put("/extract", (r, rest) -> {
            String[] a = rest.replaceFirst("^/", "").split("/");
            Map<String, Object> pkg = need(r, byNeid(r, Store.num(a[0])), 4);
            Map<String, byte[]> zip = unzip(pkg);
            String base = r.base() + "/extract/" + a[0];
            if (a.length > 1 && a[1].equals("task")) {
                boolean dl = r.flag("to_download");
                String space = dl ? null : space(r.user, r.p("path_type", "ent"));
                if (!dl) need(r, target(r, r.need("to_path"), false), 2);
                List<Object> out = new ArrayList<>();
                for (String sel : r.all("files")) {
                    String s = sel.endsWith("/") ? sel.substring(0, sel.length() - 1) : sel, from = s.substring(0, s.lastIndexOf('/') + 1);
                    for (Map.Entry<String, byte[]> e : zip.entrySet()) {
                        if (!e.getKey().equals(s) && !e.getKey().startsWith(s + "/")) continue;
                        File tmp = new File(st.dir, "tmp/x" + st.nextId());
                        writeAt(tmp, 0, e.getValue());
                        String hash = st.putBlob(tmp);
                        if (dl) {
                            out.add(obj("path", e.getKey(), "dlUrl", dlUrl(r, hash, name("/" + e.getKey()), null), "bytes", e.getValue().length));
                            continue;
                        }
                        String to = norm(r.p("to_path"));
                        for (String part : e.getKey().substring(from.length()).split("/")) {
                            Map<String, Object> d = at(space, to, false);
                            if (d == null) mkNode(space, to, true, r.uid());
                            to = join(to, part);
                        }
                        Map<String, Object> f = at(space, to, false);
                        newVersion(f == null ? mkNode(space, to, false, r.uid()) : f, hash, e.getValue().length, r.uid(), "extract");
                    }
                }
                return obj("status", "OK", "dlInfo", out);
            }
            String dir = r.p("dir", "");
            Map<String, long[]> kids = new java.util.TreeMap<>();
            for (Map.Entry<String, byte[]> e : zip.entrySet()) {
                if (!e.getKey().startsWith(dir)) continue;
                String tail = e.getKey().substring(dir.length());
                long[] k = kids.computeIfAbsent(dir + tail.substring(0, tail.indexOf('/') + 1 > 0 ? tail.indexOf('/') + 1 : tail.length()), x -> new long[2]);
                k[0] += e.getValue().length;
                k[1]++;
            }
            List<Object> list = new ArrayList<>();
            int off = (int) Math.max(0, r.n("offset", 0)), i = 0;
            for (Map.Entry<String, long[]> k : kids.entrySet()) {
                if (i++ < off || i > off + 50) continue;
                boolean isDir = k.getKey().endsWith("/");
                String nm = k.getKey(), ext = nm.contains(".") ? nm.substring(nm.lastIndexOf('.')) : "";
                list.add(obj("path", nm, "is_dir", isDir, "size", k.getValue()[0], "child_count", isDir ? k.getValue()[1] : 0,
                        "mime_type", isDir ? "" : "doc/" + ext, "meta_url", isDir ? base + "/list?dir=" + enc(nm) : ""));
            }
            return obj("status", "OK", "host", base, "pkg_t", "zip", "language", "en",
                    "info", obj("is_encrypted", false, "file_list", list));
        });
        m.put("/dl_router/databox", router);
        m.put("/preview_router", router);
        // the video check: the player takes a 302 to the playable address (the file's bytes) as ready
        m.put("/video_stat", router);
        // the 3D preview page: its query is the client's options (path, path_type, neid, rev, session cookie) as JSON
        m.put("/js/module/preview/preview_3d/preview_3d.html", (r, rest) -> {
            Map<String, Object> o = obj();
            for (String k : r.params.keySet()) if (k.startsWith("{")) o = (Map<String, Object>) Json.parse(k);
            for (String k : new String[]{"path", "path_type", "neid", "rev"}) r.params.put(k, java.util.Arrays.asList(String.valueOf(o.get(k))));
            String c = String.valueOf(o.get("cookie"));
            if (r.user == null && c.contains("=")) {
                r.cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
                sv.accounts.resolveSession(r);
            }
            if (r.user == null) throw new Fail(401, "Invalid session", "session missing or expired");
            Map<String, Object> n = target(r, r.p("path"), false);
            String dl = ((Res) router.handle(r, "")).headers.get(0)[1], nm = Social.esc(name((String) n.get("path")));
            return Res.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + nm
                    + "</title></head><body><h3>" + nm + "</h3><p>" + Social.esc(n.get("path")) + ", " + human(Store.num(n.get("bytes")))
                    + "</p><a href=\"" + Social.esc(dl) + "\">Download</a></body></html>");
        });
        m.put("/dl", (r, rest) -> {
            if (rest.startsWith("/go/")) {
                Res res = new Res();
                res.status = 302;
                return res.header("Location", r.base() + "/dl" + rest.substring(3));
            }
            Map<String, Object> t = st.find("dltoken", "token", rest.replaceFirst("^/", "").split("/")[0]);
            if (t == null) throw new Fail(404, "file_not_found", "the download address is not valid");
            File f = st.blob((String) t.get("hash"));
            long[] rg = range(r, f.length());
            if (t.get("code") != null && (rg == null || rg[0] == 0)) sv.social.countDownload((String) t.get("code"));
            return fileRes(f, rg, true);
        });
        // block and stream transfer (the older file-server protocol; also what new upload code can use)
        m.put("/file/preupload", (r, rest) -> {
            String space, dir;
            if (r.p("path") != null) {
                space = space(r.user, r.p("path_type", "ent"));
                dir = parent(norm(r.p("path")));
            } else {
                long d = r.n("dirid", 0);
                Map<String, Object> dn = d > 0 ? byNeid(r, d) : at(space(r.user, "self"), "/", false);
                space = (String) dn.get("space");
                dir = (String) dn.get("path");
            }
            Map<String, Object> dn = at(space, dir, false);
            if (dn == null || !Boolean.TRUE.equals(dn.get("is_dir"))) throw new Fail(404, "file_not_found", "the folder does not exist");
            need(r, dn, 2);
            String nm = r.p("filename", r.p("path") == null ? null : name(norm(r.p("path"))));
            if (nm == null || nm.isEmpty()) throw new Fail(400, "invalid_argument", "missing parameter filename");
            long size = r.n("size", -1);
            if (size < 0) throw new Fail(400, "invalid_argument", "missing parameter size");
            if (space.startsWith("self:") && used(r.user) + size > Store.num(r.user.get("quota")))
                throw new Fail(403, "quota_exceeded", "not enough space left");
            Map<String, Object> up = st.add("upload", obj("uid", r.uid(), "space", space, "dir", dir, "name", nm, "size", size,
                    "overwrite", !"0".equals(r.p("over_ride", "1")), "token", Accounts.token(8)));
            new File(st.dir, "tmp/" + up.get("id")).delete();
            int dot = nm.lastIndexOf('.');
            String ext = dot > 0 && dot < nm.length() - 1 ? nm.substring(dot + 1).replace(".", "") : "bin";
            if (r.flag("json"))
                return Res.json(200, obj("fileid", String.valueOf(up.get("id")), "token", up.get("token"), "fileserver", r.base()))
                        .header("Set-Cookie", "TOKEN=" + up.get("token") + "; Path=/");
            return Res.text(200, "text/plain", up.get("id") + "." + ext + "|" + size + "|" + r.base())
                    .header("Set-Cookie", "TOKEN=" + up.get("token") + "; Path=/");
        });
        m.put("/file/uploadblock", (r, rest) -> {
            Map<String, Object> up = upload(r, rest, true);
            long[] rg = range(r, 0);
            long off = rg == null ? r.n("offset", 0) : rg[0];
            if (off + r.body.length > Store.num(up.get("size"))) throw new Fail(400, "range_error", "block past the declared size");
            writeAt(new File(st.dir, "tmp/" + up.get("id")), off, r.body);
            return obj("result", 1, "offset", off + r.body.length);
        });
        m.put("/file/uploadover", (r, rest) -> finish(r, upload(r, rest, true)));
        m.put("/idtv1/stream/open", (r, rest) -> {
            String id = rest.replaceFirst("^/", "");
            boolean write = "write".equals(r.p("stream_type"));
            if (write) upload(r, id + "/t=" + r.p("token"), true);
            else byNeid(r, Store.num(id));
            long[] rg = range(r.need("stream_range"), 0);
            if (rg == null) throw new Fail(400, "invalid_argument", "bad stream_range");
            Map<String, Object> s = st.add("stream", obj("sid", Accounts.token(8), "target", id, "write", write, "start", rg[0], "end", rg[1]));
            return obj("stream_id", s.get("sid"), "result", 1);
        });
        Handler streamIo = (r, rest) -> {
            Map<String, Object> s = st.find("stream", "sid", r.headers.getOrDefault("x-lenovows-idt-stream-id", ""));
            if (s == null) return Res.text(200, "text/plain", "").header("x-lenovows-idt-status", "4004 stream not found");
            long[] rg = range(r, 0);
            if (rg == null || rg[0] < Store.num(s.get("start")) || rg[1] > Store.num(s.get("end")))
                return Res.text(200, "text/plain", "").header("x-lenovows-idt-status", "4016 chunk outside the stream");
            if (Boolean.TRUE.equals(s.get("write"))) {
                writeAt(new File(st.dir, "tmp/" + s.get("target")), rg[0], r.body);
                return Res.json(200, obj("result", 1)).header("x-lenovows-idt-status", "2000");
            }
            File f = st.blob((String) byNeid(r, Store.num(s.get("target"))).get("hash"));
            return fileRes(f, rg, false).header("x-lenovows-idt-status", "2000");
        };
        m.put("/idtv1/stream/write", streamIo);
        m.put("/idtv1/stream/read", streamIo);
        m.put("/idtv1/stream/close", (r, rest) -> {
            Map<String, Object> s = st.find("stream", "sid", r.need("stream_id"));
            if (s == null) throw new Fail(404, "stream_not_found", "no such stream");
            st.remove("stream", Store.num(s.get("id")));
            File f = Boolean.TRUE.equals(s.get("write")) ? new File(st.dir, "tmp/" + s.get("target"))
                    : st.blob((String) byNeid(r, Store.num(s.get("target"))).get("hash"));
            long a = Store.num(s.get("start"));
            return obj("stream_md5", md5Of(f, a, Math.min(f.length(), Store.num(s.get("end")) + 1) - a), "result", 1);
        });
        m.put("/file/predownloadnoredirect", (r, rest) -> {
            Map<String, Object> n = byNeid(r, Store.num(rest.replaceFirst("^/", "")));
            if (Boolean.TRUE.equals(n.get("is_dir")) || Boolean.TRUE.equals(n.get("is_deleted"))) throw new Fail(404, "file_not_found", "no such file");
            return Res.text(200, "text/plain", r.base()).header("Set-Cookie", "TOKEN=" + Accounts.token(8) + "; Path=/")
                    .header("Set-Cookie", "FILELENGTH=" + n.get("bytes") + "; Path=/");
        });
        m.put("/file/downloadblock", (r, rest) -> {
            Map<String, Object> n = byNeid(r, Store.num(rest.replaceFirst("^/", "").split("[./?]")[0]));
            File f = st.blob((String) n.get("hash"));
            return fileRes(f, range(r, f.length()), false);
        });
        sv.social.legacyRoutes(m);
    }
}
