// Stand-in cloud server: share links, favorites, recent lists, comments, privileges, messages and notices, and the older list and search calls.
package cloudserver;

import cloudserver.CloudServer.Fail;
import cloudserver.CloudServer.Handler;
import cloudserver.CloudServer.Req;
import cloudserver.CloudServer.Res;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static cloudserver.Json.obj;

@SuppressWarnings("unchecked")
final class Social {
    private final CloudServer sv;
    private final Store st;
    private final FileOps fo;

    Social(CloudServer sv) {
        this.sv = sv;
        this.st = sv.store;
        this.fo = sv.files;
    }

    static long id(Object o) {
        return Store.num(o);
    }

    boolean mine(Map<String, Object> rec, Req r) {
        return r.uid().equals(String.valueOf(rec.get("uid")));
    }

    /** Whether a grant names this user, or a team the user belongs to. */
    boolean isAgent(Map<String, Object> u, Map<String, Object> g) {
        if ("team".equals(g.get("agent_type"))) {
            Map<String, Object> t = st.get("team", id(g.get("agent_id")));
            return t != null && ((List<Object>) t.getOrDefault("members", new ArrayList<>())).stream().anyMatch(m -> id(m) == id(u.get("id")));
        }
        return id(g.get("agent_id")) == id(u.get("id"));
    }

    /** Folders and files shared with the user (share_in) or by the user (share_out). */
    List<Map<String, Object>> sharedRoots(Map<String, Object> u, boolean in) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : st.list("grant", null)) {
            Map<String, Object> n = st.get("node", id(g.get("neid")));
            if (n == null || Boolean.TRUE.equals(n.get("is_deleted")) || out.contains(n)) continue;
            if (in ? isAgent(u, g) : id(g.get("granter")) == id(u.get("id"))) out.add(n);
        }
        return out;
    }

    void notify(Object uid, String category, String title, String body, Object neid, String url) {
        st.add("message", obj("uid", uid, "category", category, "title", title, "body", body, "neid", neid, "url", url,
                "ctime", System.currentTimeMillis(), "read", false));
    }

    // ---- links ----

    static boolean expired(Map<String, Object> d) {
        String e = String.valueOf(d.getOrDefault("expiration", "-1")).trim();
        if (e.isEmpty() || e.equals("-1") || e.equals("0") || e.equals("null")) return false;
        try {
            long when = e.matches("\\d{9,}") ? Long.parseLong(e) * (e.length() <= 10 ? 1000 : 1)
                    : new SimpleDateFormat(e.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US).parse(e).getTime() + (e.length() > 10 ? 0 : 86400000L);
            return System.currentTimeMillis() > when;
        } catch (Exception ex) {
            return false;
        }
    }

    Map<String, Object> linkOut(Req r, Map<String, Object> d) {
        Map<String, Object> n = st.get("node", id(d.get("neid")));
        long lim = id(d.getOrDefault("dl_limit", -1));
        Map<String, Object> out = obj("code", d.get("code"), "delivery_code", d.get("code"), "url", r.base() + "/link/" + d.get("code"),
                "neid", d.get("neid"), "name", d.get("name"), "mode", d.get("mode"), "password", d.get("password"),
                "has_password", !String.valueOf(d.getOrDefault("password", "")).isEmpty(), "expiration", d.get("expiration"),
                "delivery_expired", expired(d), "dl_limit", lim, "rest_dl", lim < 0 ? -1 : Math.max(0, lim - id(d.get("downloads"))),
                "only_staff", id(d.get("staff_only")), "security", id(d.get("security")), "approval", id(d.get("approval")),
                "mirror_version", id(d.get("mirror_ver")) == 1 ? 1 : 0, "comment", d.getOrDefault("description", ""),
                "milestone_desc", "", "ctime", FileOps.iso(d.get("ctime")), "downloadNum", id(d.get("downloads")),
                "visitNum", id(d.get("visits")), "visitPeopleNum", ((List<Object>) d.getOrDefault("visitors", new ArrayList<>())).size(),
                "visitTime", id(d.get("visits")));
        if (n != null) {
            out.put("path", n.get("path"));
            out.put("is_dir", n.get("is_dir"));
            out.put("bytes", n.get("bytes"));
            out.put("hash", n.get("hash"));
        }
        return out;
    }

    Map<String, Object> link(String code) {
        Map<String, Object> d = st.find("delivery", "code", code);
        if (d == null) throw new Fail(404, "delivery_not_found", "the link does not exist");
        return d;
    }

    /** Checks a visitor's right to use a link: the password, the expiry and the downloads left. */
    Map<String, Object> openLink(Req r, String code) {
        Map<String, Object> d = link(code);
        boolean owner = r.user != null && mine(d, r);
        if (!owner && expired(d)) throw new Fail(403, "delivery_expired", "the link has expired");
        String pw = String.valueOf(d.getOrDefault("password", ""));
        if (!owner && !pw.isEmpty() && !pw.equals(r.p("password", r.cookies.get("link_" + code))))
            throw new Fail(403, "password_required", "the link needs its password");
        if (!owner && id(d.get("staff_only")) == 1 && (r.user == null || !String.valueOf(r.user.get("account_id")).equals(String.valueOf(d.get("account_id")))))
            throw new Fail(403, "staff_only", "the link is for staff only");
        return d;
    }

    void countDownload(String code) {
        Map<String, Object> d = st.find("delivery", "code", code);
        if (d == null) return;
        long lim = id(d.getOrDefault("dl_limit", -1));
        if (lim >= 0 && id(d.get("downloads")) >= lim) throw new Fail(403, "download_limit", "no downloads left on this link");
        d.put("downloads", id(d.get("downloads")) + 1);
    }

    Map<String, Object> saveLink(Req r, Map<String, Object> d, Map<String, Object> n) {
        if (n != null) {
            d.put("neid", n.get("id"));
            d.put("name", r.p("name", FileOps.name((String) n.get("path"))));
        } else if (r.p("name") != null) d.put("name", r.p("name"));
        for (String k : new String[]{"mode", "password", "expiration", "description", "security_setting", "applicant_reas"})
            if (r.p(k) != null) d.put(k, r.p(k));
        for (String k : new String[]{"dl_limit", "mirror_ver", "staff_only", "security", "request_approval"})
            if (r.p(k) != null) d.put(k, r.n(k, 0));
        if (d.get("mode") == null || String.valueOf(d.get("mode")).isEmpty()) d.put("mode", "r");
        d.putIfAbsent("dl_limit", -1L);
        d.put("approval", id(d.get("request_approval")) == 1 ? 1 : 0);
        if (d.get("id") == null) st.add("delivery", d);
        return linkOut(r, d);
    }

    Map<String, Object> newLink(Req r) {
        return obj("code", Accounts.token(6), "uid", r.uid(), "account_id", r.user.get("account_id"), "ctime", System.currentTimeMillis(), "downloads", 0L, "visits", 0L);
    }

    /** The linked node, or a node below it named by a path relative to the link. */
    Map<String, Object> linked(Map<String, Object> d, String rel) {
        Map<String, Object> n = st.get("node", id(d.get("neid")));
        if (n == null || Boolean.TRUE.equals(n.get("is_deleted"))) throw new Fail(404, "file_not_found", "the linked file is gone");
        String r = FileOps.norm(rel);
        if (r.equals("/")) return n;
        Map<String, Object> x = fo.at((String) n.get("space"), FileOps.norm(n.get("path") + r), false);
        if (x == null) throw new Fail(404, "file_not_found", "no such file in the link");
        return x;
    }

    Map<String, Object> linkEntry(Req r, Map<String, Object> d, Map<String, Object> x) {
        Map<String, Object> root = st.get("node", id(d.get("neid")));
        String rel = FileOps.norm(FileOps.name((String) root.get("path")) + "/" + ((String) x.get("path")).substring(((String) root.get("path")).length()));
        Map<String, Object> m = fo.meta(x, r.user == null ? obj("id", 0) : r.user);
        m.put("path", rel);
        m.put("access_mode", 4);
        m.put("metadataDel", d.get("code"));
        String sub = ((String) x.get("path")).substring(((String) root.get("path")).length());
        m.put("metadataUrl", r.base() + "/delivery/metadata/" + d.get("code") + FileOps.norm(sub));
        m.put("link_url", m.get("metadataUrl"));
        // The client's downloader expects a 302 to the file first, as the file download router gives (/dl/go/ redirects).
        if (!Boolean.TRUE.equals(x.get("is_dir"))) m.put("download_url", fo.dlUrl(r, (String) x.get("hash"), FileOps.name(rel), d.get("code")).replace("/dl/", "/dl/go/"));
        return m;
    }

    // ---- comments ----

    Map<String, Object> commentOut(Map<String, Object> c, boolean top) {
        Map<String, Object> u = st.get("user", id(c.get("uid")));
        if (u == null) u = obj();
        Map<String, Object> out = obj("id", c.get("id"), "ctime", c.get("ctime"), "content", c.get("content"), "neid", c.get("neid"),
                "reply_id", id(c.get("reply_id")), "reply_name", c.getOrDefault("reply_name", ""), "a_list", c.getOrDefault("a_list", new ArrayList<>()),
                "creatorInfo", obj("uid", String.valueOf(u.get("id")), "user_name", u.get("user_name"), "email", u.get("email"), "profile_color", u.getOrDefault("profile_color", "#3F51B5")));
        if (top) out.put("replyNum", st.list("comment", x -> id(x.get("reply_id")) == id(c.get("id"))).size());
        return out;
    }

    Map<String, Object> page(Req r, List<?> all, String key) {
        int off = (int) Math.max(0, r.n("offset", r.n("offsett", 0))), lim = (int) r.n("limit", 50);
        return obj(key, new ArrayList<>(all.subList(Math.min(off, all.size()), Math.min(all.size(), off + lim))),
                "total", all.size(), "size", all.size(), "has_more", off + lim < all.size());
    }

    Map<String, Object> userOut(Map<String, Object> u) {
        return obj("uid", id(u.get("id")), "Id", id(u.get("id")), "userid", id(u.get("id")), "agent_type", "user", "user_name", u.get("user_name"),
                "name", u.get("user_name"), "email", u.get("email"), "slug", u.get("email"), "profile_color", u.getOrDefault("profile_color", "#3F51B5"));
    }

    /** An account's own privilege, else one of the client's preset codes (seed "presets"). */
    Map<String, Object> privilege(long pid) {
        Map<String, Object> p = st.get("privilege", pid);
        for (Object o : (List<Object>) st.seed.getOrDefault("presets", new ArrayList<>()))
            if (p == null && id(((Map<String, Object>) o).get("id")) == pid) p = (Map<String, Object>) o;
        return p;
    }

    Map<String, Object> grantOut(Map<String, Object> g) {
        Map<String, Object> a = "team".equals(g.get("agent_type")) ? st.get("team", id(g.get("agent_id"))) : st.get("user", id(g.get("agent_id")));
        Map<String, Object> p = privilege(id(g.get("privilege_id")));
        return obj("agent_id", id(g.get("agent_id")), "agent_type", g.get("agent_type"),
                "agent_name", a == null ? "" : a.getOrDefault("user_name", a.get("name")), "privilege_id", id(g.get("privilege_id")),
                "privilege_name", p == null ? "custom" : p.get("name"), "allowed_mask", id(g.get("allowed_mask")),
                "is_subteam_inheritable", Boolean.TRUE.equals(g.get("is_subteam_inheritable")), "neid", g.get("neid"));
    }

    Map<String, Object> noticeOut(Req r, Map<String, Object> n) {
        return obj("id", n.get("id"), "title", n.get("title"), "body", n.get("body"), "status", !Boolean.FALSE.equals(n.get("status")),
                "isviewed", ((List<Object>) n.getOrDefault("viewed_by", new ArrayList<>())).contains(r.uid()),
                "top_index", id(n.get("top_index")), "ctime", n.getOrDefault("ctime", ""), "mtime", n.getOrDefault("mtime", ""));
    }

    Map<String, Object> favOut(Req r, Map<String, Object> f) {
        return obj("favorite_id", f.get("id"), "id", f.get("id"), "name", f.get("name"),
                "amount", st.list("bookmark", b -> mine(b, r) && id(b.get("favorite_id")) == id(f.get("id"))).size());
    }

    List<Map<String, Object>> recentOf(Req r) {
        return st.list("recent", x -> mine(x, r));
    }

    List<Object> metas(Req r, List<Object> neids) {
        List<Object> out = new ArrayList<>();
        for (Object id : neids) {
            Map<String, Object> n = st.get("node", id(id));
            if (n != null && !Boolean.TRUE.equals(n.get("is_deleted")) && fo.access(r.user, n) > 0) out.add(fo.meta(n, r.user));
        }
        return out;
    }

    void routes(Map<String, Handler> m) {
        m.put("/delivery/create/databox", (r, rest) -> saveLink(r, newLink(r), fo.need(r, fo.target(r, rest, false), 8 | 16)));
        m.put("/delivery/create_ex", (r, rest) -> saveLink(r, newLink(r), fo.need(r, fo.byNeid(r, r.n("neid", 0)), 8 | 16)));
        m.put("/delivery/update", (r, rest) -> {
            Map<String, Object> d = link(r.need("delivery_code"));
            if (!mine(d, r)) throw new Fail(403, "no_permission", "only the link's owner may change it");
            return saveLink(r, d, null);
        });
        m.put("/delivery/batch_delete", (r, rest) -> {
            for (String c : r.all("codes")) {
                Map<String, Object> d = link(c);
                if (!mine(d, r)) throw new Fail(403, "no_permission", "only the link's owner may delete it");
                st.remove("delivery", id(d.get("id")));
            }
            return obj("result", "success");
        });
        m.put("/delivery/info", (r, rest) -> {
            Map<String, Object> d = openLink(r, rest.replaceFirst("^/", ""));
            d.put("visits", id(d.get("visits")) + 1);
            List<Object> who = (List<Object>) d.computeIfAbsent("visitors", k -> new ArrayList<>());
            String visitor = r.user == null ? r.headers.getOrDefault("user-agent", "?") : r.uid();
            if (!who.contains(visitor)) who.add(visitor);
            Map<String, Object> out = linkOut(r, d);
            out.putAll(linkEntry(r, d, linked(d, "/")));
            out.put("url", r.base() + "/link/" + d.get("code"));
            return out;
        });
        m.put("/delivery/metadata", (r, rest) -> {
            String s = rest.replaceFirst("^/", "");
            int k = s.indexOf('/');
            Map<String, Object> d = openLink(r, k < 0 ? s : s.substring(0, k));
            Map<String, Object> x = linked(d, k < 0 ? "/" : s.substring(k));
            Map<String, Object> out = linkEntry(r, d, x);
            List<Object> content = new ArrayList<>();
            if (Boolean.TRUE.equals(x.get("is_dir"))) for (Map<String, Object> c : fo.kids(x, false)) content.add(linkEntry(r, d, c));
            out.put("content", content);
            return out;
        });
        m.put("/link", (r, rest) -> {
            String code = rest.replaceFirst("^/", "").split("/")[0];
            StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'><title>Link</title></head><body>");
            try {
                Map<String, Object> d = openLink(r, code);
                Map<String, Object> x = linked(d, "/");
                List<Map<String, Object>> items = Boolean.TRUE.equals(x.get("is_dir")) ? fo.kids(x, false) : Arrays.asList(x);
                h.append("<h3>").append(esc(d.get("name"))).append("</h3><ul>");
                for (Map<String, Object> c : items)
                    h.append("<li><a href='#' onclick='BoxMessage.deliveryFileDownload(this.dataset.f);return false' data-f=\"")
                            .append(esc(Json.write(linkEntry(r, d, c)))).append("\">").append(esc(FileOps.name((String) c.get("path")))).append("</a></li>");
                h.append("</ul>");
            } catch (Fail f) {
                h.append("<p>").append(esc(f.getMessage())).append("</p><form><input name='password' type='password'><button>Open</button></form>");
            }
            return Res.text(200, "text/html; charset=utf-8", h.append("</body></html>").toString());
        });
        m.put("/delivery/history", (r, rest) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> d : st.list("delivery", d -> id(d.get("neid")) == r.n("neid", 0) && mine(d, r))) out.add(0, linkOut(r, d));
            return ((Map<String, Object>) page(r, out, "result")).get("result");
        });
        m.put("/delivery/status", (r, rest) -> {
            Map<String, Object> n = fo.byNeid(r, r.n("neid", 0));
            List<Object> links = new ArrayList<>();
            for (Map<String, Object> d : st.list("delivery", d -> id(d.get("neid")) == id(n.get("id")))) links.add(linkOut(r, d));
            return obj("has_delivery", !links.isEmpty(), "must_approval", false, "approvers", "", "result", links);
        });
        m.put("/delivery/security_info", (r, rest) -> {
            Map<String, Object> d = link(r.need("delivery_code"));
            Map<String, Object> out = linkOut(r, d);
            Object sec = Json.parse(String.valueOf(d.getOrDefault("security_setting", "{}")));
            if (sec instanceof Map) out.putAll((Map<String, Object>) sec);
            return out;
        });
        // favorites
        m.put("/bookmark/create", (r, rest) -> {
            Map<String, Object> n = fo.byNeid(r, r.n("neid", 0));
            Map<String, Object> b = st.list("bookmark", x -> mine(x, r) && id(x.get("neid")) == id(n.get("id"))).stream().findFirst()
                    .orElseGet(() -> st.add("bookmark", obj("uid", r.uid(), "neid", n.get("id"), "ctime", System.currentTimeMillis())));
            b.put("favorite_id", r.n("favorite_id", id(b.get("favorite_id"))));
            return obj("id", b.get("id"), "bookmark_id", b.get("id"), "result", "success");
        });
        m.put("/bookmark/list", (r, rest) -> {
            long fav = r.n("favorite_id", 0);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> b : st.list("bookmark", x -> mine(x, r) && (fav <= 0 || id(x.get("favorite_id")) == fav))) {
                Map<String, Object> n = st.get("node", id(b.get("neid")));
                if (n == null || Boolean.TRUE.equals(n.get("is_deleted"))) continue;
                Map<String, Object> x = fo.meta(n, r.user);
                x.put("bookmark_createtime", FileOps.iso(b.get("ctime")));
                x.put("favorite_id", id(b.get("favorite_id")));
                out.add(0, x);
            }
            return page(r, out, "content");
        });
        m.put("/bookmark/delete", (r, rest) -> {
            for (String id : r.all("ids")) {
                Map<String, Object> b = st.get("bookmark", id(id));
                if (b != null && mine(b, r)) st.remove("bookmark", id(id));
            }
            return obj("result", "success");
        });
        m.put("/bookmark/delete_by_neid", (r, rest) -> {
            for (Map<String, Object> b : st.list("bookmark", x -> mine(x, r) && id(x.get("neid")) == r.n("neid", 0))) st.remove("bookmark", id(b.get("id")));
            return obj("result", "success");
        });
        m.put("/favorite/create", (r, rest) -> favOut(r, st.add("favgroup", obj("uid", r.uid(), "name", r.need("name")))));
        m.put("/favorite/update", (r, rest) -> {
            Map<String, Object> f = st.get("favgroup", r.n("id", 0));
            if (f == null || !mine(f, r)) throw new Fail(404, "favorite_not_found", "no such favorite group");
            f.put("name", r.need("name"));
            return favOut(r, f);
        });
        m.put("/favorite/delete", (r, rest) -> {
            Map<String, Object> f = st.get("favgroup", r.n("id", 0));
            if (f == null || !mine(f, r)) throw new Fail(404, "favorite_not_found", "no such favorite group");
            st.remove("favgroup", id(f.get("id")));
            for (Map<String, Object> b : st.list("bookmark", x -> id(x.get("favorite_id")) == id(f.get("id")))) b.put("favorite_id", 0L);
            return obj("result", "success");
        });
        m.put("/favorite/list", (r, rest) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> f : st.list("favgroup", x -> mine(x, r))) out.add(favOut(r, f));
            return out;
        });
        // recent lists
        m.put("/recent/create", (r, rest) -> {
            List<Object> ids = new ArrayList<>();
            for (String s : r.all("neids")) ids.add(fo.byNeid(r, id(s)).get("id"));
            Map<String, Object> x = st.add("recent", obj("uid", r.uid(), "fileType", r.n("fileType", 0), "neids", ids,
                    "link", r.p("deliveryUrl", ""), "description", r.p("deliverydescription", ""), "ctime", System.currentTimeMillis()));
            return obj("id", x.get("id"), "result", "success");
        });
        m.put("/recent/list", (r, rest) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : recentOf(r)) {
                List<Object> files = metas(r, (List<Object>) x.get("neids"));
                if (files.isEmpty()) continue;
                Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) files.get(0));
                e.put("id", x.get("id"));
                e.put("fileType", x.get("fileType"));
                e.put("access_time", FileOps.iso(x.get("ctime")));
                e.put("link", x.get("link"));
                e.put("is_link", !String.valueOf(x.get("link")).isEmpty());
                e.put("link_date", String.valueOf(x.get("link")).isEmpty() ? "" : FileOps.iso(x.get("ctime")));
                e.put("link_person", String.valueOf(x.get("link")).isEmpty() ? "" : r.user.get("user_name"));
                e.put("description", x.get("description"));
                e.put("amount", files.size());
                e.put("children", files.size() > 1 ? files : new ArrayList<>());
                out.add(0, e);
            }
            return obj("content", out, "has_more", false);
        });
        m.put("/recent/sub_list", (r, rest) -> {
            Map<String, Object> x = st.get("recent", r.n("id", 0));
            if (x == null || !mine(x, r)) throw new Fail(404, "recent_not_found", "no such recent entry");
            // The client (RecentImageAcivity) sends a page index as "offset": page * limit is the first entry.
            List<Object> all = metas(r, (List<Object>) x.get("neids"));
            int lim = (int) r.n("limit", 50), off = (int) Math.min(all.size(), Math.max(0, r.n("offset", 0)) * lim);
            return obj("content", new ArrayList<>(all.subList(off, Math.min(all.size(), off + lim))), "total", all.size(),
                    "size", all.size(), "has_more", off + lim < all.size());
        });
        m.put("/recent/delete", (r, rest) -> {
            for (String id : r.all("ids")) {
                Map<String, Object> x = st.get("recent", id(id));
                if (x != null && mine(x, r)) st.remove("recent", id(id));
            }
            return obj("result", "success");
        });
        // comments
        m.put("/comment/create", (r, rest) -> {
            Map<String, Object> n = fo.byNeid(r, r.n("neid", 0));
            if ((fo.access(r.user, n) & 1) == 0) throw new Fail(403, "no_permission", "you may not comment here");
            List<Object> at = new ArrayList<>();
            Object al = Json.parse(r.p("a_list", "[]").startsWith("[") ? r.p("a_list", "[]") : "[" + r.p("a_list") + "]");
            if (al instanceof List) at.addAll((List<Object>) al);
            Map<String, Object> c = st.add("comment", obj("neid", n.get("id"), "uid", r.uid(), "content", r.need("content"), "a_list", at,
                    "reply_id", r.n("reply_id", 0), "reply_name", r.p("reply_name", ""), "ctime", System.currentTimeMillis()));
            for (Object u : at)
                notify(u, "comment", r.user.get("user_name") + " mentioned you", r.p("content"), n.get("id"), r.base() + "/metadata/databox?neid=" + n.get("id"));
            Map<String, Object> out = commentOut(c, r.n("reply_id", 0) == 0);
            out.put("result", "success");
            return out;
        });
        m.put("/comment/delete", (r, rest) -> {
            Map<String, Object> c = st.get("comment", r.n("comment_id", 0));
            if (c == null) throw new Fail(404, "comment_not_found", "no such comment");
            if (!mine(c, r)) throw new Fail(403, "no_permission", "only the author may delete a comment");
            for (Map<String, Object> x : st.list("comment", x -> id(x.get("reply_id")) == id(c.get("id")))) st.remove("comment", id(x.get("id")));
            st.remove("comment", id(c.get("id")));
            return obj("result", "success");
        });
        m.put("/comment/get", (r, rest) -> {
            long neid = id(fo.byNeid(r, r.n("neid", 0)).get("id"));
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> c : st.list("comment", x -> id(x.get("neid")) == neid && id(x.get("reply_id")) == 0)) all.add(commentOut(c, true));
            return page(r, all, "comments");
        });
        m.put("/comment/getReply", (r, rest) -> {
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> c : st.list("comment", x -> id(x.get("reply_id")) == r.n("commentId", 0))) all.add(commentOut(c, false));
            return page(r, all, "comments");
        });
        m.put("/comment/check_whether_auth", (r, rest) -> {
            Map<String, Object> n = fo.byNeid(r, r.n("neid", 0));
            return obj("result", (fo.access(r.user, n) & 1) != 0);
        });
        m.put("/comment/get_auth_list", (r, rest) -> {
            Map<String, Object> n = fo.byNeid(r, r.n("neid", 0));
            String q = r.p("query", "").toLowerCase();
            List<Object> all = new ArrayList<>();
            for (Map<String, Object> u : st.list("user", u -> fo.access(u, n) > 0
                    && (String.valueOf(u.get("user_name")).toLowerCase().contains(q) || String.valueOf(u.get("email")).toLowerCase().contains(q))))
                all.add(userOut(u));
            return page(r, all, "contents");
        });
        // privileges
        m.put("/auth/list_by_resource", (r, rest) -> {
            Map<String, Object> n = fo.byNeid(r, r.n("neid", 0));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : st.list("grant", g -> id(g.get("neid")) == id(n.get("id")))) out.add(grantOut(g));
            return out;
        });
        m.put("/auth/batch_create/databox", (r, rest) -> {
            Map<String, Object> n = fo.byNeid(r, r.n("neid", 0));
            fo.need(r, n, 16);
            Object infos = Json.parse(r.need("entry_infos"));
            if (!(infos instanceof List)) throw new Fail(400, "invalid_argument", "entry_infos must be a list");
            for (Object o : (List<Object>) infos) {
                Map<String, Object> e = (Map<String, Object>) o;
                long pid = id(e.get("privilege_id"));
                Map<String, Object> p = privilege(pid);
                if (pid != -1 && p == null) throw new Fail(400, "invalid_argument", "unknown privilege " + pid);
                for (Map<String, Object> g : st.list("grant", g -> id(g.get("neid")) == id(n.get("id")) && id(g.get("agent_id")) == id(e.get("agent_id"))
                        && String.valueOf(e.get("agent_type")).equals(g.get("agent_type")))) st.remove("grant", id(g.get("id")));
                st.add("grant", obj("neid", n.get("id"), "agent_id", id(e.get("agent_id")), "agent_type", String.valueOf(e.get("agent_type")),
                        "privilege_id", pid, "allowed_mask", pid == -1 ? id(e.get("allowed_mask")) : id(p.get("allowed_mask")),
                        "is_subteam_inheritable", Boolean.TRUE.equals(e.get("is_subteam_inheritable")), "granter", r.uid()));
                String text = r.user.get("user_name") + " shared " + FileOps.name((String) n.get("path")) + " with you";
                if ("user".equals(e.get("agent_type")))
                    notify(id(e.get("agent_id")), "share", text, text, n.get("id"), r.base() + "/metadata/databox?neid=" + n.get("id"));
            }
            fo.touch(n, r.uid());
            return obj("result", "success");
        });
        m.put("/auth/batch_delete", (r, rest) -> {
            Object l = Json.parse(r.need("json"));
            for (Object o : l instanceof List ? (List<Object>) l : new ArrayList<>()) {
                Map<String, Object> n = fo.byNeid(r, id(((Map<String, Object>) o).get("neid")));
                if (fo.access(r.user, n) != FileOps.FULL) throw new Fail(403, "no_permission", "you may not change this");
                for (Map<String, Object> g : st.list("grant", g -> id(g.get("neid")) == id(n.get("id")))) st.remove("grant", id(g.get("id")));
            }
            return obj("result", "success");
        });
        m.put("/auth/privilege/list", (r, rest) -> page(r, st.list("privilege", null), "content"));
        m.put("/user_team/search", (r, rest) -> {
            String q = r.p("keyword", r.p("query", "")).toLowerCase(), type = r.p("type", "all");
            List<Object> out = new ArrayList<>();
            if (!"team".equals(type))
                for (Map<String, Object> u : st.list("user", u -> String.valueOf(u.get("account_id")).equals(String.valueOf(r.user.get("account_id")))
                        && (String.valueOf(u.get("user_name")).toLowerCase().contains(q) || String.valueOf(u.get("email")).toLowerCase().contains(q))))
                    out.add(userOut(u));
            if (!"user".equals(type))
                for (Map<String, Object> t : st.list("team", t -> String.valueOf(t.get("name")).toLowerCase().contains(q)))
                    out.add(obj("Id", t.get("id"), "agent_type", "team", "name", t.get("name"), "email", ""));
            return obj("content", out, "contents", out, "size", out.size());
        });
        // messages and notices
        m.put("/msg/list", (r, rest) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> x : st.list("message", x -> mine(x, r))) {
                x.put("read", true);
                out.add(0, obj("id", x.get("id"), "category", x.get("category"), "title", x.get("title"), "body", x.get("body"),
                        "content", x.get("body"), "neid", x.get("neid"), "url", x.get("url"), "ctime", x.get("ctime")));
            }
            return page(r, out, "messages").get("messages");   // the client reads the page as a bare array, ctime as a number
        });
        m.put("/msg/unread", (r, rest) -> obj("num", st.list("message", x -> mine(x, r) && !Boolean.TRUE.equals(x.get("read"))).size()));
        m.put("/notice/pull", (r, rest) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> n : st.list("notice", null)) {
                Map<String, Object> o = noticeOut(r, n);
                if ("unread".equals(r.p("sort")) && Boolean.TRUE.equals(o.get("isviewed"))) continue;
                out.add(o);
            }
            out.sort((a, b) -> Long.compare(id(((Map<String, Object>) b).get("top_index")), id(((Map<String, Object>) a).get("top_index"))));
            return page(r, out, "messages");
        });
        m.put("/notice/viewed", (r, rest) -> {
            Map<String, Object> n = st.get("notice", id(rest.replaceFirst("^/", "")));
            if (n == null) throw new Fail(404, "notice_not_found", "no such notice");
            List<Object> v = (List<Object>) n.computeIfAbsent("viewed_by", k -> new ArrayList<>());
            if (!v.contains(r.uid())) v.add(r.uid());
            return obj("result", "success");
        });
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- the older id-based calls: folders by dirid, files by fileid ----

    Map<String, Object> dir(Req r, String id) {
        long d = Store.num(id);
        return d > 0 ? fo.byNeid(r, d) : fo.at(fo.space(r.user, "self"), "/", false);
    }

    Map<String, Object> oldFile(Map<String, Object> n, boolean search) {
        return obj("fileid", String.valueOf(n.get("id")), "name", FileOps.name((String) n.get("path")),
                "size", search ? FileOps.human(Store.num(n.get("bytes"))) : Store.num(n.get("bytes")),
                "time", FileOps.iso(n.get("ctime")), "uploadtime", FileOps.iso(n.get("ctime")), "modifytime", FileOps.iso(n.get("mtime")),
                "memo", "", "state", 0, "logourl", "", "privilege", search ? "1" : 1);
    }

    void legacyRoutes(Map<String, Handler> m) {
        m.put("/directory/listandcount", (r, rest) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> k : fo.kids(dir(r, rest.replaceFirst("^/", "")), false))
                if (Boolean.TRUE.equals(k.get("is_dir")))
                    out.add(obj("dirid", String.valueOf(k.get("id")), "dirname", FileOps.name((String) k.get("path")), "privilege", 1));
            return obj("list", out, "count", out.size());
        });
        m.put("/file/listrandom", (r, rest) -> {
            String[] p = rest.replaceFirst("^/", "").split("/");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> k : fo.kids(dir(r, p[0]), false)) if (!Boolean.TRUE.equals(k.get("is_dir"))) out.add(oldFile(k, false));
            int pos = p.length > 3 ? Integer.parseInt(p[3]) : 0, cnt = p.length > 4 ? Integer.parseInt(p[4]) : out.size();
            return obj("list", new ArrayList<>(out.subList(Math.min(pos, out.size()), Math.min(out.size(), pos + cnt))), "count", out.size());
        });
        Handler mkdir = (r, rest) -> {
            Map<String, Object> d = dir(r, r.p("parentid", "0"));
            String path = FileOps.join((String) d.get("path"), r.need("dirname"));
            Map<String, Object> n = fo.at((String) d.get("space"), path, false);
            if (n == null) n = fo.mkNode((String) d.get("space"), path, true, r.uid());
            else if (r.path.endsWith("/create")) throw new Fail(409, "file_exists", "the folder exists");
            return obj("result", 1, "dirid", String.valueOf(n.get("id")));
        };
        m.put("/directory/create", mkdir);
        m.put("/directory/uploaddir", mkdir);
        Handler del = (r, rest) -> {
            String id = r.p("dirid", r.p("fileid"));
            if (st.get("upload", Store.num(id)) != null) {
                st.remove("upload", Store.num(id));
                new java.io.File(st.dir, "tmp/" + id).delete();
            } else fo.delete(r, fo.byNeid(r, Store.num(id)));
            return obj("result", 1);
        };
        m.put("/directory/delete", del);
        m.put("/file/delete", del);
        Handler ren = (r, rest) -> {
            fo.rename(r, fo.byNeid(r, Store.num(r.p("dirid", r.p("fileid")))), r.need(r.p("dirname") != null ? "dirname" : "filename"));
            return obj("result", 1);
        };
        m.put("/directory/rename", ren);
        m.put("/file/rename", ren);
        Handler search = (r, rest) -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> n : fo.search(r, null, r.p("key", ""))) if (!Boolean.TRUE.equals(n.get("is_dir"))) out.add(oldFile(n, true));
            return obj("list", out);
        };
        m.put("/search/resourcesearch", search);
        m.put("/search/subresourcesearch", search);
        m.put("/comment/apiview", (r, rest) -> {
            long neid = id(fo.byNeid(r, Store.num(rest.replaceFirst("^/", ""))).get("id"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> c : st.list("comment", x -> id(x.get("neid")) == neid))
                out.add(obj("name", fo.userName(c.get("uid")),
                        "posttime", FileOps.iso(c.get("ctime")), "content", c.get("content")));
            return obj("list", out);
        });
        m.put("/comment/apiadd", (r, rest) -> {
            Map<String, Object> n = fo.byNeid(r, Store.num(r.p("id", rest.replaceFirst("^/", ""))));
            st.add("comment", obj("neid", n.get("id"), "uid", r.uid(), "content", r.need("content"), "reply_id", 0L, "ctime", System.currentTimeMillis()));
            return obj("result", 1);
        });
        m.put("/file/getcodes", (r, rest) -> {
            Map<String, Object> out = saveLink(r, newLink(r), fo.byNeid(r, Store.num(rest.replaceFirst("^/", "").split("/")[0])));
            out.put("result", 1);
            return out;
        });
        m.put("/file/sendtoemail", (r, rest) -> {
            Map<String, Object> d = link(r.need("id"));
            sv.send(r.need("mailAddress"), r.base() + "/link/" + d.get("code") + " " + r.p("content", ""));
            return obj("result", 1);
        });
    }
}
