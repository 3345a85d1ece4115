// Stand-in cloud server: the web pages that the app's screens load (message box, sign-up, find password, agreement, template folders).
package cloudserver;

import cloudserver.CloudServer.Fail;
import cloudserver.CloudServer.Handler;
import cloudserver.CloudServer.Req;
import cloudserver.CloudServer.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static cloudserver.Json.obj;
import static cloudserver.Social.esc;

@SuppressWarnings("unchecked")
final class Pages {
    static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("/user/reg", "/user/find_password", "/agreement.html"));
    /** The pages' script: post(url, form, ok) sends the form's fields and hands on the JSON answer, else shows its message. */
    private static final String SCRIPT = "<p id=msg></p><script>function say(t){document.getElementById('msg').textContent=t}"
            + "function post(u,f,ok){var x=new XMLHttpRequest();x.open('POST',u);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
            + "x.onload=function(){var j=JSON.parse(x.responseText);if(x.status==200)ok(j);else say(j.message)};"
            + "x.send(new URLSearchParams(new FormData(f)).toString())}</script>";
    private final CloudServer sv;
    private final Store st;
    private final FileOps fo;

    Pages(CloudServer sv) {
        this.sv = sv;
        this.st = sv.store;
        this.fo = sv.files;
    }

    static Res html(String title, String body) {
        return Res.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>");
    }

    /** The folder templates kept in the seed. */
    List<Object> templates() {
        return (List<Object>) st.seed.getOrDefault("folder_templates", new ArrayList<>());
    }

    void routes(Map<String, Handler> m) {
        // the user's messages, newest first, now read; each hands the message box bridge what it opens
        m.put("/mobile/messageBox.html", (r, rest) -> {
            StringBuilder h = new StringBuilder("<ul>");
            List<Map<String, Object>> mine = st.list("message", x -> sv.social.mine(x, r));
            Collections.reverse(mine);
            for (Map<String, Object> x : mine) {
                x.put("read", true);
                long neid = Store.num(x.get("neid"));
                String url = Objects.toString(x.get("url"), "");
                h.append("<li><a href='#' onclick='BoxMessage.filePreview(this.dataset.m);return false' data-m=\"")
                        .append(esc(Json.write(obj("category", x.get("category"), "url", url, "ctime", x.get("ctime"))))).append("\">")
                        .append(esc(x.get("title"))).append("</a> ").append(esc(Objects.toString(x.get("body"), "")));
                Map<String, Object> d = neid > 0 ? st.find("delivery", "neid", neid) : null;
                if (d != null) h.append(" <a href='#' onclick='BoxMessage.toShareLink(this.dataset.l);return false' data-l=\"")
                        .append(esc(Json.write(sv.social.linkOut(r, d)))).append("\">Link</a>");
                h.append("</li>");
            }
            return html("Messages", h.append("</ul><a href='#' onclick='BoxMessage.toBack()'>Back</a>").toString());
        });
        // sign-up: the picture code of a new registration, its SMS code, then the account (the stand-in's sign-up steps)
        m.put("/user/reg", (r, rest) -> {
            String token = (String) ((Map<String, Object>) m.get("/account/regInit").handle(r, "")).get("SMS_TOKEN");
            return html("Sign up", "<form id=a onsubmit=\"post('/captcha/sendSMS',a,function(j){b.mobile.value=a.mobile.value;say(j.msg)});return false\">"
                    + "<input type=hidden name=sms_token value='" + token + "'>Mobile <input name=mobile><br>Picture code <b>"
                    + st.find("reg", "sms_token", token).get("captcha") + "</b> <input name=captcha> <button>Send SMS code</button></form>"
                    + "<form id=b onsubmit=\"post('/account/register_ex',b,function(){Regist.registSucceed(b.user_slug.value,b.password.value)});return false\">"
                    + "<input type=hidden name=mobile>E-mail <input name=user_slug><br>SMS code <input name=captcha><br>"
                    + "Password <input name=password type=password><br>Name <input name=user_name><br>Company <input name=company><br>"
                    + "<button>Sign up</button></form>" + SCRIPT);
        });
        // find password: without a code, sends one to the account's mobile; with it, sets the new password
        m.put("/user/find_password", (r, rest) -> {
            if (!"POST".equals(r.method))
                return html("Find password", "<form id=f onsubmit=\"post('/user/find_password',f,function(j){if(j.result=='success')"
                        + "FindPassword.findPasswordSucceed();else say(j.message)});return false\">E-mail or mobile <input name=account> "
                        + "<button>Send SMS code</button><br>SMS code <input name=captcha><br>New password <input name=password type=password><br>"
                        + "<button>Set password</button></form>" + SCRIPT);
            Map<String, Object> u = sv.accounts.userByKey(r.need("account"));
            if (u == null) throw new Fail(404, "account_not_exist_or_invalid", "no such account");
            String mobile = String.valueOf(u.get("mobile"));
            if (r.p("captcha", "").isEmpty()) {
                sv.accounts.sendCode(mobile, "find");
                return obj("result", "sent", "message", "the code was sent by SMS");
            }
            if (!sv.accounts.matches(mobile, "find", r.p("captcha"), true)) throw new Fail(400, "captcha_error", "the code is wrong");
            u.put("password", r.need("password"));
            return obj("result", "success");
        });
        m.put("/agreement.html", (r, rest) -> {
            StringBuilder h = new StringBuilder();
            for (Object p : (List<Object>) st.seed.getOrDefault("agreement", new ArrayList<>())) h.append("<p>").append(esc(p)).append("</p>");
            return html("User agreement", h.toString());
        });
        // template folders: the page offers the seed's trees; its post makes the chosen tree under the folder
        m.put("/m/createFolderCatalog", (r, rest) -> {
            Map<String, Object> dir = fo.need(r, fo.target(r, r.p("path", "/"), false), 32);
            if (!"POST".equals(r.method)) {
                StringBuilder h = new StringBuilder("<form id=f onsubmit=\"post('/m/createFolderCatalog',f,function(){BoxTemplateFolder.toBack()});return false\">"
                        + "<input type=hidden name=path value=\"" + esc(dir.get("path")) + "\"><input type=hidden name=path_type value=\""
                        + esc(dir.get("path_type")) + "\">");
                for (Object o : templates()) {
                    Map<String, Object> t = (Map<String, Object>) o;
                    h.append("<label><input type=radio name=template value=\"").append(esc(t.get("name"))).append("\">").append(esc(t.get("name")))
                            .append(": ").append(esc(String.join(", ", (List<String>) (List<?>) t.get("folders")))).append("</label><br>");
                }
                return html("Template folders in " + dir.get("path"), h.append("<button>Create</button></form>").append(SCRIPT).toString());
            }
            Map<String, Object> t = null;
            for (Object o : templates()) if (r.need("template").equals(((Map<String, Object>) o).get("name"))) t = (Map<String, Object>) o;
            if (t == null) throw new Fail(404, "template_not_found", "no such template");
            List<Object> made = new ArrayList<>();
            for (Object f : (List<Object>) t.get("folders")) {
                String path = FileOps.join((String) dir.get("path"), (String) f);
                Map<String, Object> n = fo.at((String) dir.get("space"), path, false);
                made.add(fo.meta(n != null ? n : fo.mkNode((String) dir.get("space"), path, true, r.uid()), r.user));
            }
            return obj("result", "success", "content", made);
        });
    }
}
