// Stand-in cloud server: records of each kind kept in data/db.json, file contents kept in data/blobs by MD5.
package cloudserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
final class Store {
    final File dir;
    private final File db;
    private final Map<String, TreeMap<Long, Map<String, Object>>> kinds = new LinkedHashMap<>();
    private long next = 1;
    Map<String, Object> seed;

    Store(File dir, File seedFile) throws IOException {
        this.dir = dir;
        this.db = new File(dir, "db.json");
        new File(dir, "blobs").mkdirs();
        new File(dir, "tmp").mkdirs();
        seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        if (db.exists()) {
            Map<String, Object> all = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8));
            next = ((Number) all.get("next")).longValue();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) all.get("kinds")).entrySet())
                for (Object o : (List<Object>) e.getValue()) put(e.getKey(), (Map<String, Object>) o);
        } else {
            for (String kind : new String[]{"account", "user", "team", "privilege", "notice", "message"}) {
                List<Object> l = (List<Object>) seed.get(kind + "s");
                if (l != null) for (Object o : l) add(kind, new LinkedHashMap<>((Map<String, Object>) o));
            }
            save();
        }
    }

    private void put(String kind, Map<String, Object> rec) {
        kinds.computeIfAbsent(kind, k -> new TreeMap<>()).put(num(rec.get("id")), rec);
    }

    /** Adds a record, giving it the next free id unless the record already has one. */
    synchronized Map<String, Object> add(String kind, Map<String, Object> rec) {
        if (rec.get("id") == null) rec.put("id", next++);
        else next = Math.max(next, num(rec.get("id")) + 1);
        rec.put("id", num(rec.get("id")));
        put(kind, rec);
        return rec;
    }

    synchronized long nextId() { return next++; }

    synchronized Map<String, Object> get(String kind, long id) {
        TreeMap<Long, Map<String, Object>> m = kinds.get(kind);
        return m == null ? null : m.get(id);
    }

    synchronized List<Map<String, Object>> list(String kind, Predicate<Map<String, Object>> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        TreeMap<Long, Map<String, Object>> m = kinds.get(kind);
        if (m != null) for (Map<String, Object> r : m.values()) if (p == null || p.test(r)) out.add(r);
        return out;
    }

    /** The first record of a kind whose field equals the value (compared as text). */
    Map<String, Object> find(String kind, String field, Object value) {
        List<Map<String, Object>> l = list(kind, r -> value != null && String.valueOf(value).equals(String.valueOf(r.get(field))));
        return l.isEmpty() ? null : l.get(0);
    }

    synchronized void remove(String kind, long id) {
        TreeMap<Long, Map<String, Object>> m = kinds.get(kind);
        if (m != null) m.remove(id);
    }

    synchronized void save() throws IOException {
        Map<String, Object> all = new LinkedHashMap<>();
        all.put("next", next);
        Map<String, Object> k = new LinkedHashMap<>();
        for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> e : kinds.entrySet())
            k.put(e.getKey(), new ArrayList<>(e.getValue().values()));
        all.put("kinds", k);
        File tmp = new File(dir, "db.json.tmp");
        Files.write(tmp.toPath(), Json.write(all).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Moves a finished upload file into the blob folder and returns its MD5. */
    String putBlob(File f) throws IOException {
        String md5 = md5(f);
        File target = blob(md5);
        if (!target.exists()) Files.move(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        else f.delete();
        return md5;
    }

    File blob(String md5) { return new File(dir, "blobs/" + md5); }

    static String md5(File f) throws IOException {
        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            try (java.io.InputStream in = Files.newInputStream(f.toPath())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
            }
            return hex(d.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String md5(byte[] b) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null || o.toString().isEmpty()) return 0;
        try {
            return Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
