// Stand-in cloud server: sign-in, sessions, account settings, codes sent by SMS and e-mail, second-step and QR confirmation.
package cloudserver;

import cloudserver.CloudServer.Fail;
import cloudserver.CloudServer.Handler;
import cloudserver.CloudServer.Req;
import cloudserver.CloudServer.Res;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static cloudserver.Json.obj;

@SuppressWarnings("unchecked")
final class Accounts {
    private static final SecureRandom RND = new SecureRandom();
    private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("/user/login", "/user/login_new",
            "/js/module/preview/preview_3d/preview_3d.html", "/client/android/update", "/update", "/sus",
            "/oauth/callback", "/account/loginnorandom", "/2nddomain/loginnorandom", "/account/setlanguage",
            "/captcha/sendemail", "/captcha/check", "/captcha/sendsms", "/captcha/sendSMS", "/account/regInit",
            "/account/validate_mobile", "/account/register_ex", "/tfa/sms", "/tfa/qrcode/new", "/tfa/qrcode/state",
            "/region/get", "/sso/get_ent_login_addr", "/config/get", "/user/password/modify", "/delivery/info",
            "/delivery/metadata", "/dl", "/link"));
    private final CloudServer sv;
    private final Store st;

    Accounts(CloudServer sv) {
        this.sv = sv;
        this.st = sv.store;
    }

    boolean isPublic(String route) {
        return PUBLIC.contains(route) || Pages.PUBLIC.contains(route);
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return Store.hex(b);
    }

    static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(RND.nextInt(10));
        return s.toString();
    }

    /** Finds the session named by the cookie (or query) and its user. */
    void resolveSession(Req r) {
        for (String k : new String[]{CloudServer.SESS, "AUTH_PRO", "PHPSESSID"}) {
            String sid = r.cookies.containsKey(k) ? r.cookies.get(k) : r.p(k);
            Map<String, Object> s = sid == null ? null : st.find("session", "sid", sid);
            if (s != null) {
                r.session = s;
                r.user = st.get("user", Store.num(s.get("uid")));
                if (r.user != null) return;
            }
        }
    }

    Map<String, Object> account(Map<String, Object> user) {
        Map<String, Object> a = st.get("account", Store.num(user.get("account_id")));
        return a == null ? obj() : a;
    }

    Map<String, Object> userByKey(String key) {
        if (key == null || key.isEmpty()) return null;
        for (Map<String, Object> u : st.list("user", null))
            if (key.equalsIgnoreCase(String.valueOf(u.get("email"))) || key.equals(u.get("mobile")) || key.equals(u.get("user_name")))
                return u;
        return null;
    }

    /** A new session for the user; the reply carries the user's data and the session id. */
    Res signIn(Map<String, Object> u) {
        String sid = token(16);
        st.add("session", obj("sid", sid, "uid", u.get("id"), "ctime", System.currentTimeMillis()));
        Map<String, Object> out = userInfo(u);
        out.put(CloudServer.SESS, sid);
        out.put("session", sid);
        // The app keeps the second Set-Cookie value as the web pages' session: it stands second whichever way a
        // client lists repeated headers (the JVM's lists them last first).
        return Res.json(200, out).header("Set-Cookie", "language=en; Path=/").header("Set-Cookie", CloudServer.SESS + "=" + sid + "; Path=/")
                .header("Set-Cookie", "language=en; Path=/");
    }

    Map<String, Object> userInfo(Map<String, Object> u) {
        Map<String, Object> a = account(u);
        return obj("user_id", u.get("id"), "uid", u.get("id"), "account_id", u.get("account_id"),
                "user_name", u.get("user_name"), "email", u.get("email"), "mobile", u.get("mobile"),
                "role", u.get("role"), "used", sv.files.used(u), "quota", Store.num(u.get("quota")),
                "preview_support", true, "second_auth", Boolean.TRUE.equals(u.get("second_auth")),
                "second_auth_type", Boolean.TRUE.equals(u.get("second_auth")) ? 1 : 0,
                "profile_color", u.get("profile_color"), "is_private_dc", Boolean.TRUE.equals(a.get("is_private_dc")),
                "language", "en");
    }

    /** Checks the password (or, for login type 1, the SMS code) and the account state. */
    private Object login(Req r, String key, String password, boolean smsCode) {
        Map<String, Object> u = userByKey(key);
        boolean ok = u != null && !Boolean.TRUE.equals(u.get("disabled")) && (smsCode
                ? matches(String.valueOf(u.get("mobile")), "1", password, true)
                : String.valueOf(u.get("password")).equals(password));
        if (!ok) throw new Fail(401, "account_not_exist_or_invalid", "wrong account or password");
        if (Boolean.FALSE.equals(u.get("email_checked")))
            throw new Fail(401, "email_unchecked", "the e-mail address is not confirmed yet");
        if (Boolean.TRUE.equals(u.get("password_expired"))) {
            String t = token(8);
            u.put("reset_token", t);
            Map<String, Object> body = obj("code", "password is expired", "message", "the password has expired",
                    "extra_info", Json.write(obj("token", t)));
            return Res.json(401, body);
        }
        if (Boolean.TRUE.equals(u.get("second_auth")) && !smsCode) {
            String tid = token(8);
            st.add("tfa", obj("tid", tid, "uid", u.get("id"), "mobile", u.get("mobile")));
            return obj("need_auth", true, "X-LENOVO-TFA-ID", tid, "mobile", u.get("mobile"));
        }
        return signIn(u);
    }

    /** Records a code sent to a phone or mailbox and delivers it to the outbox. */
    String sendCode(String to, String op) {
        String c = digits("reg".equals(op) ? 4 : 6);   // the sign-up form takes a 4-character code
        st.add("code", obj("to", to, "op", op, "code", c, "time", System.currentTimeMillis()));
        sv.send(to, c);
        return c;
    }

    /** The latest unused code sent to that address for that purpose (within 10 minutes), or null. */
    private Map<String, Object> code(String to, String op) {
        List<Map<String, Object>> l = st.list("code", c -> to.equals(c.get("to")) && op.equals(String.valueOf(c.get("op")))
                && c.get("used") == null && System.currentTimeMillis() - Store.num(c.get("time")) < 600000);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** Whether the given code is the one last sent; a match with use set spends it. */
    boolean matches(String to, String op, String given, boolean use) {
        Map<String, Object> c = code(to, op);
        boolean ok = c != null && given != null && c.get("code").equals(given);
        if (ok && use) c.put("used", true);
        return ok;
    }

    void routes(Map<String, Handler> m) {
        m.put("/user/login_new", (r, x) -> login(r, r.p("loginkey"), r.p("password"), "1".equals(r.p("loginType"))));
        m.put("/user/login", (r, x) -> login(r, r.p("username"), r.p("password"), false));
        m.put("/oauth/callback", (r, x) -> login(r, r.p("username"), r.p("password"), false));
        Handler legacy = (r, x) -> {
            Map<String, Object> u = userByKey(r.p("userid", r.p("loginname")));
            if (u == null || !String.valueOf(u.get("password")).equals(r.p("password")))
                throw new Fail(401, "account_not_exist_or_invalid", "wrong account or password");
            String sid = token(16);
            st.add("session", obj("sid", sid, "uid", u.get("id"), "ctime", System.currentTimeMillis()));
            return Res.json(200, obj("result", 1, "issubaccount", r.p("domain") == null ? 0 : 1))
                    .header("Set-Cookie", "AUTH_PRO=" + sid + "; Path=/").header("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
        };
        m.put("/account/loginnorandom", legacy);
        m.put("/2nddomain/loginnorandom", legacy);
        m.put("/account/setlanguage", (r, x) -> obj("result", 1, "language", r.p("lang", "en")));
        m.put("/account/getspace", (r, x) -> obj("result", 1, "used", sv.files.used(r.user), "total", Store.num(r.user.get("quota"))));
        m.put("/user/info/get", (r, x) -> userInfo(r.user));
        m.put("/account/info/get", (r, x) -> {
            Map<String, Object> a = account(r.user);
            return obj("account_id", a.get("id"), "name", a.get("name"), "domain", a.get("domain"),
                    "account_auth_status", Boolean.TRUE.equals(a.get("auth_status")), "is_private_dc", Boolean.TRUE.equals(a.get("is_private_dc")));
        });
        m.put("/account/funs/get", (r, x) -> {
            Map<String, Object> a = account(r.user);
            return obj("disable_personal_space", Boolean.TRUE.equals(a.get("disable_personal_space")),
                    "open_fts", !Boolean.FALSE.equals(a.get("open_fts")), "video_view", !Boolean.FALSE.equals(a.get("video_view")));
        });
        m.put("/account/getsess", (r, x) -> {
            Map<String, Object> out = userInfo(r.user);
            out.put("session", r.session.get("sid"));
            out.put(CloudServer.SESS, r.session.get("sid"));
            return out;
        });
        m.put("/region/get", (r, x) -> obj("domain", r.host, "protocol", "http", "region", st.seed.get("region")));
        m.put("/dc/clouddc/getDcList", (r, x) -> st.seed.getOrDefault("data_centers", new ArrayList<>()));
        m.put("/config/get", (r, x) -> {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) st.seed.getOrDefault("configs", new ArrayList<>())) {
                Map<String, Object> c = (Map<String, Object>) o;
                if (r.p("name") == null || r.p("name").isEmpty() || r.p("name").equals(c.get("name"))) out.add(c);
            }
            return obj("content", out);
        });
        m.put("/sso/get_ent_login_addr", (r, x) -> {
            Map<String, Object> a = st.find("account", "ent_code", r.need("ent_code"));
            if (a == null) throw new Fail(404, "ent_not_found", "unknown enterprise code");
            return obj("ent_login_addr", r.base() + "/oauth/callback?ent=" + a.get("ent_code"));
        });
        m.put("/user/password/modify", (r, x) -> {
            Map<String, Object> u = r.p("token") == null || r.p("token").isEmpty() ? r.user : st.find("user", "reset_token", r.p("token"));
            if (u == null) throw new Fail(401, "Invalid session", "session missing or expired");
            if (r.p("token", "").isEmpty() && !String.valueOf(u.get("password")).equals(r.p("old_password")))
                throw new Fail(403, "old_password_error", "the old password is wrong");
            u.put("password", r.need("password"));
            u.remove("reset_token");
            u.remove("password_expired");
            return obj("result", "success");
        });
        // registration: a captcha handed out encrypted, an SMS code to the mobile, then the new account
        m.put("/account/regInit", (r, x) -> {
            String sid = token(16), cap = digits(4), smsToken = token(8);
            st.add("reg", obj("sid", sid, "sms_token", smsToken, "captcha", cap));
            byte[] key = String.valueOf(st.seed.get("captcha_key")).getBytes(StandardCharsets.UTF_8);
            return obj(CloudServer.SESS + "=", sid, CloudServer.SESS, sid, "SMS_TOKEN", smsToken,
                    "captcha", Store.hex(xxtea(cap.getBytes(StandardCharsets.UTF_8), key)));
        });
        m.put("/captcha/sendSMS", (r, x) -> {
            Map<String, Object> reg = st.find("reg", "sms_token", r.need("sms_token"));
            if (reg == null || !reg.get("captcha").equals(r.p("captcha")))
                throw new Fail(400, "captcha_error", "the picture code is wrong");
            reg.put("mobile", r.need("mobile"));
            sendCode(r.p("mobile"), "reg");
            return obj("result", "success", "msg", "the code was sent to " + r.p("mobile"));
        });
        m.put("/account/validate_mobile", (r, x) -> {
            if (userByKey(r.p("email")) != null || userByKey(r.p("mobile")) != null)
                throw new Fail(409, "account_exists", "the account already exists");
            // an empty captcha only asks whether the account is free, before the SMS code is sent
            if (!r.p("captcha", "").isEmpty() && !matches(r.need("mobile"), "reg", r.p("captcha"), false)) throw new Fail(400, "captcha_error", "the code is wrong");
            return obj("result", "success");
        });
        m.put("/account/register_ex", (r, x) -> {
            String email = r.need("user_slug").replaceFirst("^email:", "");
            if (userByKey(email) != null || userByKey(r.p("mobile")) != null)
                throw new Fail(409, "account_exists", "the account already exists");
            if (!matches(r.need("mobile"), "reg", r.p("captcha"), true)) throw new Fail(400, "captcha_error", "the code is wrong");
            Map<String, Object> a = st.add("account", obj("name", r.p("company", email), "domain", email));
            Map<String, Object> u = st.add("user", obj("account_id", a.get("id"), "email", email, "mobile", r.p("mobile"),
                    "user_name", r.p("user_name", email), "password", r.need("password"), "role", "admin",
                    "quota", Store.num(st.seed.getOrDefault("default_quota", 10737418240L)), "profile_color", "#3F51B5"));
            return obj("result", "success", "user_id", u.get("id"), "account_id", a.get("id"));
        });
        m.put("/captcha/sendemail", (r, x) -> {
            if (userByKey(r.need("email")) == null) throw new Fail(404, "account_not_exist_or_invalid", "no such account");
            sendCode(r.p("email"), r.p("op_type", "0"));
            return obj("result", "success");
        });
        m.put("/captcha/check", (r, x) -> {
            if (!matches(r.need("check_key"), r.p("op_type", "0"), r.p("verify_code"), true))
                throw new Fail(400, "captcha_error", "the code is wrong");
            Map<String, Object> u = userByKey(r.p("check_key"));
            if (u != null && "4".equals(r.p("op_type"))) u.put("email_checked", true);
            return obj("result", "success");
        });
        m.put("/captcha/sendsms", (r, x) -> {
            String mobile = r.need("mobile"), ts = r.need("timestamp");
            String sig = Store.md5((mobile + st.seed.get("sms_salt") + ts + new StringBuilder(mobile).reverse())
                    .getBytes(StandardCharsets.UTF_8));
            if (!sig.equalsIgnoreCase(r.p("sig", ""))) throw new Fail(403, "sig_error", "bad request signature");
            if (userByKey(mobile) == null) throw new Fail(404, "account_not_exist_or_invalid", "no account with that mobile");
            sendCode(mobile, r.p("op_type", "1"));
            return obj("result", "success");
        });
        m.put("/tfa/sms", (r, x) -> {
            String given = r.need("verify_code");
            for (Map<String, Object> t : st.list("tfa", null)) {
                if (matches(String.valueOf(t.get("mobile")), "5", given, true)) {
                    st.remove("tfa", Store.num(t.get("id")));
                    return signIn(st.get("user", Store.num(t.get("uid"))));
                }
            }
            throw new Fail(401, "verifycode_error", "the code is wrong or expired");
        });
        // second-factor devices: each holds a secret for the OCRA challenge answers
        m.put("/tfa/register", (r, x) -> {
            Map<String, Object> d = st.find("tfadev", "device_id", r.need("device_id"));
            if (d == null) d = st.add("tfadev", obj("device_id", r.p("device_id"), "secret", token(10)));
            d.put("uid", r.uid());
            d.put("token", r.p("token"));
            return obj("registered", "YES", "secret", d.get("secret"));
        });
        m.put("/tfa/unregister", (r, x) -> {
            Map<String, Object> d = st.find("tfadev", "device_id", r.need("device_id"));
            if (d != null) st.remove("tfadev", Store.num(d.get("id")));
            return obj("unregister", d != null ? "YES" : "NO");
        });
        m.put("/tfa/registered", (r, x) -> obj("registered", st.find("tfadev", "uid", r.uid()) != null ? "YES" : "NO"));
        m.put("/tfa/qrcode/new", (r, x) -> {
            Map<String, Object> q = st.add("qr", obj("sid", token(8), "challenge", digits(8), "state", "new"));
            return obj("tfa_sid", q.get("sid"), "challenge", q.get("challenge"));
        });
        m.put("/tfa/qrcode/state", (r, x) -> {
            Map<String, Object> q = st.find("qr", "sid", r.need("sid"));
            if (q == null) throw new Fail(404, "invalid_qrcode", "unknown or used QR code");
            return obj("state", q.get("state"), CloudServer.SESS, q.get("session"));
        });
        m.put("/tfa/qrcode/scan_notify", (r, x) -> {
            qr(r).put("state", "scanned");
            return obj("result", "success");
        });
        Handler confirm = (r, x) -> {
            Map<String, Object> q = qr(r);
            String opt = r.p("option", "");
            boolean yes = Arrays.asList("1", "yes", "allow", "confirm", "ok", "true", "login").contains(opt.toLowerCase());
            q.put("state", yes ? "confirmed" : "refused");
            if (yes) {
                String sid = token(16);
                st.add("session", obj("sid", sid, "uid", r.uid(), "ctime", System.currentTimeMillis()));
                q.put("session", sid);
            }
            return obj("result", "success", "state", q.get("state"));
        };
        m.put("/tfa/qrcode/login", confirm);
        m.put("/tfa/login/confirm", confirm);
    }

    /** The pending QR or login request named by sid, whose challenge answer must match a device secret of the user. */
    private Map<String, Object> qr(Req r) {
        Map<String, Object> q = st.find("qr", "sid", r.need("sid"));
        if (q == null || "confirmed".equals(q.get("state")) || "refused".equals(q.get("state")))
            throw new Fail(404, "invalid_qrcode", "unknown or used QR code");
        String answer = r.need("challenge");
        boolean ok = false;
        for (Map<String, Object> d : st.list("tfadev", d -> r.uid().equals(String.valueOf(d.get("uid")))))
            ok |= answer.equals(ocra(String.valueOf(d.get("secret")), String.valueOf(q.get("challenge"))));
        if (!ok) throw new Fail(403, "challenge_error", "the confirmation code does not match");
        return q;
    }

    /** OCRA-1:HOTP-SHA1-6:QN06 (RFC 6287) over a decimal challenge, keyed with the secret's characters as hex. */
    static String ocra(String secret, String challenge) {
        try {
            StringBuilder k = new StringBuilder();
            for (char c : secret.toCharArray()) k.append(Integer.toHexString(c));
            StringBuilder q = new StringBuilder(new BigInteger(challenge, 10).toString(16).toUpperCase());
            while (q.length() < 256) q.append('0');
            byte[] suite = "OCRA-1:HOTP-SHA1-6:QN06".getBytes(StandardCharsets.US_ASCII);
            byte[] msg = new byte[suite.length + 1 + 128];
            System.arraycopy(suite, 0, msg, 0, suite.length);
            byte[] qb = hexBytes(q.toString());
            System.arraycopy(qb, 0, msg, suite.length + 1, qb.length);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(hexBytes(k.toString()), "RAW"));
            byte[] h = mac.doFinal(msg);
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] hexBytes(String hex) {
        byte[] b = new BigInteger("10" + hex, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    /** XXTEA encryption with the length word appended, the form the client decrypts the captcha from. */
    static byte[] xxtea(byte[] data, byte[] key) {
        int[] v = words(data, true), k = words(key, false);
        int n = v.length - 1, z = v[n], y, sum = 0, e, p, q = 6 + 52 / (n + 1);
        while (q-- > 0) {
            sum += 0x9e3779b9;
            e = sum >>> 2 & 3;
            for (p = 0; p < n; p++) {
                y = v[p + 1];
                z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
            }
            y = v[0];
            z = v[n] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
        }
        byte[] out = new byte[v.length * 4];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (v[i >>> 2] >>> ((i & 3) << 3));
        return out;
    }

    private static int[] words(byte[] b, boolean withLength) {
        int n = (b.length + 3) >>> 2;
        int[] w = new int[withLength ? n + 1 : Math.max(n, 4)];
        if (withLength) w[n] = b.length;
        for (int i = 0; i < b.length; i++) w[i >>> 2] |= (b[i] & 0xff) << ((i & 3) << 3);
        return w;
    }
}
