/*
 * Stand-in for the dating site (stubs/server, see README "Stand-ins in stubs/"): its PHP endpoints can't
 * be had, so this small server answers them from state in memory built by the app's own requests.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the dating site (its PHP endpoints can't be had): a small HTTP server on the JDK's
 * HttpServer, answering on 127.0.0.1 the JSON that the app reads, computed from in-memory state that
 * the app's own requests built (users, photos, likes, guests, lists, first steps, messages, filters).
 * The catalogues users pick from (cities, works, interests, programs/events/places, full-search
 * criteria, site texts) are seeded from site-data.json beside this package.
 * Protocol (shared with api.ApiClient): the Cookie header carries "token"; with the client's auth 1
 * it also carries user_id, user_email and user_password, and the reply then holds a fresh "token".
 * An unknown token answers 401; stale credentials answer 401 with "error": 2. Lists page with p,
 * answer "error" 3 (end) or 4 (empty), and "hash_ok": true when the sent hash is still current.
 * Start: java -cp <classes>:<android-all.jar> server.SiteServer 8080; tests: SiteServer.start().
 */
public class SiteServer {

    static final int PAGE = 20;
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("login.php", "lostpass.php", "signup.php",
            "busy_info.php", "confirm_email.php", "js/ajax/search_city.php", "js/ajax/work_search.php", "js/ajax/interes_search.php"));

    static class User {
        int id, pol, verified = 1;
        String email, pass, username, city = "", birth = "", newEmail = "", saveToken = "", power = "", activeText = "";
        long seen, created, activeTime;
        boolean deleted, paid;
        double la, lo;
        JSONObject anketa = new JSONObject(), ish = new JSONObject(), likes = new JSONObject(), settings = new JSONObject();
        JSONObject filter = new JSONObject(), toto = new JSONObject(), pm = new JSONObject();
        List<Media> photos = new ArrayList<>();
        Set<Integer> interests = new LinkedHashSet<>(), programs = new LinkedHashSet<>();
        List<String> tags = new ArrayList<>();
        Set<Integer> matchesSeen = new HashSet<>();
        long shown;          // the visit time others see while it is hidden (power 1, 6)
        JSONObject single;   // a one-off search (single=1) kept as the current one until a filter is saved
    }

    static class Media {
        int id, owner;
        String name, desc = "";
        byte[] data;
    }

    /** A relation between two users: like, guest, list (value = list type), step (value = reply),
     *  toto (value = mark), medialike (value = media id), hide, lock, answer, listok. */
    static class Rel {
        int id, from, to, value;
        String kind;
        long time;
        boolean seen, notified;
    }

    static class Msg {
        int id, from, to, type, replyId, status = 1, edit;
        String body;
        long time, readTime;
        boolean readReported, editReported = true;
        Set<Integer> hiddenFor = new HashSet<>();
    }

    /** One request: its parameters (array keys without their [..]), files and cookies. */
    static class Req {
        Map<String, List<String>> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> cookies = new HashMap<>();
        String site;
        User me;

        String s(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        int i(String key) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        List<String> list(String key) {
            List<String> v = params.get(key);
            return v == null ? new ArrayList<String>() : v;
        }

        boolean has(String key) {
            return params.containsKey(key);
        }
    }

    private static SiteServer instance;

    final JSONObject data;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<Rel> rels = new ArrayList<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<Integer, Media> media = new HashMap<>();
    final Map<Integer, String[]> interests = new LinkedHashMap<>();   // id -> {title, category}
    final Map<Integer, JSONObject> catalogue = new LinkedHashMap<>(); // programs, events, places
    final Map<String, Long> typing = new HashMap<>();
    final Map<String, String> onlineSent = new HashMap<>();              // "me>partner" -> status last sent to that chat
    final Map<String, String[]> tagCodes = new LinkedHashMap<>();       // tag title -> {like_* or dislike_* field, code}
    final Map<String, String> mailCodes = new HashMap<>();              // address -> code of its confirm link
    final Set<String> confirmedMail = new HashSet<>();
    final List<String[]> reports = new ArrayList<>();
    /** The last mail the site "sent" (also printed to the log): a confirm link on the site's own address. */
    public volatile String lastMail;
    /** Version code of the app release the site offers for download (site-data.json). */
    public volatile int appVersionCode;
    /** The notice of technical works: while set, the site's calls answer 503 with a plain page and busy_info.php gives it. */
    public volatile String busyNotice;
    int nextId = 1;
    HttpServer http;

    SiteServer() throws Exception {
        String file = System.getProperty("site.data", "stubs/server/site-data.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        appVersionCode = data.optInt("app_version_code", 1);
        JSONArray cats = data.getJSONArray("interest_categories");
        for (int c = 0; c < cats.length(); c++) {
            JSONArray titles = cats.getJSONObject(c).getJSONArray("interests");
            for (int t = 0; t < titles.length(); t++) {
                interests.put(interests.size() + 1, new String[]{titles.getString(t), cats.getJSONObject(c).getString("id")});
            }
        }
        JSONObject tags = data.getJSONObject("tags");
        for (java.util.Iterator<String> g = tags.keys(); g.hasNext(); ) {
            String field = g.next();
            for (java.util.Iterator<String> c = tags.getJSONObject(field).keys(); c.hasNext(); ) {
                String code = c.next();
                tagCodes.put(tags.getJSONObject(field).getString(code), new String[]{field, code});
            }
        }
        JSONArray programs = data.getJSONArray("programs");
        for (int p = 0; p < programs.length(); p++) {
            catalogue.put(programs.getJSONObject(p).getInt("id"), programs.getJSONObject(p));
        }
        nextId = 1000;
    }

    public static void main(String[] args) throws Exception {
        SiteServer server = new SiteServer();
        server.listen(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Site stand-in on http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
    }

    /** Starts the stand-in once per JVM on a free port and points site.url at it. */
    public static synchronized SiteServer start() {
        try {
            if (instance == null) {
                instance = new SiteServer();
                instance.listen(0);
            }
            System.setProperty("site.url", "http://127.0.0.1:" + instance.http.getAddress().getPort() + "/");
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void listen(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::serve);
        http.start();
    }

    // ---------------------------------------------------------------- transport

    void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
            Req q = parse(ex);
            byte[] file = null;
            String type = "application/json; charset=utf-8";
            int[] status = {200};
            JSONObject reply = null;
            synchronized (this) {
                if (!path.endsWith(".php")) {
                    file = fileAt(path);
                    type = path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") || path.endsWith(".m4a") ? "audio/mp4" : "image/jpeg";
                } else if (busyNotice != null && !path.equals("busy_info.php")) {
                    status[0] = 503;
                    file = "<html><body>Технические работы</body></html>".getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else if (data.getJSONObject("pages").has(path) && !"POST".equals(ex.getRequestMethod())) {
                    file = ("<html><body><p>" + data.getJSONObject("pages").getString(path) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else {
                    reply = dispatch(path, q, status);
                }
            }
            if (reply != null) {
                file = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else if (file == null) {
                status[0] = 404;
                file = new byte[0];
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status[0], file.length == 0 ? -1 : file.length);
            ex.getResponseBody().write(file);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static Req parse(HttpExchange ex) throws Exception {
        Req q = new Req();
        q.site = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) q.cookies.put(part.substring(0, eq).trim(), URLDecoder.decode(part.substring(eq + 1).trim(), "UTF-8"));
            }
        }
        form(q, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            multipart(q, body, "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else {
            form(q, new String(body, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void form(Req q, String text) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            add(q, key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static void add(Req q, String key, String value) {
        key = key.replaceAll("\\[\\d*\\]$", "");
        if (!q.params.containsKey(key)) q.params.put(key, new ArrayList<String>());
        q.params.get(key).add(value);
    }

    static void multipart(Req q, byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                q.files.put(name.group(1), bytes);
            } else {
                add(q, name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Uploaded photos and voice files, found by their stored name whatever folder the app puts before it; the default photos and notification icons. */
    byte[] fileAt(String path) {
        if (path.matches("images/new/no_photo.*\\.png")) return placeholder(path.startsWith("images/new/no_photo1") ? 0xF2B8C6 : 0xA9C8E8);
        if (path.matches("images/new/[a-z_]+\\.png")) return placeholder(0x404040 | (path.hashCode() & 0xBFBFBF)); // one colour an icon
        String last = path.substring(path.lastIndexOf('/') + 1);
        String name = last.replaceAll("\\.[a-z0-9]+$", "").replaceAll("_(thumb|toto|big)$", "");
        for (Media m : media.values()) {
            if (m.name.equals(name)) return m.data;
        }
        return null;
    }

    // ---------------------------------------------------------------- dispatcher

    JSONObject dispatch(String path, Req q, int[] status) throws Exception {
        User me = users.get(tokens.get(q.cookies.get("token")));
        String token = null;
        int credId = toInt(q.cookies.get("user_id"));
        if (credId != 0 && q.cookies.containsKey("user_password") && !OPEN.contains(path)) {
            User u = users.get(credId);
            if (u == null || !u.email.equalsIgnoreCase(q.cookies.get("user_email")) || !u.pass.equals(q.cookies.get("user_password"))) {
                status[0] = 401;
                return o("error", 2);
            }
            me = u;
            token = newToken(u);
        }
        if (me == null && !OPEN.contains(path)) {
            status[0] = 401;
            return o("error", 1);
        }
        q.me = me;
        if (me != null) me.seen = now();
        JSONObject r = route(path.replaceFirst("^js/ajax/", "ajax/"), q);
        if (token != null) r.put("token", token);
        return r;
    }

    JSONObject route(String path, Req q) throws Exception {
        switch (path) {
            case "auth_app.php": return authApp(q);
            case "login.php": return login(q);
            case "lostpass.php": return lostPass(q);
            case "signup.php": return signup(q);
            case "busy_info.php": return busyNotice == null ? new JSONObject() : o("response", 1, "response_text", busyNotice);
            case "my_verify.php": return verify(q);
            case "confirm_email.php": return confirmEmail(q);
            case "my_checktrust.php": return checkTrust(q);
            case "my_pms_locked.php": return locked(q);
            case "my_pms_answer.php": return answer(q);
            case "my_logout.php": return logout(q);
            case "my_account.php": return account(q);
            case "my_account_delete.php": return deleteAccount(q);
            case "complaint.php": return complaint(q);
            case "about.php": return about(q);
            case "my_main.php": return main(q);
            case "notify.php": return o("error", 0, "notify", notifications(q.me, true));
            case "search_people.php": return search(q, false);
            case "location_people.php": return search(q, true);
            case "search_filter.php": return searchFilter(q);
            case "ajax/search_filter_full.php": return fullBlock(q);
            case "my_filter.php": return totoFilter(q);
            case "my_filter_pm.php": return pmFilter(q);
            case "inactive.php": return inactive(q);
            case "profile.php": return profile(q);
            case "my_profedit.php": return profEdit(q);
            case "my_likedislike.php": return likeDislike(q);
            case "ajax/interes_pages.php": return interestPage(q);
            case "ajax/interes_add.php": return interestAdd(q);
            case "ajax/interes_delete.php": return interestDelete(q);
            case "ajax/lidedislike_add.php": return tagAdd(q);
            case "ajax/likes.php": return like(q);
            case "my_likes.php": return likes(q);
            case "my_likes_photo.php": return photoLikes(q);
            case "ajax/media_like.php": return mediaLike(q);
            case "ajax/media_avatar.php": case "ajax/media_delete.php": case "ajax/media_desc_edit.php": case "imagerotate.php":
                return mediaEdit(path, q);
            case "my_photo_upload2.php": return upload(q);
            case "my_guests.php": return guests(q);
            case "my_list.php": return myList(q);
            case "my_list_ok.php": return matches(q);
            case "my_list_added.php": return added(q);
            case "ajax/list.php": return listEdit(q);
            case "my_first_step.php": return firstStep(q);
            case "im_load.php": return im(q);
            case "im_voice_upload.php": return voice(q);
            case "im_photo_upload.php": return chatPhoto(q);
            case "toto.php": return toto(q);
            case "events.php": return programs(q, 1, "events");
            case "places.php": return programs(q, 2, "places");
            case "programs.php": return programs(q, 0, "programs");
            case "event.php": case "place.php": case "program.php": return program(q);
            case "ajax/locator_update.php": return locator(q);
            case "ajax/search_city.php": return suggest("city_list", data.getJSONArray("cities"), q.s("city_title"));
            case "ajax/work_search.php": return suggest("work_list", works(), q.s("work_title"));
            case "ajax/interes_search.php": return suggest("interes_list", interestTitles(), q.s("interes_title"));
            default: return o("error", 1, "error_message", "Неизвестный адрес " + path);
        }
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int k = 0; k < kv.length; k += 2) j.put((String) kv[k], kv[k + 1]);
        return j;
    }

    static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String sha(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The stored password: salted with the user's id, which an address change keeps. */
    static String passHash(User u, String password) throws Exception {
        return sha(u.id + ":" + password);
    }

    static String date(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(time * 1000));
    }

    String newToken(User u) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, u.id);
        return t;
    }

    Rel rel(String kind, int from, int to) {
        for (Rel r : rels) if (r.kind.equals(kind) && r.from == from && r.to == to) return r;
        return null;
    }

    List<Rel> rels(String kind, int from, int to) {
        List<Rel> out = new ArrayList<>();
        for (int k = rels.size() - 1; k >= 0; k--) {
            Rel r = rels.get(k);
            if (r.kind.equals(kind) && (from == 0 || r.from == from) && (to == 0 || r.to == to)) out.add(r);
        }
        return out;
    }

    Rel put(String kind, int from, int to, int value) {
        Rel r = rel(kind, from, to);
        if (r == null) {
            r = new Rel();
            r.id = nextId++;
            r.kind = kind;
            r.from = from;
            r.to = to;
            rels.add(r);
        }
        r.value = value;
        r.time = now();
        r.seen = false;
        return r;
    }

    void drop(String kind, int from, int to) {
        Rel r = rel(kind, from, to);
        if (r != null) rels.remove(r);
    }

    /** The owner's list type for a user: 0 white ("Возможные"), 1 "Не в моем вкусе", 2 black; -1 none. */
    int listType(int owner, int user) {
        Rel r = rel("list", owner, user);
        return r == null ? -1 : r.value;
    }

    /** How many users the owner keeps in the list of this type. */
    int listCount(User owner, int type) {
        int n = 0;
        for (Rel r : rels("list", owner.id, 0)) if (r.value == type) n++;
        return n;
    }

    boolean visible(User viewer, User u) {
        return u != null && !u.deleted && u.id != viewer.id && listType(u.id, viewer.id) != 2;
    }

    int age(User u) {
        String[] p = u.birth.split("\\.");
        if (p.length < 3) return 0;
        Calendar c = Calendar.getInstance();
        int age = c.get(Calendar.YEAR) - toInt(p[0]);
        if (c.get(Calendar.MONTH) + 1 < toInt(p[1]) || (c.get(Calendar.MONTH) + 1 == toInt(p[1]) && c.get(Calendar.DAY_OF_MONTH) < toInt(p[2]))) age--;
        return age;
    }

    /** The visit time others see: the real one; while hidden the one sent by hand or by writing (power 1, 6), none (2). */
    long visit(User u) {
        return u.power.contains("2") ? 0 : u.power.matches(".*[16].*") ? u.shown : u.seen;
    }

    boolean online(User u) {
        return now() - visit(u) < 600;
    }

    String lastSeen(User u) {
        if (visit(u) == 0) return "";
        if (online(u)) return "Сейчас на сайте";
        return (u.pol == 1 ? "Была " : "Был ") + date(visit(u));
    }

    /** Age as others see it: 0 (not shown) while the birth date is hidden. */
    int shownAge(User u) {
        return u.settings.optInt("b_hide") == 1 ? 0 : age(u);
    }

    Media avatar(User u) {
        return u.photos.isEmpty() ? null : u.photos.get(0);
    }

    /** The photo path the list screens put after the site address. */
    String photoPath(User u) {
        Media m = avatar(u);
        return m == null ? "images/new/no_photo" + u.pol + ".png" : "photos/" + u.id + "/" + m.name + "_toto.jpg";
    }

    JSONObject author(User viewer, User u) throws Exception {
        int list = listType(viewer.id, u.id);
        return o("profile_id", u.id, "profile_photo", photoPath(u), "profile_age", shownAge(u), "profile_username", u.username,
                "profile_online", online(u) ? 1 : 0, "profile_pol", u.pol, "profile_city", u.city,
                "in_list", list + 1, "in_list_to", listType(u.id, viewer.id) + 1,
                "profile_anketa", u.city + (u.anketa.optString("professia").isEmpty() ? "" : ", " + u.anketa.optString("professia")),
                "profile_cel", goals(u), "info_viewprofile_num", rels("guest", u.id, viewer.id).size(),
                "msg_visible", u.power.contains("7") ? 7 : 0, "distance", distance(viewer, u));
    }

    JSONObject wrap(User viewer, User u) throws Exception {
        return o("author", author(viewer, u));
    }

    String goals(User u) {
        String cel = u.ish.optString("ish_cel");
        return cel.contains("1") && cel.contains("2") ? "Общение и дружба, серьезные отношения"
                : cel.contains("2") ? "Серьезные отношения" : cel.contains("1") ? "Общение и дружба" : "";
    }

    String distance(User a, User b) {
        if ((a.la == 0 && a.lo == 0) || (b.la == 0 && b.lo == 0)) return "";
        double dLa = Math.toRadians(b.la - a.la), dLo = Math.toRadians(b.lo - a.lo);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(Math.toRadians(a.la)) * Math.cos(Math.toRadians(b.la)) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        double km = 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
        return km < 1 ? Math.round(km * 1000) + " м" : String.format(Locale.US, "%.1f км", km);
    }

    /** One page (p, from 1) of rows; error 3 at the end, 4 when empty; hash_ok when the sent hash matches. */
    JSONObject page(Req q, List<JSONObject> rows, JSONObject extra) throws Exception {
        int p = Math.max(1, q.i("p"));
        JSONArray list = new JSONArray();
        for (int k = (p - 1) * PAGE; k < Math.min(rows.size(), p * PAGE); k++) list.put(rows.get(k));
        JSONObject r = extra == null ? new JSONObject() : extra;
        r.put("list", list);
        r.put("error", rows.isEmpty() ? 4 : p * PAGE >= rows.size() ? 3 : 0);
        return hashed(q, r, p == 1);
    }

    JSONObject hashed(Req q, JSONObject r, boolean first) throws Exception {
        if (!first) return r;
        String hash = sha(r.toString()).substring(0, 16);
        if (hash.equals(q.s("hash"))) return o("hash_ok", true, "error", r.optInt("error"), "hash", hash);
        r.put("hash", hash);
        return r;
    }

    /** A delete answers without a list: the screens drop the deleted rows themselves. */
    JSONObject deleted(Req q, String kind, boolean byMe) throws Exception {
        delete(q, kind, byMe);
        return o("error", 0);
    }

    void delete(Req q, String kind, boolean byMe) {
        for (String id : q.list("info_delete")) {
            for (Rel r : new ArrayList<>(rels)) {
                if (r.kind.equals(kind) && (r.id == toInt(id) || (byMe ? r.to : r.from) == toInt(id))
                        && (byMe ? r.from : r.to) == q.me.id) rels.remove(r);
            }
        }
    }

    JSONArray works() {
        JSONArray all = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        JSONArray seeded = data.optJSONArray("works");
        for (int k = 0; k < seeded.length(); k++) seen.add(seeded.optString(k));
        for (User u : users.values()) if (!u.anketa.optString("professia").isEmpty()) seen.add(u.anketa.optString("professia"));
        for (String w : seen) all.put(w);
        return all;
    }

    JSONArray interestTitles() {
        JSONArray all = new JSONArray();
        for (String[] i : interests.values()) all.put(i[0]);
        return all;
    }

    static JSONObject suggest(String key, JSONArray all, String prefix) throws Exception {
        JSONArray out = new JSONArray();
        for (int k = 0; k < all.length(); k++) {
            if (all.getString(k).toLowerCase(Locale.ROOT).startsWith(prefix.trim().toLowerCase(Locale.ROOT))) out.put(all.getString(k));
        }
        return o(key, out, "error", 0);
    }

    JSONArray interestList(User viewer, User u) throws Exception {
        JSONArray a = new JSONArray();
        for (int id : u.interests) {
            a.put(o("interes_id", id, "interes_title", interests.get(id)[0], "obshee", viewer.interests.contains(id) ? 1 : 0,
                    "interes_simmilar", viewer.interests.contains(id) ? 1 : 0));
        }
        return a;
    }

    JSONArray programList(User viewer, User u, int type) throws Exception {
        JSONArray a = new JSONArray();
        for (int id : u.programs) {
            JSONObject p = catalogue.get(id);
            if (type >= 0 && p.getInt("type") != type) continue;
            a.put(o("program_id", id, "program_title", p.getString("title"), "program_type", p.getInt("type"),
                    "program_simmilar", viewer.programs.contains(id) ? 1 : 0, "obshee", viewer.programs.contains(id) ? 1 : 0));
        }
        return a;
    }

    List<User> others(User me) {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) if (visible(me, u)) out.add(u);
        Collections.reverse(out);
        return out;
    }

    // ---------------------------------------------------------------- entry and account

    JSONObject authApp(Req q) throws Exception {
        q.me.settings.put("push_id", q.s("PushID"));
        if (q.me.deleted) {
            return o("profile_delete", 1, "profile_id", q.me.id, "profile_username", q.me.username,
                    "error_header_text", "Профиль удален", "error_message_text", "Ваш профиль удален. Его можно восстановить.",
                    "error_submit_btn", "Восстановить");
        }
        return o("profile_ok", 1);
    }

    JSONObject session(User u) throws Exception {
        return o("error", 0, "user_id", u.id, "user_pol", u.pol, "email", u.email, "password", u.pass,
                "user_photo", avatar(u) == null ? "" : avatar(u).name, "user_username", u.username, "token", newToken(u));
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    JSONObject login(Req q) throws Exception {
        User u = byEmail(q.s("email"));
        if (u == null || !u.pass.equals(passHash(u, q.s("password")))) {
            return o("error", 1, "error_message", "Неверный e-mail или пароль");
        }
        return session(u);
    }

    JSONObject lostPass(Req q) throws Exception {
        User u = byEmail(q.s("user_email"));
        return o("lostpass", 1, "lostpass_body", u == null ? "Пользователь с e-mail " + q.s("user_email") + " не найден"
                : "Инструкция по восстановлению пароля отправлена на " + u.email);
    }

    JSONObject signup(Req q) throws Exception {
        if (!q.s("task").equals("step2do")) {
            return q.i("agree") == 0 ? o("agree_body1", data.getString("agree_body1")) : o("agree_body2", data.getString("agree_body2"));
        }
        String email = q.s("signup_email").trim();
        String error = null, field = null;
        if (q.s("signup_username").trim().isEmpty()) { error = "Укажите имя"; field = "signup_username"; }
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { error = "Некорректный e-mail"; field = "signup_email"; }
        else if (byEmail(email) != null) { error = "Этот e-mail уже зарегистрирован"; field = "signup_email"; }
        else if (q.s("signup_password").length() < 6) { error = "Пароль должен быть не короче 6 символов"; field = "signup_password"; }
        else if (q.s("signup_city").trim().isEmpty()) { error = "Укажите город"; field = "signup_city"; }
        if (error != null) return o("error", 1, "error_message", error, "error_type", field);
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.pass = passHash(u, q.s("signup_password"));
        u.username = q.s("signup_username").trim();
        u.city = q.s("signup_city").trim();
        u.pol = q.i("signup_pol");
        u.birth = q.s("birzday");
        u.created = u.seen = now();
        u.verified = 0;
        u.anketa.put("imya", u.username).put("city", u.city).put("birzday", u.birth).put("pol", u.pol);
        users.put(u.id, u);
        return session(u);
    }

    JSONObject verify(Req q) throws Exception {
        User me = q.me;
        String task = q.s("task");
        if (me.saveToken.isEmpty()) me.saveToken = UUID.randomUUID().toString();
        JSONObject r = o("error", 0, "current_email", me.email, "user_verified", me.verified, "save_token", me.saveToken);
        r.put("newemail", me.newEmail.isEmpty() ? me.email : me.newEmail);
        if (task.equals("dosave")) {
            if (!q.s("sv_tkn").equals(me.saveToken) || byEmail(q.s("user_newemail")) != null) return o("error", 1, "change_email", 1, "current_email", me.email);
            me.newEmail = q.s("user_newemail").trim();
            task = "resend";
        }
        String mail = me.newEmail.isEmpty() ? me.email : me.newEmail;
        if (task.equals("resend")) {
            String code = UUID.randomUUID().toString().substring(0, 8);
            mailCodes.put(mail.toLowerCase(Locale.ROOT), code);
            lastMail = "Письмо на " + mail + ": подтвердите адрес, перейдя по ссылке " + q.site + "confirm_email.php?email="
                    + java.net.URLEncoder.encode(mail, "UTF-8") + "&code=" + code;
            System.out.println(lastMail);
            r.put("resend", 1).put("newemail", mail).put("domain", mail.substring(mail.indexOf('@') + 1));
        } else if (task.equals("docheck") && !confirmedMail.contains(mail.toLowerCase(Locale.ROOT)) && (me.verified != 1 || !me.newEmail.isEmpty())) {
            r.put("error", 1).put("docheck", 1).put("app_message_title", "Не подтверждено")
                    .put("app_message", "Адрес " + mail + " еще не подтвержден. Откройте письмо и перейдите по ссылке в нем.");
        } else if (task.equals("docheck")) {
            me.email = mail;
            me.newEmail = "";
            me.verified = 1;
            r.put("docheck", 1).put("newemail", me.email);
        }
        return r;
    }

    /** The link of a confirmation mail, followed by the user: confirms the address it was sent to. */
    JSONObject confirmEmail(Req q) throws Exception {
        String mail = q.s("email").trim().toLowerCase(Locale.ROOT);
        if (!mailCodes.containsKey(mail) || !mailCodes.get(mail).equals(q.s("code"))) return o("error", 1, "error_message", "Ссылка недействительна");
        mailCodes.remove(mail);
        confirmedMail.add(mail);
        for (User u : users.values()) if (u.email.equalsIgnoreCase(mail) && u.newEmail.isEmpty()) u.verified = 1;
        return o("error", 0, "confirmed", 1, "email", mail);
    }

    JSONObject checkTrust(Req q) throws Exception {
        User target = users.get(q.i("user_id"));
        if (target == null) return o("error_page", 1, "error_header_text", "Профиль не найден", "error_message_text", "Профиль удален", "error_submit_btn", "Закрыть");
        if (!q.me.paid) return o("error_page", 1, "error_header_text", "Проверка на честность", "error_message_text", "Проверка доступна с подключенными возможностями", "error_submit_btn", "Подключить возможности");
        int used = rels("trust", q.me.id, 0).size();
        if (!q.s("task").equals("docheck")) return o("trust_num", Math.max(0, 3 - used));
        if (used >= 3) return o("error_page", 1, "error_header_text", "Проверки закончились", "error_message_text", "Все проверки использованы", "error_submit_btn", "Продлить возможности");
        put("trust", q.me.id, target.id, 1);
        Set<Integer> others = new HashSet<>();
        int sent = 0;
        long last = 0;
        for (Msg m : msgs) {
            if (m.from == target.id && m.to != q.me.id && now() - m.time < 30L * 86400) {
                others.add(m.to);
                sent++;
                last = Math.max(last, m.time);
            }
        }
        JSONObject r = o("result", 1, "check_result", others.isEmpty() ? 1 : -1, "result_date", date(now()),
                "result_vs", others.isEmpty() ? "<b>" + target.username + "</b> не писал(а) другим за 30 дней" : "<b>" + target.username + "</b> писал(а) другим за 30 дней");
        if (!others.isEmpty()) r.put("users_num", others.size()).put("sendindg_pm", sent).put("last_pm_date", date(last));
        return r;
    }

    JSONObject locked(Req q) throws Exception {
        int other = q.i("user_id");
        String task = q.s("task");
        Rel mine = rel("lock", q.me.id, other), theirs = rel("lock", other, q.me.id);
        if (task.equals("send") && !q.me.paid) return o("error", 1, "error_message", "Режим верности доступен с подключенными возможностями", "task", "send");
        if (task.equals("send")) {
            if (mine != null || theirs != null) return o("error", 1, "error_message", "Запрос уже отправлен", "task", "send");
            put("lock", q.me.id, other, 0);
            return o("error", 0, "task", "send", "error_message", "");
        }
        if (task.equals("dopositive") && theirs != null && theirs.id == q.i("lock_id")) theirs.value = 1;
        if (task.equals("donegative") && theirs != null && theirs.id == q.i("lock_id")) rels.remove(theirs);
        if (task.equals("docancel")) {
            for (Rel r : rels("lock", 0, 0)) if (r.from == q.me.id || r.to == q.me.id) rels.remove(r);
        }
        if (task.startsWith("do")) return o("error", 0, "task", task, "error_message", "");
        if (task.equals("cancel")) {
            for (Rel r : rels("lock", 0, 0)) if ((r.from == q.me.id || r.to == q.me.id) && r.value == 1) return o("task", "cancel", "lock_id", r.id, "error_message", "");
        }
        Rel active = mine != null && mine.value == 1 ? mine : theirs != null && theirs.value == 1 ? theirs : null;
        if (active != null) return o("task", "accept", "lock_id", active.id, "error_message", "");
        if (theirs != null) return o("task", "show", "lock_id", theirs.id, "error_message", "");
        if (mine != null) return o("task", "cancel", "lock_id", mine.id, "error_message", "");
        return o("task", "default", "error_message", "");
    }

    JSONObject answer(Req q) throws Exception {
        int other = q.i("user_id");
        if (q.s("task").equals("send") && !q.me.paid) return o("error", 1, "task", "send", "error_message", "Призыв к ответу доступен с подключенными возможностями");
        if (q.s("task").equals("send")) {
            if (rel("answer", q.me.id, other) != null) return o("error", 1, "task", "send", "error_message", "Призыв к ответу уже отправлен");
            put("answer", q.me.id, other, 0);
            return o("error", 0, "task", "send");
        }
        return o("error", 0, "task", "default");
    }

    JSONObject logout(Req q) throws Exception {
        if (q.s("task").equals("recov")) {
            q.me.deleted = false;
            return o("recov_profile", 1);
        }
        tokens.values().removeAll(Collections.singleton(q.me.id));
        return o("error", 0);
    }

    JSONObject deleteAccount(Req q) throws Exception {
        if (q.i("delete_reason") < 1 || q.i("delete_reason") > 6) return o("error", 1, "error_message", "Укажите причину удаления");
        reports.add(new String[]{"delete", String.valueOf(q.me.id), q.s("delete_reason"), q.s("delete_details")});
        if (q.i("delete_reason") == 3 || q.i("delete_reason") == 4) return o("error", 0); // the app keeps these users logged in
        q.me.deleted = true;
        tokens.values().removeAll(Collections.singleton(q.me.id));
        return o("error", 0);
    }

    JSONObject complaint(Req q) throws Exception {
        if (q.s("report_details").trim().isEmpty()) return o("error", 1, "error_message", "Опишите причину жалобы");
        reports.add(new String[]{"complaint", String.valueOf(q.me.id), q.s("user_id"), q.s("report_reason"), q.s("report_data"), q.s("report_details")});
        if (q.i("report_inblack") == 1) put("list", q.me.id, q.i("user_id"), 2);
        return o("error", 0, "success", 1);
    }

    JSONObject about(Req q) throws Exception {
        if (q.s("task").equals("dosend")) reports.add(new String[]{"about", String.valueOf(q.me.id), q.s("report_details")});
        return o("error", 0, "app_version", release());
    }

    /** The version name of the release the site offers (appVersionCode), as About compares it with the app's. */
    String release() throws Exception {
        return data.getJSONObject("app_releases").optString(String.valueOf(appVersionCode));
    }

    JSONObject account(Req q) throws Exception {
        User me = q.me;
        JSONObject st = me.settings;
        String task = q.s("task"), type = q.s("type");
        JSONObject r = o("error", 0);
        if (task.equals("save_power") && !me.paid) {
            return o("error", 1, "error_message", "Возможности не подключены");
        } else if (task.equals("save_power")) {
            String flags = me.power;
            String group = type.equals("online") ? "126" : type.equals("guest") ? "3" : type.equals("read") ? "45"
                    : type.equals("msg_visible") ? "7" : type.equals("find_hide") ? "qw" : type.equals("profile_hide") ? "erty" : "";
            for (char c : group.toCharArray()) flags = flags.replace(String.valueOf(c), "");
            if (!q.s("do").equals("0")) flags += q.s("do");
            me.power = flags;
            if (type.equals("online")) me.shown = now() - 600; // the visit in progress no longer shows as current
            if (type.equals("online_update")) { me.shown = now(); r.put("online_update", 1); }
            if (type.equals("guest_write")) { put("guest", me.id, q.i("user_id"), 1); r.put("guest_write", 1); }
        } else if (task.equals("flush_toto")) {
            for (Rel rel : rels("toto", me.id, 0)) if (rel.value == 2) rels.remove(rel);
        } else if (task.equals("dosave") && type.equals("email")) {
            if (byEmail(q.s("user_newemail")) != null) return o("error", 1, "save_email", 1);
            me.newEmail = q.s("user_newemail").trim();
            r.put("save_email", 1);
        } else if (task.equals("dosave") && type.equals("password")) {
            if (!me.pass.equals(passHash(me, q.s("password_old"))) || q.s("password_new").length() < 6) return o("error", 1, "save_pass", 1);
            me.pass = passHash(me, q.s("password_new"));
            r.put("save_pass", 1).put("new_pass", me.pass);
        } else if (task.equals("dosave") && type.equals("location")) {
            me.la = q.s("la").isEmpty() ? 0 : Double.parseDouble(q.s("la"));
            me.lo = q.s("lo").isEmpty() ? 0 : Double.parseDouble(q.s("lo"));
        } else if (task.equals("dosave")) {
            for (Map.Entry<String, List<String>> e : q.params.entrySet()) if (!e.getKey().equals("task") && !e.getKey().equals("type") && !e.getKey().equals("sv_tkn")) st.put(e.getKey(), e.getValue().get(0));
        }
        me.saveToken = me.saveToken.isEmpty() ? UUID.randomUUID().toString() : me.saveToken;
        String[][] notify = {{"nm_message", "pm_notify"}, {"nm_likes", "like_notify"}, {"nm_likephoto", "likephoto_notify"}, {"nm_fstep", "firststep_notify"}, {"nm_toto", "toto_notify"},
                {"na_message", "pm_app_notify"}, {"na_likes", "like_app_notify"}, {"na_likephoto", "likephoto_app_notify"}, {"na_fstep", "firststep_app_notify"}, {"na_toto", "toto_app_notify"}, {"na_sound", "sound_app_notify"}};
        for (String[] n : notify) r.put(n[0], toInt(st.optString(n[1], "1")));
        r.put("email", me.email).put("emailvirified", me.verified).put("gmt", st.optString("user_timezone", "3"))
                .put("power_show", 1).put("power_enabled", me.paid ? 1 : 2).put("power_until", "")
                .put("power_list", me.power + "|" + Math.max(0, 3 - rels("trust", me.id, 0).size()))
                .put("save_token", me.saveToken).put("app_version", release()).put("time", now());
        if (!me.newEmail.isEmpty()) r.put("newemail", me.newEmail);
        return r;
    }

    // ---------------------------------------------------------------- home, search, filters

    /** Likes, visits and first steps that reached the user; the notifications screen (seen) marks them seen. */
    JSONArray notifications(User me, boolean seen) throws Exception {
        JSONArray notify = new JSONArray();
        for (Rel r : rels) {
            if (r.to != me.id || !(r.kind.equals("like") || r.kind.equals("guest") || r.kind.equals("step"))) continue;
            User from = users.get(r.from);
            String what = r.kind.equals("like") ? " отметил(а) Вас" : r.kind.equals("guest") ? " посетил(а) Вашу страницу" : " сделал(а) первый шаг";
            notify.put(o("notify_date", date(r.time), "notify_icon", r.kind, "notify_title", from.username + what, "notify_view", r.seen || r.notified ? 1 : 0));
            r.notified |= seen;
        }
        return notify;
    }

    JSONObject main(Req q) throws Exception {
        User me = q.me;
        JSONArray fresh = new JSONArray(), common = new JSONArray(), prof = new JSONArray(), white = new JSONArray(), active = new JSONArray();
        JSONObject pair = pairFilter(me); // НОВЕНЬКИЕ
        String work = me.anketa.optString("professia");
        for (User u : others(me)) {
            if (fresh.length() < 10 && matches(me, u, pair)) fresh.put(wrap(me, u));
            if (!Collections.disjoint(u.interests, me.interests) && common.length() < 10) common.put(wrap(me, u));
            if (!work.isEmpty() && work.equals(u.anketa.optString("professia"))) prof.put(wrap(me, u));
            if (listType(me.id, u.id) == 0 && online(u)) white.put(wrap(me, u));
            if (activeNow(u)) active.put(wrap(me, u));
        }
        JSONArray notify = notifications(me, false);
        JSONArray myInterests = new JSONArray();
        for (int id : me.interests) myInterests.put(o("interes_id", id, "interes_title", interests.get(id)[0]));
        JSONObject attention = new JSONObject();
        if (me.city.isEmpty()) attention.put("city", 1);
        if (me.photos.isEmpty()) attention.put("photo", 1);
        if (me.anketa.optString("obomne_text").isEmpty()) attention.put("anketa", 1);
        if (me.interests.isEmpty()) attention.put("interesses", 1);
        if (me.ish.optString("ish_cel").isEmpty()) attention.put("ish_cel", 1);
        if (work.isEmpty()) attention.put("works", 1);
        StringBuilder interestsUrl = new StringBuilder("single=1&opt=1");
        for (int id : me.interests) interestsUrl.append("&interesses[]=").append(id);
        int added = 0, addedNew = 0, matchesNew = 0;
        for (Rel r : rels("list", 0, me.id)) if (r.value == 0 && users.get(r.from) != null && !users.get(r.from).deleted) { added++; if (!r.seen) addedNew++; }
        List<User> matched = matchList(me);
        for (User u : matched) if (!me.matchesSeen.contains(u.id)) matchesNew++;
        JSONObject r = o("error", 0, "new_profile", fresh, "interesusers", common, "profusers", prof, "inlist_online", white, "active_search", active,
                "notify", notify, "interesses", myInterests, "toto_num", totoCandidates(me).size(),
                "list_added_show", 1, "list_added", added, "list_added_view", addedNew,
                "list_ok", matched.size(), "list_ok_new", matchesNew, "user_power_on", me.paid ? 1 : 0,
                "fltr_city", me.toto.optString("filter_city"), "fltr_vozot", me.toto.optString("filter_v_ot", "0"), "fltr_vozdo", me.toto.optString("filter_v_do", "0"),
                "user_inactive", me.activeText, "app_version_code", appVersionCode, "prof_list", work);
        if (attention.length() > 0) r.put("attention", attention);
        // the one-off searches of the home's interests and profession buttons
        if (!me.interests.isEmpty()) r.put("interesses_url", interestsUrl.toString());
        if (!work.isEmpty()) r.put("prof_url", "single=1&opt=1&works[]=" + java.net.URLEncoder.encode(work, "UTF-8"));
        // one of each kind: the first one joined, else one in the user's city, else one for every city
        for (String[] t : new String[][]{{"program", "0"}, {"event", "1"}, {"place", "2"}}) {
            JSONObject pick = null;
            int best = 0;
            for (JSONObject p : catalogue.values()) {
                if (p.getInt("type") != toInt(t[1])) continue;
                int rank = me.programs.contains(p.getInt("id")) ? 3 : p.optString("city").equalsIgnoreCase(me.city) ? 2 : p.optString("city").isEmpty() ? 1 : 0;
                if (rank > best) { best = rank; pick = p; }
            }
            r.put(t[0], pick == null ? new JSONArray() : new JSONArray().put(programRow(me, pick)));
        }
        return hashed(q, r, true);
    }

    /** Users matching a saved search filter (or the one-off query single=1 ... of a search link). */
    boolean matches(User me, User u, JSONObject f) throws Exception {
        String pol = f.optString("filter_pol");
        if (!pol.isEmpty() && !pol.contains(String.valueOf(u.pol))) return false;
        int from = f.optInt("filter_v_ot"), to = f.optInt("filter_v_do"), age = age(u);
        if ((from > 0 && age < from) || (to > 0 && age > to)) return false;
        String city = f.optString("filter_city").trim();
        // "Искать по региону" widens the city (mine when none is set) to its region
        if (f.optInt("filter_region") == 1 && !region(city.isEmpty() ? me.city : city).equalsIgnoreCase(region(u.city))) return false;
        if (f.optInt("filter_region") != 1 && !city.isEmpty() && !city.equalsIgnoreCase(u.city)) return false;
        if (!goalsMatch(f.optString("filter_cel"), u)) return false;
        int mine = age(me), lowest = u.ish.optInt("ish_vozrastot"), highest = u.ish.optInt("ish_vozrastdo");
        if (f.optInt("filter_ageonly") == 1 && ((lowest > 0 && mine < lowest) || (highest > 0 && mine > highest))) return false;
        if (f.optInt("filter_hideblack") == 1 && listType(me.id, u.id) >= 1) return false;
        if (f.optInt("filter_hideview") == 1 && rel("guest", me.id, u.id) != null) return false;
        if (f.optInt("filter_photonly") == 1 && u.photos.isEmpty()) return false;
        if (u.power.contains("w") || (u.power.contains("q") && !online(u))) return false;
        JSONArray ints = f.optJSONArray("interesses");
        if (ints != null && ints.length() > 0) {
            boolean any = false;
            for (int k = 0; k < ints.length(); k++) any |= u.interests.contains(interestId(ints.getString(k)));
            if (!any) return false;
        }
        JSONArray works = f.optJSONArray("works");
        if (works != null && works.length() > 0) {
            boolean any = false;
            for (int k = 0; k < works.length(); k++) any |= works.getString(k).equalsIgnoreCase(u.anketa.optString("professia"));
            if (!any) return false;
        }
        JSONArray progs = f.optJSONArray("programs");
        if (progs != null && progs.length() > 0) {
            boolean any = false;
            for (int k = 0; k < progs.length(); k++) any |= u.programs.contains(progs.getInt(k));
            if (!any) return false;
        }
        for (int k = 0; k < 6; k++) {
            JSONArray full = f.optJSONArray("filter_full" + k);
            if (full == null || full.length() < 2) continue;
            JSONObject crit = criterion(full.getString(0));
            if (crit == null) continue;
            String have = u.anketa.optString(crit.getString("field"), "0"), want = full.getString(1);
            if (want.contains("|")) {
                String[] range = want.split("\\|");
                int v = toInt(have);
                if ((toInt(range[0]) > 0 && v < toInt(range[0])) || (range.length > 1 && toInt(range[1]) > 0 && v > toInt(range[1]))) return false;
            } else if (!want.contains(have)) {
                return false;
            }
        }
        return true;
    }

    /** The user's goal digits in order: the editor appends them as ticked, so "21" is "12". */
    String goalsCode(User u) {
        char[] cel = u.ish.optString("ish_cel").toCharArray();
        Arrays.sort(cel);
        return new String(cel);
    }

    /** Whether the user has one of the ticked goals (cel: digits in any order); no goal on either side passes. */
    boolean goalsMatch(String cel, User u) {
        for (char c : cel.toCharArray()) if (goalsCode(u).indexOf(c) >= 0) return true;
        return cel.isEmpty() || goalsCode(u).isEmpty();
    }

    /** The region of a city (site-data.json "regions"); a city not listed is its own region. */
    String region(String city) {
        return data.optJSONObject("regions").optString(city.trim(), city.trim());
    }

    int interestId(String titleOrId) {
        for (Map.Entry<Integer, String[]> e : interests.entrySet()) if (e.getValue()[0].equalsIgnoreCase(titleOrId.trim())) return e.getKey();
        return toInt(titleOrId);
    }

    JSONObject criterion(String title) throws Exception {
        JSONArray all = data.getJSONArray("filter_full");
        for (int k = 0; k < all.length(); k++) if (all.getJSONObject(k).getString("title").equals(title)) return all.getJSONObject(k);
        return null;
    }

    JSONObject filterFrom(Req q) throws Exception {
        JSONObject f = new JSONObject();
        for (String key : new String[]{"filter_cel", "filter_pol", "filter_city", "filter_region", "filter_hideblack", "filter_hideview", "filter_ageonly", "filter_photonly", "single"}) {
            if (q.has(key)) f.put(key, q.s(key));
        }
        f.put("filter_v_ot", q.i("filter_vozrastot")).put("filter_v_do", q.i("filter_vozrastdo"));
        for (String key : new String[]{"interesses", "works", "programs"}) {
            JSONArray values = new JSONArray();
            for (String v : q.list(key)) if (!v.trim().isEmpty() && !v.equals("0")) values.put(v.trim());
            f.put(key, values);
        }
        for (int k = 0; k < 6; k++) if (q.has("filter_full" + k)) f.put("filter_full" + k, new JSONArray(q.list("filter_full" + k)));
        return f;
    }

    /** The user's current search: the saved filter, or the kept one-off query: its people only (opt=1), else those within the saved filter. */
    JSONObject currentSearch(User me) throws Exception {
        if (me.single == null) return me.filter;
        JSONObject f = me.single.optInt("opt") == 1 ? new JSONObject() : new JSONObject(me.filter.toString());
        for (String key : new String[]{"interesses", "programs", "works"}) f.put(key, me.single.get(key));
        return f;
    }

    /** The program, event or place whose people the kept one-off search looks for, or null. */
    JSONObject singleProgram(User me) {
        JSONArray progs = me.single == null ? null : me.single.optJSONArray("programs");
        return progs != null && progs.length() == 1 ? catalogue.get(progs.optInt(0)) : null;
    }

    static JSONObject singleInfo(JSONObject p) throws Exception {
        return o("program_id", p.getInt("id"), "program_title", p.getString("title"), "program_type", p.getInt("type"));
    }

    JSONObject search(Req q, boolean nearby) throws Exception {
        User me = q.me;
        if (q.s("setfltr").equals("1")) {
            me.filter = filterFrom(q);
            me.single = null;
        } else if (q.s("single").equals("1")) {
            me.single = o("interesses", new JSONArray(q.list("interesses")), "programs", new JSONArray(q.list("programs")),
                    "works", new JSONArray(q.list("works")), "opt", q.i("opt"));
        }
        JSONObject f = currentSearch(me);
        boolean once = me.single != null;
        if (nearby && !q.s("la").isEmpty()) { // before the first fix the app sends an empty place: the saved one stays
            me.la = Double.parseDouble(q.s("la"));
            me.lo = Double.parseDouble(q.s("lo"));
        }
        final User self = me;
        List<User> found = new ArrayList<>();
        for (User u : others(me)) if (matches(me, u, f) && (!nearby || u.la != 0 || u.lo != 0)) found.add(u);
        if (nearby) Collections.sort(found, (a, b) -> Double.compare(km(self, a), km(self, b)));
        // filter_empty: nobody of the one-off's people within the saved filter, so "Искать только по ним" (opt=1) is offered
        JSONObject r = o("error", 0, "filter_tmp", once ? 1 : 0, "filter_empty", once && me.single.optInt("opt") == 0 && found.isEmpty() ? 1 : 0,
                "filter_text", filterText(f));
        JSONObject p = singleProgram(me);
        if (p != null) r.put("program_single_info", singleInfo(p));
        r.put("startShowLocationTime", p == null || onDay(p) ? 1 : 0);
        JSONArray inactive = new JSONArray();
        for (User u : others(me)) if (activeNow(u)) inactive.put(wrap(me, u));
        r.put("list_inactive", inactive);
        r.put("profile_inactive", ownEntry(me));
        List<JSONObject> rows = new ArrayList<>();
        for (User u : found) {
            JSONObject a = author(me, u);
            a.put("interesses", interestList(me, u)).put("programs", programList(me, u, -1));
            rows.add(o("author", a));
        }
        JSONObject page = page(q, rows, r);
        if (!nearby && page.has("list")) {
            JSONArray list = page.getJSONArray("list");
            JSONObject keyed = new JSONObject();
            for (int k = 0; k < list.length(); k++) keyed.put(String.valueOf(k), list.get(k));
            page.put("list", keyed);
        }
        return page;
    }

    double km(User a, User b) {
        return Math.hypot(a.la - b.la, a.lo - b.lo);
    }

    String filterText(JSONObject f) {
        List<String> parts = new ArrayList<>();
        if (!f.optString("filter_pol").isEmpty()) parts.add(f.optString("filter_pol").equals("1") ? "женщины" : f.optString("filter_pol").equals("0") ? "мужчины" : "все");
        if (f.optInt("filter_v_ot") > 0 || f.optInt("filter_v_do") > 0) parts.add("возраст " + f.optInt("filter_v_ot") + "–" + f.optInt("filter_v_do"));
        if (!f.optString("filter_city").isEmpty()) parts.add(f.optString("filter_city"));
        return parts.isEmpty() ? "Все пользователи" : String.join(", ", parts);
    }

    JSONObject searchFilter(Req q) throws Exception {
        JSONObject f = currentSearch(q.me), single = singleProgram(q.me);
        JSONObject r = o("error", 0, "filter_cel", f.optString("filter_cel"), "filter_pol", f.optString("filter_pol"),
                "filter_v_ot", f.optInt("filter_v_ot"), "filter_v_do", f.optInt("filter_v_do"), "filter_city", f.optString("filter_city"),
                "filter_region", f.optInt("filter_region"), "filter_hideblack", f.optInt("filter_hideblack"), "filter_hideview", f.optInt("filter_hideview"),
                "filter_ageonly", f.optInt("filter_ageonly"), "filter_photonly", f.optInt("filter_photonly"),
                "inlist_num", listCount(q.me, 1), "search_full_detect", 1, "filter_tmp", q.me.single != null ? 1 : 0,
                "interesses", f.optJSONArray("interesses") == null ? new JSONArray() : f.optJSONArray("interesses"),
                "works", f.optJSONArray("works") == null ? new JSONArray() : f.optJSONArray("works"));
        if (single != null) r.put("program_single_info", singleInfo(single));
        JSONObject checked = new JSONObject();
        JSONArray progs = f.optJSONArray("programs");
        for (int k = 0; progs != null && k < progs.length(); k++) checked.put(progs.getString(k), 1);
        r.put("filter_program_check", checked);
        String[] names = {"programs", "events", "places"};
        for (int t = 0; t < 3; t++) {
            JSONArray a = new JSONArray();
            for (JSONObject p : catalogue.values()) if (p.getInt("type") == t) a.put(o("program_id", p.getInt("id"), "program_title", p.getString("title")));
            r.put(names[t], a);
        }
        JSONArray options = new JSONArray(), all = data.getJSONArray("filter_full");
        for (int k = 0; k < all.length(); k++) options.put(all.getJSONObject(k).getString("title"));
        r.put("filter_full_options", options);
        for (int k = 0; k < 6; k++) {
            JSONArray saved = f.optJSONArray("filter_full" + k);
            JSONObject crit = saved == null ? null : criterion(saved.getString(0));
            if (crit != null) r.put("filter_full" + k, fullInfo(crit, saved.getString(1)));
        }
        return r;
    }

    JSONObject fullInfo(JSONObject crit, String answer) throws Exception {
        JSONArray desc = new JSONArray(), src = crit.getJSONArray("desc");
        String[] range = answer.split("\\|");
        for (int k = 0; k < src.length(); k++) {
            JSONObject d = new JSONObject(src.getJSONObject(k).toString());
            if (d.has("value")) d.put("value", k < range.length ? toInt(range[k]) : 0);
            else d.put("checked", answer.contains(d.getString("key")) ? "checked='checked'" : "");
            desc.put(d);
        }
        return o("title", crit.getString("title"), "desc", desc);
    }

    JSONObject fullBlock(Req q) throws Exception {
        JSONObject crit = criterion(q.s("to_value"));
        if (crit == null) return o("error", 1);
        return o("error", 0, "full_block_info", fullInfo(crit, ""), "filter_full_num", q.i("full_id"));
    }

    JSONObject totoFilter(Req q) throws Exception {
        JSONObject f = q.me.toto;
        if (q.s("task").equals("save")) {
            f.put("filter_cel", q.s("filter_cel")).put("filter_pol", q.s("filter_pol")).put("filter_city", q.s("filter_city"))
                    .put("filter_region", q.i("filter_region")).put("filter_v_ot", q.i("filter_vozrastot")).put("filter_v_do", q.i("filter_vozrastdo"));
        } else if (q.s("task").equals("save_notify")) {
            q.me.settings.put("toto_notify", q.s("toto_notify"));
        }
        return o("error", 0, "filter_cel", f.optString("filter_cel"), "filter_pol", f.optString("filter_pol", q.me.pol == 0 ? "1" : "0"),
                "filter_v_ot", f.optInt("filter_v_ot"), "filter_v_do", f.optInt("filter_v_do"), "filter_city", f.optString("filter_city"),
                "filter_region", f.optInt("filter_region"), "hide_pol", 0);
    }

    JSONObject pmFilter(Req q) throws Exception {
        JSONObject f = q.me.pm;
        if (q.s("task").equals("save")) {
            f.put("filter_cel", q.s("filter_cel")).put("filter_v_ot", q.i("filter_vozrastot")).put("filter_v_do", q.i("filter_vozrastdo"))
                    .put("filter_region_only", q.i("filter_region")).put("filter_list_only", q.i("list_only"))
                    .put("filter_photo_only", q.i("photo_only")).put("filter_vera_only", q.i("vera_only")).put("filter_active", 1);
        } else if (q.s("task").equals("take_off")) {
            q.me.pm = f = new JSONObject();
        }
        return o("error", 0, "filter_cel", f.optString("filter_cel"), "filter_v_ot", f.optInt("filter_v_ot"), "filter_v_do", f.optInt("filter_v_do"),
                "filter_region_only", f.optInt("filter_region_only"), "filter_list_only", f.optInt("filter_list_only"),
                "filter_photo_only", f.optInt("filter_photo_only"), "filter_vera_only", f.optInt("filter_vera_only"),
                "filter_active", f.optInt("filter_active"), "list_num", listCount(q.me, 0));
    }

    /** Whether the receiver's message filter lets the sender write first. */
    boolean mayWrite(User from, User to) {
        JSONObject f = to.pm;
        if (f.optInt("filter_active") == 0 || !msgsBetween(from.id, to.id).isEmpty()) return true;
        int age = age(from);
        if ((f.optInt("filter_v_ot") > 0 && age < f.optInt("filter_v_ot")) || (f.optInt("filter_v_do") > 0 && age > f.optInt("filter_v_do"))) return false;
        if (f.optInt("filter_photo_only") == 1 && from.photos.isEmpty()) return false;
        if (f.optInt("filter_list_only") == 1 && listType(to.id, from.id) != 0) return false;
        if (f.optInt("filter_list_only") == 2 && (listType(to.id, from.id) != 0 || listType(from.id, to.id) != 0)) return false;
        if (f.optInt("filter_region_only") == 1 && !region(from.city).equalsIgnoreCase(region(to.city))) return false;
        if (f.optInt("filter_vera_only") == 1 && from.anketa.optInt("vera") == 0) return false;
        return goalsMatch(f.optString("filter_cel"), from);
    }

    /** An entry in "active search" is shown for ACTIVE_DAYS after it was placed. */
    static final int ACTIVE_DAYS = 7;

    boolean activeNow(User u) {
        return !u.activeText.isEmpty() && now() - u.activeTime < ACTIVE_DAYS * 86400L;
    }

    /** The user's own entry: 2 offers editing it while it is shown, 1 repeating it once it has lapsed. */
    JSONObject ownEntry(User me) throws Exception {
        return o("active_show", me.activeText.isEmpty() ? 0 : 1, "active_text", me.activeText, "active_btn", activeNow(me) ? 2 : 1);
    }

    JSONObject inactive(Req q) throws Exception {
        if (q.s("task").equals("add")) { q.me.activeText = q.s("inactive_text").trim(); q.me.activeTime = now(); }
        if (q.s("task").equals("add") || q.s("task").equals("my")) {
            return o("error", 0, "inactive_text", q.me.activeText, "active_text", q.me.activeText.isEmpty()
                    ? "Разместите запись, и ее увидят в поиске" : "Ваша запись видна в блоке активного поиска");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (User u : others(q.me)) if (activeNow(u)) rows.add(wrap(q.me, u));
        return page(q, rows, o("profile_inactive", ownEntry(q.me)));
    }

    // ---------------------------------------------------------------- profile and its edits

    JSONObject profile(Req q) throws Exception {
        User me = q.me, u = users.get(q.i("user_id") == 0 ? me.id : q.i("user_id"));
        if (u == null || (u != me && (u.deleted || listType(u.id, me.id) == 2 || closedTo(u, me)))) {
            return o("error_page", 1, "error_header_text", "Профиль недоступен", "error_message_text",
                    u == null || u.deleted ? "Профиль удален" : "Пользователь ограничил доступ к профилю", "error_submit_btn", "Закрыть");
        }
        if (u != me && !me.power.contains("3")) put("guest", me.id, u.id, 0);
        Media ava = avatar(u);
        String liked = tagTitles(u, "like_"), disliked = tagTitles(u, "dislike_");
        JSONObject r = o("error", 0, "profile_power_btn", u == me ? me.power : me.paid ? "trust,3,lock,answer" : "",
                "profile", o("profile_pol", u.pol, "profile_online", lastSeen(u), "profile_photo", ava == null ? JSONObject.NULL : ava.name,
                        "profile_name", u.username, "profile_age", String.valueOf(u == me ? age(u) : shownAge(u)), "profile_city", u.city),
                "anketa", anketaText(u), "list_interes", interestList(me, u),
                "program", programList(me, u, 0), "event", programList(me, u, 1), "place", programList(me, u, 2),
                "likedislike", o("like", liked, "dislike", disliked));
        JSONArray photos = new JSONArray();
        for (Media m : u.photos) {
            int likes = 0, mine = 0;
            for (Rel l : rels("medialike", 0, u.id)) if (l.value == m.id) { likes++; if (l.from == me.id) mine = 1; }
            photos.put(o("media_id", m.id, "media_link", m.name, "media_desc", m.desc, "media_likes", likes, "media_ava", m == ava ? 1 : 0, "user_liked", mine, "status", 0));
        }
        r.put("list_photo", photos);
        if (u != me) {
            Rel step = rel("step", me.id, u.id);
            r.put("user_act", o("liked", rel("like", me.id, u.id) != null ? 1 : 0, "first_step", step == null ? 0 : step.value == 0 ? -1 : step.value,
                    "in_list", listType(me.id, u.id) + 1));
            long lastPm = 0;
            int pms = 0;
            for (Msg m : msgsBetween(me.id, u.id)) if (m.from == u.id) { lastPm = m.time; pms++; }
            r.put("infouser", o("srv_time", now(), "info_pm", o("time", lastPm, "num", pms),
                    "info_like", o("do", rel("like", u.id, me.id) != null ? 1 : 0), "info_first_step", o("do", rel("step", u.id, me.id) != null ? 1 : 0),
                    "info_likephoto_num", o("num", rels("medialike", u.id, me.id).size()),
                    "info_viewprofile", o("num", rels("guest", u.id, me.id).size(), "time", rel("guest", u.id, me.id) == null ? 0 : rel("guest", u.id, me.id).time)));
        } else {
            int unseen = 0;
            for (Rel rr : rels) if (rr.to == me.id && !rr.seen && (rr.kind.equals("like") || rr.kind.equals("step"))) unseen++;
            r.put("notify", unseen);
        }
        JSONObject out = hashed(q, r, true);
        if (out.has("hash_ok")) out.put("online", lastSeen(u));
        // the explanations of the tags and interests shown, for their dialogs
        JSONObject phrases = new JSONObject(), known = data.getJSONObject("phrases");
        List<String> shown = new ArrayList<>(Arrays.asList((liked + "," + disliked).split(",")));
        for (int id : u.interests) shown.add(interests.get(id)[0]);
        for (String title : shown) if (known.has(title)) phrases.put(title, known.getString(title));
        return out.put("phrases", phrases);
    }

    /** The paid ban on viewing the profile: e all, r those without photos, t all but the «Возможные», y the «Не в моем вкусе». */
    boolean closedTo(User u, User viewer) {
        int list = listType(u.id, viewer.id);
        return u.power.contains("e") || (u.power.contains("r") && viewer.photos.isEmpty()) || (u.power.contains("t") && list != 0) || (u.power.contains("y") && list == 1);
    }

    /** The titles of the user's saved like_* (or dislike_*) codes; likes also hold the tags taken from others' profiles. */
    String tagTitles(User u, String prefix) {
        List<String> titles = new ArrayList<>();
        for (Map.Entry<String, String[]> e : tagCodes.entrySet()) {
            if (e.getValue()[0].startsWith(prefix) && u.likes.optString(e.getValue()[0]).contains(e.getValue()[1])) titles.add(e.getKey());
        }
        if (prefix.equals("like_")) titles.addAll(u.tags);
        return String.join(",", titles);
    }

    /** The profile's texts: the coded fields by the titles the profile editor offers (anketa_titles), unset ones left out. */
    JSONObject anketaText(User u) throws Exception {
        JSONObject a = u.anketa, ish = u.ish;
        String cel = goalsCode(u);
        String ishu = joined(ish.optInt("ish_pol") == 1 ? "Ищу женщину" : ish.optInt("ish_pol") == 0 && ish.has("ish_pol") ? "Ищу мужчину" : "",
                range("возраст", ish.optInt("ish_vozrastot"), ish.optInt("ish_vozrastdo")), range("рост", ish.optInt("ish_rostot"), ish.optInt("ish_rostdo")),
                range("вес", ish.optInt("ish_vesot"), ish.optInt("ish_vesdo")), titled(u, ish, "ish_teloslojenie", "ish_harakter", "ish_nacia", "ish_otnoshenkrel", "ish_deti"));
        return o("nacia", titled(u, a, "nacia"), "otnoshenkrel", titled(u, a, "otnoshenkrel"), "professia", a.optString("professia"),
                "ishu", ishu, "cel", goals(u), "ishu_to", cel, "ish_text", ish.optString("ish_text"), "obomne_text", a.optString("obomne_text"),
                "vneshnost", joined(a.optInt("rost") > 0 ? "Рост " + a.optInt("rost") : "", a.optInt("ves") > 0 ? "вес " + a.optInt("ves") : "", titled(u, a, "teloslojenie", "cvet_volos", "cvet_glaz")),
                "zdorovie", titled(u, a, "sports", "sports_chast", "diets", "kurenie", "alco"),
                "rabota", joined(a.optString("professia"), titled(u, a, "zarplata", "otnoshenkrab")), "ucheba", titled(u, a, "obrazovanie", "otnoshenkuch"),
                "semja", titled(u, a, "zamujestv", "deti", "jelandetey", "deti_priem"), "projivanie", titled(u, a, "projivanie"),
                "etnicheskoe", titled(u, a, "korni", "tatar_rech", "nactradit"), "vera", titled(u, a, "vera", "sobluden"), "harakter", titled(u, a, "harakter"));
    }

    /** The titles of the codes saved in these fields (one code, or a set of one-character codes), joined; a gendered title by the user's gender. */
    String titled(User u, JSONObject saved, String... fields) throws Exception {
        List<String> out = new ArrayList<>();
        for (String field : fields) {
            JSONObject table = data.getJSONObject("anketa_titles").optJSONObject(field);
            for (char code : saved.optString(field).toCharArray()) {
                Object title = table == null ? null : table.opt(String.valueOf(code));
                if (title != null) out.add(title instanceof JSONArray ? ((JSONArray) title).optString(u.pol == 1 ? 0 : 1) : title.toString());
            }
        }
        return String.join(", ", out);
    }

    static String joined(String... parts) {
        List<String> out = new ArrayList<>();
        for (String p : parts) if (!p.isEmpty()) out.add(p);
        return String.join(", ", out);
    }

    static String range(String what, int from, int to) {
        return from == 0 && to == 0 ? "" : what + (from > 0 ? " от " + from : "") + (to > 0 ? " до " + to : "");
    }

    static final String[] PROFEDIT_INT = {"pol", "rost", "ves", "teloslojenie", "cvet_volos", "cvet_glaz", "sports_chast", "diets", "kurenie", "alco",
            "zarplata", "otnoshenkrab", "obrazovanie", "otnoshenkuch", "zamujestv", "deti", "jelandetey", "projivanie", "nacia", "otnoshenkrel",
            "vera", "tatar_rech", "deti_priem", "nactradit"};
    static final String[] PROFEDIT_STR = {"imya", "birzday", "city", "sports", "professia", "harakter", "korni", "sobluden", "obomne_text"};
    static final String[] ISH_INT = {"ish_pol", "ish_vozrastot", "ish_vozrastdo", "ish_rostot", "ish_rostdo", "ish_vesot", "ish_vesdo", "ish_teloslojenie", "ish_otnoshenkrel", "ish_deti"};
    static final String[] ISH_STR = {"ish_cel", "ish_harakter", "ish_nacia", "ish_text"};

    JSONObject profEdit(Req q) throws Exception {
        User me = q.me;
        String task = q.s("task");
        if (task.equals("dosave")) {
            if (q.s("imya").trim().isEmpty() || q.s("city").trim().isEmpty()) return o("error", 1, "not_saved", 1, "error_message", "Заполните имя и город");
            for (String k : PROFEDIT_INT) me.anketa.put(k, q.i(k));
            for (String k : PROFEDIT_STR) me.anketa.put(k, q.s(k));
            me.username = q.s("imya").trim();
            me.city = q.s("city").trim();
            me.birth = q.s("birzday");
            me.pol = q.i("pol");
            me.settings.put("b_hide", q.i("b_hide"));
            return o("error", 0, "saved", 1);
        }
        if (task.equals("dosave_ish")) {
            for (String k : ISH_INT) me.ish.put(k, q.i(k));
            for (String k : ISH_STR) me.ish.put(k, q.s(k));
            return o("error", 0, "saved", 1);
        }
        JSONObject a = new JSONObject();
        if (task.equals("show_ish")) {
            for (String k : ISH_INT) a.put(k, me.ish.optInt(k));
            for (String k : ISH_STR) a.put(k, me.ish.optString(k));
        } else {
            for (String k : PROFEDIT_INT) a.put(k, me.anketa.optInt(k));
            for (String k : PROFEDIT_STR) a.put(k, me.anketa.optString(k));
            a.put("imya", me.username).put("city", me.city).put("birzday", me.birth).put("pol", me.pol);
        }
        return o("error", 0, "profile_pol", me.pol, "birzhday_hide", me.settings.optInt("b_hide"), "anketa", a);
    }

    JSONObject likeDislike(Req q) throws Exception {
        JSONObject l = q.me.likes;
        String task = q.s("task");
        String[] keys = task.endsWith("dislike") ? new String[]{"dislike_har", "dislike_cen"} : new String[]{"like_sem", "like_har", "like_fin", "like_sex", "like_soc", "like_rel", "like_cen"};
        if (task.startsWith("dosave")) for (String k : keys) l.put(k, q.s(k));
        JSONObject list = new JSONObject();
        for (String k : keys) list.put(k, l.optString(k));
        return o("error", 0, "list", list);
    }

    JSONObject interestPage(Req q) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<Integer, String[]> e : interests.entrySet()) {
            if (!e.getValue()[1].equals(q.s("cat_id"))) continue;
            int num = 0;
            for (User u : users.values()) if (u.interests.contains(e.getKey())) num++;
            rows.add(o("interes_id", e.getKey(), "interes_title", e.getValue()[0], "interes_num", num, "checked", q.me.interests.contains(e.getKey()) ? 1 : 0));
        }
        return page(q, rows, null);
    }

    JSONObject interestAdd(Req q) throws Exception {
        if (q.has("interes_text")) {
            int id = interestId(q.s("interes_text"));
            if (!interests.containsKey(id)) {
                id = interests.size() + 1;
                interests.put(id, new String[]{q.s("interes_text").trim(), "0"});
            }
            if (!q.me.interests.add(id)) return o("error", 5, "error_message", "Этот интерес уже добавлен");
            return o("error", 0);
        }
        for (String id : q.list("id")) if (interests.containsKey(toInt(id))) q.me.interests.add(toInt(id));
        return o("error", 0);
    }

    JSONObject interestDelete(Req q) throws Exception {
        q.me.interests.remove(q.i("interes_id"));
        return o("error", 0);
    }

    /** A tag taken from another's profile: a known title sets its code, as the like/dislike editors save it. */
    JSONObject tagAdd(Req q) throws Exception {
        String[] code = tagCodes.get(q.s("title"));
        String have = code == null ? "" : q.me.likes.optString(code[0]);
        if (code != null && !have.contains(code[1])) q.me.likes.put(code[0], have + code[1]);
        else if (code == null && !q.me.tags.contains(q.s("title"))) q.me.tags.add(q.s("title"));
        return o("error", 0);
    }

    // ---------------------------------------------------------------- photos

    JSONObject upload(Req q) throws Exception {
        byte[] photo = q.files.get("photo");
        if (photo == null) return o("error", 1, "error_message", "Файл не получен");
        Media m = store(q.me, photo);
        q.me.photos.add(m);
        return o("error", 0, "upload_photo", 1, "media_id", m.id, "media_link", m.name);
    }

    Media store(User owner, byte[] bytes) {
        Media m = new Media();
        m.id = nextId++;
        m.owner = owner.id;
        m.name = "m" + m.id + "_" + Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 6);
        m.data = bytes;
        media.put(m.id, m);
        return m;
    }

    JSONObject mediaEdit(String path, Req q) throws Exception {
        Media m = media.get(q.i("id"));
        if (m == null || m.owner != q.me.id) return o("error", 1, "answer", o("error", 1));
        JSONObject a = o("media_id", m.id);
        if (path.endsWith("media_desc_edit.php")) {
            m.desc = q.s("desc");
            a.put("desc_saved", 1).put("new_desc", m.desc);
        } else if (path.endsWith("media_avatar.php")) {
            q.me.photos.remove(m);
            q.me.photos.add(0, m);
            a.put("ava_saved", 1);
        } else if (path.endsWith("media_delete.php")) {
            q.me.photos.remove(m);
            media.remove(m.id);
            for (Rel r : rels("medialike", 0, q.me.id)) if (r.value == m.id) rels.remove(r);
            a.put("delete", 1);
        } else {
            m.data = rotate(m.data);
            m.name = m.name.replaceAll("_r\\d*$", "") + "_r" + nextId++;
            a.put("rotate", 1).put("new_name", m.name);
        }
        return o("error", 0, "answer", a);
    }

    /** The default photo (images/new/no_photo<pol>.png): a plain square, pink for a woman, blue for a man; a notification icon its own colour. */
    static byte[] placeholder(int rgb) {
        try {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] rotate(byte[] bytes) {
        try {
            java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            if (src == null) return bytes;
            java.awt.image.BufferedImage dst = new java.awt.image.BufferedImage(src.getHeight(), src.getWidth(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < src.getWidth(); x++) for (int y = 0; y < src.getHeight(); y++) dst.setRGB(src.getHeight() - 1 - y, x, src.getRGB(x, y));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(dst, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            return bytes;
        }
    }

    JSONObject mediaLike(Req q) throws Exception {
        Media m = media.get(q.i("id"));
        if (m == null) return o("error", 1, "answer", o("error", 1));
        if (q.s("task").equals("show")) {
            List<String> names = new ArrayList<>();
            for (Rel r : rels("medialike", 0, m.owner)) if (r.value == m.id) names.add(users.get(r.from).username);
            return o("error", 0, "answer", o("show_list", names.isEmpty() ? "Оценок пока нет" : String.join(", ", names)));
        }
        Rel mine = null;
        for (Rel r : rels("medialike", q.me.id, m.owner)) if (r.value == m.id) mine = r;
        if (mine != null) rels.remove(mine);
        else if (m.owner != q.me.id) {
            Rel r = new Rel();
            r.id = nextId++;
            r.kind = "medialike";
            r.from = q.me.id;
            r.to = m.owner;
            r.value = m.id;
            r.time = now();
            rels.add(r);
        }
        int count = 0;
        for (Rel r : rels("medialike", 0, m.owner)) if (r.value == m.id) count++;
        return o("error", 0, "answer", o("media_id", m.id, "liked", mine == null ? 1 : 0, "media_likes", count));
    }

    JSONObject photoLikes(Req q) throws Exception {
        boolean byMe = q.s("task").equals("me");
        if (q.s("take").equals("delete")) return deleted(q, "medialike", byMe);
        List<JSONObject> rows = new ArrayList<>();
        for (Rel r : rels("medialike", byMe ? q.me.id : 0, byMe ? 0 : q.me.id)) {
            User other = users.get(byMe ? r.to : r.from);
            Media m = media.get(r.value);
            if (other == null || m == null) continue;
            JSONObject a = author(q.me, other);
            if (!byMe && !r.seen) a.put("in_list", 4);
            rows.add(o("medialike_id", r.id, "medialike_media_id", m.id, "medialike_date", date(r.time), "medialike_emo", "1",
                    "media_link", "photos/" + m.owner + "/" + m.name + "_thumb.jpg", "author", a));
            if (!byMe) r.seen = true;
        }
        return page(q, rows, null);
    }

    // ---------------------------------------------------------------- likes, guests, lists, first steps, pair choice

    JSONObject like(Req q) throws Exception {
        if (q.i("del") == 1) drop("like", q.me.id, q.i("id"));
        else if (users.containsKey(q.i("id")) && q.i("id") != q.me.id) put("like", q.me.id, q.i("id"), 1);
        return o("error", 0);
    }

    JSONObject likes(Req q) throws Exception {
        boolean byMe = q.s("task").equals("me");
        if (q.s("take").equals("delete")) return deleted(q, "like", byMe);
        List<Rel> found = rels("like", byMe ? q.me.id : 0, byMe ? 0 : q.me.id);
        List<JSONObject> rows = new ArrayList<>();
        for (Rel r : found) {
            User other = users.get(byMe ? r.to : r.from);
            if (other == null || other.deleted || (q.s("s").equals("online") && !online(other))) continue;
            JSONObject a = author(q.me, other);
            a.put("in_list", !byMe && !r.seen ? 4 : listType(q.me.id, other.id) + 1);
            rows.add(o("author", a));
        }
        JSONObject out = page(q, rows, o("likes_photo", rels("medialike", 0, q.me.id).size()));
        if (!byMe) for (Rel r : found) r.seen = true;
        return out;
    }

    JSONObject guests(Req q) throws Exception {
        boolean byMe = q.s("task").equals("me");
        if (q.s("take").equals("delete")) return deleted(q, "guest", byMe);
        Map<String, JSONArray> days = new LinkedHashMap<>();
        for (Rel r : rels("guest", byMe ? q.me.id : 0, byMe ? 0 : q.me.id)) {
            User other = users.get(byMe ? r.to : r.from);
            if (other == null || other.deleted) continue;
            JSONObject a = author(q.me, other);
            a.put("guest_id", r.id);
            if (!byMe && !r.seen) a.put("in_list", 4);
            String day = date(r.time).substring(0, 10);
            if (!days.containsKey(day)) days.put(day, new JSONArray());
            days.get(day).put(o("author", a));
            if (!byMe) r.seen = true;
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, JSONArray> e : days.entrySet()) rows.add(o("date", e.getKey(), "list", e.getValue()));
        JSONObject extra = byMe ? o("power_show", q.me.paid ? 0 : 1) : null;
        if (byMe && q.me.power.contains("3")) extra.put("guest_nowrite", 1);
        return page(q, rows, extra);
    }

    JSONObject listEdit(Req q) throws Exception {
        int id = q.i("id");
        if (q.i("taskdel") == 1) drop("list", q.me.id, id);
        else if (users.containsKey(id) && id != q.me.id) put("list", q.me.id, id, q.i("type"));
        if (q.i("frst_msg") == 1) put("hide", q.me.id, id, 1);
        JSONObject r = o("error", 0);
        if (q.i("type") == 2 && q.i("taskdel") == 0) r.put(q.i("frst_msg") == 1 ? "block_user_and_hide" : "list_added", 1);
        else if (q.i("taskdel") == 1) r.put("delete_list", 1);
        return r;
    }

    JSONObject myList(Req q) throws Exception {
        int type = q.has("type") ? q.i("type") : 0;
        if (q.s("take").equals("delete")) {
            for (String id : q.list("info_delete")) drop("list", q.me.id, toInt(id));
            return o("error", 0); // the screens drop the deleted rows themselves
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Rel r : rels("list", q.me.id, 0)) {
            User u = users.get(r.to);
            if (r.value != type || u == null || u.deleted) continue;
            if ((q.s("task").equals("online") || q.s("s").equals("online")) && !online(u)) continue;
            rows.add(wrap(q.me, u));
        }
        return page(q, rows, null);
    }

    List<User> matchList(User me) {
        List<User> out = new ArrayList<>();
        for (Rel r : rels("list", me.id, 0)) {
            if (r.value == 0 && listType(r.to, me.id) == 0 && users.get(r.to) != null && !users.get(r.to).deleted) out.add(users.get(r.to));
        }
        return out;
    }

    JSONObject matches(Req q) throws Exception {
        if (q.s("task").equals("go")) {
            User u = users.get(q.i("user_id"));
            if (u == null) return o("error", 1);
            put("listok", q.me.id, u.id, 1);
            if (listType(q.me.id, u.id) != 0) put("list", q.me.id, u.id, 0);
            return o("error", 0, "go_success", 1, "profile_id", u.id, "profile_age", shownAge(u), "profile_pol", u.pol,
                    "profile_username", u.username, "profile_photo", photoPath(u));
        }
        List<JSONObject> rows = new ArrayList<>();
        for (User u : matchList(q.me)) {
            if (q.s("s").equals("online") && !online(u)) continue;
            boolean init = rel("listok", q.me.id, u.id) != null || rel("listok", u.id, q.me.id) != null;
            rows.add(o("id", u.id, "listok_init", init ? 1 : 0, "author", author(q.me, u)));
            q.me.matchesSeen.add(u.id);
        }
        return page(q, rows, null);
    }

    JSONObject added(Req q) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        List<Rel> found = rels("list", 0, q.me.id);
        for (Rel r : found) {
            User u = users.get(r.from);
            if (r.value != 0 || u == null || u.deleted || (q.s("s").equals("online") && !online(u))) continue;
            JSONObject a = author(q.me, u);
            a.put("added_data", date(r.time)).put("in_list", r.seen ? listType(q.me.id, u.id) + 1 : 4).put("in_list_to", listType(q.me.id, u.id) == 0 ? 1 : 0);
            rows.add(o("author", a));
        }
        JSONObject out = page(q, rows, o("total_list", rows.size()));
        for (Rel r : found) r.seen = true;
        return out;
    }

    JSONObject firstStep(Req q) throws Exception {
        User me = q.me;
        String task = q.s("task");
        if (task.equals("add")) {
            if (rel("step", me.id, q.i("user_id")) != null) return o("error", 1, "error_message", "Первый шаг уже сделан");
            put("step", me.id, q.i("user_id"), 0);
            return o("error", 0, "first_step", -1);
        }
        if (q.s("take").equals("delete_my_single")) {
            drop("step", me.id, q.i("user_id"));
            return o("error", 0);
        }
        if (task.equals("reply")) {
            Rel r = rel("step", q.i("user_id"), me.id);
            if (r != null) { r.value = q.i("type"); r.seen = true; }
            if (r != null && r.value == 1) put("list", me.id, r.from, 0);
            return o("error", 0);
        }
        boolean byMe = task.equals("me");
        if (q.s("take").equals("delete")) return deleted(q, "step", byMe);
        List<JSONObject> rows = new ArrayList<>();
        for (Rel r : rels("step", byMe ? me.id : 0, byMe ? 0 : me.id)) {
            User u = users.get(byMe ? r.to : r.from);
            if (u == null || u.deleted) continue;
            rows.add(o("author", author(me, u), "anketa_info", anketaText(u).optString("vneshnost"), "ish_cel", goals(u), "otvet", r.value));
        }
        return page(q, rows, null);
    }

    /** The pair-choice filter: the saved one, the other gender when none is saved. */
    JSONObject pairFilter(User me) throws Exception {
        JSONObject f = new JSONObject(me.toto.toString());
        if (!f.has("filter_pol")) f.put("filter_pol", me.pol == 0 ? "1" : "0");
        return f;
    }

    List<User> totoCandidates(User me) throws Exception {
        JSONObject f = pairFilter(me);
        List<User> out = new ArrayList<>();
        for (User u : others(me)) if (rel("toto", me.id, u.id) == null && listType(me.id, u.id) < 0 && matches(me, u, f)) out.add(u);
        return out;
    }

    JSONObject toto(Req q) throws Exception {
        User me = q.me;
        if (q.s("task").equals("mark")) {
            int to = q.i("to"), id = q.i("user_id");
            put("toto", me.id, id, to);
            if (to == 1) { put("list", me.id, id, 0); put("like", me.id, id, 1); }
            if (to == 3) put("list", me.id, id, 1);
        } else if (q.s("task").equals("back")) {
            List<Rel> marks = rels("toto", me.id, 0);
            if (!marks.isEmpty()) {
                rels.remove(marks.get(0));
                Rel l = rel("list", me.id, marks.get(0).to);
                if (l != null && l.time >= marks.get(0).time) rels.remove(l);
            }
        }
        List<User> next = totoCandidates(me);
        if (next.isEmpty()) return o("error", 4, "toto_limit", 0);
        User u = next.get(0);
        JSONArray photos = new JSONArray();
        for (Media m : u.photos) photos.put(o("url", "photos/" + u.id + "/" + m.name + "_big.jpg"));
        if (photos.length() == 0) photos.put(o("url", photoPath(u)));
        JSONObject a = author(me, u);
        a.put("interes_list", interestList(me, u)).put("interes_num", u.interests.size()).put("program_list", programList(me, u, -1));
        return o("error", 0, "list", o("media_list", photos, "author", a));
    }

    // ---------------------------------------------------------------- messenger

    List<Msg> msgsBetween(int a, int b) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : msgs) if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) out.add(m);
        return out;
    }

    /** Whether the sender may see that m was read: not while the reader hides it (power 5; 4: until the reader writes back). */
    boolean readShown(Msg m) {
        User reader = users.get(m.to);
        if (m.status != 2 || reader == null || reader.power.contains("5")) return false;
        return !reader.power.contains("4") || wroteSince(m.to, m.from, m.id);
    }

    JSONObject pm(Msg m, User viewer) throws Exception {
        Msg reply = null;
        for (Msg x : msgs) if (x.id == m.replyId) reply = x;
        JSONObject j = o("pm_id", m.id, "profile_id", m.from, "pm_status", m.status == 2 && m.from == viewer.id && !readShown(m) ? 1 : m.status, "pm_edit", m.edit, "pm_type", m.type,
                "pm_body", m.body, "pm_date", m.time);
        if (reply != null) j.put("pm_reply_id", reply.id).put("pm_reply_from", reply.from).put("pm_reply_body", reply.body);
        return j;
    }

    JSONObject im(Req q) throws Exception {
        User me = q.me, u = users.get(q.i("user_id"));
        String task = q.s("task");
        if (u == null && !task.isEmpty()) return o("error_page", 1, "error_header_text", "Профиль удален", "error_message_text", "Пользователь удален", "error_submit_btn", "Закрыть");
        if (u != null && q.i("user_writing") == 1) typing.put(me.id + ">" + u.id, System.currentTimeMillis());
        switch (task) {
            case "": return dialogs(q);
            case "hide_dialog": put("hide", me.id, u.id, 1); return o("error", 0, "hide_dialog", 1);
            case "delete_dialog_full":
                for (Msg m : msgsBetween(me.id, u.id)) m.hiddenFor.add(me.id);
                put("hide", me.id, u.id, 1);
                return o("error", 0, "delete_dialog_full", 1);
            case "clear_history": for (Msg m : msgsBetween(me.id, u.id)) m.hiddenFor.add(me.id); return o("error", 0, "clear_history", 1);
            case "check_online": return o("error", 0, "online", lastSeen(u));
            case "pm_delete": for (Msg m : msgsBetween(me.id, u.id)) if (m.id == q.i("pm_id")) m.hiddenFor.add(me.id); return o("error", 0);
            case "im_update_edit": case "im_update_del": {
                for (Msg m : msgsBetween(me.id, u.id)) {
                    if (m.id != q.i("mess_edit") || m.from != me.id) continue;
                    if (task.equals("im_update_del")) { m.body = "Сообщение удалено"; m.status = 3; } else { m.body = q.s("message"); m.edit = 1; }
                    m.editReported = false;
                    return o("error", 0, "mess_edit", m.id, "mess_body", m.body, "mess_status", m.status);
                }
                return o("error", 1, "mess_edit", q.i("mess_edit"), "mess_body", "", "mess_status", 0);
            }
            case "im_update_save": {
                if (listType(u.id, me.id) == 2 || !mayWrite(me, u)) return o("error", 1, "tmp_id", q.i("tmp_id"));
                Msg m = new Msg();
                m.id = nextId++;
                m.from = me.id;
                m.to = u.id;
                int file = q.i("sFile");
                m.type = file == 1 ? 1 : file == 2 ? 2 : file == 4 ? 4 : 0;
                m.body = q.s("message");
                m.replyId = q.i("reply_id");
                m.time = now();
                msgs.add(m);
                if (me.power.contains("6")) me.shown = now(); // the hidden visit time follows the writing
                drop("hide", u.id, me.id);
                drop("hide", me.id, u.id);
                typing.remove(me.id + ">" + u.id);
                return o("error", 0, "tmp_id", q.i("tmp_id"), "new_id", m.id);
            }
            case "im_update_history": {
                List<Msg> older = new ArrayList<>();
                for (Msg m : msgsBetween(me.id, u.id)) if (m.id < q.i("last_history_mid") && !m.hiddenFor.contains(me.id)) older.add(m);
                if (older.isEmpty()) return o("error", 4);
                List<Msg> part = older.subList(Math.max(0, older.size() - 30), older.size());
                JSONArray a = new JSONArray();
                for (Msg m : part) a.put(pm(m, me));
                return o("error", older.size() <= 30 ? 4 : 0, "msg", a, "hlastId", part.get(0).id);
            }
            default: return chat(q, me, u);
        }
    }

    JSONObject chat(Req q, User me, User u) throws Exception {
        boolean first = q.i("bFist") == 1;
        List<Msg> all = new ArrayList<>();
        for (Msg m : msgsBetween(me.id, u.id)) if (!m.hiddenFor.contains(me.id)) all.add(m);
        // "online" resets the chat's status line, so it goes out on the first load and when the partner's state changed
        JSONObject r = o("error", 0);
        String online = lastSeen(u), chatKey = me.id + ">" + u.id;
        if (first || !online.equals(onlineSent.get(chatKey))) r.put("online", online);
        onlineSent.put(chatKey, online);
        Long typed = typing.get(u.id + ">" + me.id);
        if (typed != null && System.currentTimeMillis() - typed < 5000) r.put("write", "fncObrivikGetUserOfStatus(1);status_status=1;");
        List<Msg> batch = new ArrayList<>();
        for (Msg m : all) if (first || (m.from == u.id && m.id > q.i("last_messages"))) batch.add(m);
        if (first && batch.size() > 30) batch = batch.subList(batch.size() - 30, batch.size());
        JSONArray read = new JSONArray(), editIds = new JSONArray(), editBodies = new JSONArray(), editStatus = new JSONArray();
        for (Msg m : all) {
            if (m.from == me.id && readShown(m) && !m.readReported) { m.readReported = true; read.put(m.id); }
            if (m.from == u.id && !m.editReported) { m.editReported = true; editIds.put(m.id); editBodies.put(m.body); editStatus.put(m.status); }
        }
        String hash = sha(all.size() + ":" + (all.isEmpty() ? 0 : all.get(all.size() - 1).id) + ":" + u.id).substring(0, 16);
        if (first && hash.equals(q.s("hash")) && read.length() == 0 && editIds.length() == 0) return o("hash_ok", true, "online", lastSeen(u), "error", 0);
        if (!batch.isEmpty()) {
            JSONArray a = new JSONArray();
            for (Msg m : batch) a.put(pm(m, me));
            r.put("msg", a).put("hlastId", batch.get(0).id);
        }
        for (Msg m : batch) if (m.to == me.id && m.status == 1) { m.status = 2; m.readTime = now(); }
        if (read.length() > 0) r.put("read", o("ids", read));
        if (editIds.length() > 0) r.put("edit", o("mess_edit", editIds, "mess_body", editBodies, "mess_status", editStatus));
        if (first) {
            r.put("hash", hash);
            if (listType(me.id, u.id) == 2) r.put("panel_block_text", "Пользователь в черном списке").put("panel_block_btn", "разблокировать");
            else if (listType(u.id, me.id) == 2 || !mayWrite(me, u)) r.put("panel_block_text", "Пользователь ограничил круг собеседников").put("panel_block_btn", "удалить диалог");
            Rel lock = rel("lock", me.id, u.id) != null ? rel("lock", me.id, u.id) : rel("lock", u.id, me.id);
            if (lock != null && lock.value == 1) r.put("vernost_on", 1);
            if (rel("answer", u.id, me.id) != null && all.isEmpty()) r.put("answer_start", 1);
        }
        return r;
    }

    JSONObject dialogs(Req q) throws Exception {
        User me = q.me;
        String session = q.s("s");
        Map<Integer, Msg> last = new LinkedHashMap<>();
        Map<Integer, Integer> unread = new HashMap<>();
        for (Msg m : msgs) {
            if (m.hiddenFor.contains(me.id) || (m.from != me.id && m.to != me.id)) continue;
            int other = m.from == me.id ? m.to : m.from;
            last.remove(other);
            last.put(other, m);
            if (m.to == me.id && m.status == 1) unread.put(other, unread.getOrDefault(other, 0) + 1);
        }
        List<JSONObject> rows = new ArrayList<>();
        List<Integer> order = new ArrayList<>(last.keySet());
        Collections.reverse(order);
        // a call to answer (my_pms_answer.php) stands until I write to its sender; its dialog comes first
        Rel call = null;
        for (Rel r : rels("answer", 0, me.id)) if (last.containsKey(r.from) && !wroteSince(me.id, r.from, r.id)) call = r;
        if (call != null) { order.remove((Integer) call.from); order.add(0, call.from); }
        int partner = 0;
        for (Rel r : rels("lock", 0, 0)) if (r.value == 1 && (r.from == me.id || r.to == me.id)) partner = r.from == me.id ? r.to : r.from;
        for (int other : order) {
            User u = users.get(other);
            if (partner != 0 && other != partner) continue;
            boolean hidden = rel("hide", me.id, other) != null;
            if (u == null || hidden != session.equals("hidden") || (session.equals("online") && !online(u)) || (session.equals("notread") && !unread.containsKey(other))) continue;
            Msg m = last.get(other);
            rows.add(o("author", author(me, u), "new_pm", unread.getOrDefault(other, 0), "dialog_last_author", m.from,
                    "dialog_last_body", m.type == 0 ? m.body : "Вложение", "readed", readShown(m) ? 1 : 0,
                    "dialog_last_date", date(m.time), "dialog_last_read", readShown(m) ? date(m.readTime) : ""));
        }
        int steps = 0;
        for (Rel r : rels("step", 0, me.id)) if (r.value == 0) steps++;
        JSONObject extra = o("first_step", steps, "filter_active", me.pm.optInt("filter_active"),
                "read_noshow", me.power.contains("4") ? 4 : me.power.contains("5") ? 5 : 0, "msg_visible", me.power.contains("7") ? 7 : 0);
        if (partner != 0 && !rows.isEmpty()) extra.put("vernost_on", 1);
        if (call != null && !rows.isEmpty() && rows.get(0).getJSONObject("author").getInt("profile_id") == call.from && Math.max(1, q.i("p")) == 1) extra.put("answer_on", 1);
        JSONObject r = page(q, rows, extra);
        if (r.has("list")) r.put("pms", r.remove("list"));
        return r;
    }

    /** Whether from wrote to to after the relation or message with this id (ids grow with time). */
    boolean wroteSince(int from, int to, int id) {
        for (Msg m : msgsBetween(from, to)) if (m.from == from && m.id > id) return true;
        return false;
    }

    JSONObject voice(Req q) throws Exception {
        byte[] file = q.files.get("voice_file");
        if (file == null) return o("error", 1);
        Media m = store(q.me, file);
        return o("error", 0, "voice_name", m.name, "voice_time", String.valueOf(Math.max(1, file.length / 6000)));
    }

    JSONObject chatPhoto(Req q) throws Exception {
        String task = q.s("task");
        User u = users.get(q.i("user_id"));
        if ((task.equals("list") || task.equals("delete")) && u != null) {
            // the photo messages I sent to u, newest first; delete marks the named ones deleted and drops their files
            JSONArray names = new JSONArray();
            List<Msg> sent = msgsBetween(q.me.id, u.id);
            Collections.reverse(sent);
            for (Msg m : sent) {
                if (m.from != q.me.id || m.type != 1 || m.body.equals("DELETE")) continue;
                if (task.equals("delete") && !q.list("photo_delete").contains(m.body)) continue;
                names.put(m.body);
                if (task.equals("delete")) {
                    media.values().removeIf(x -> x.owner == q.me.id && x.name.equals(m.body));
                    m.body = "DELETE";
                }
            }
            return o("error", 0, task.equals("list") ? "photo_list" : "photo_delete", names);
        }
        byte[] file = q.files.get("photo_file");
        if (file == null) return o("error", 1, "error_message", "Файл не получен");
        return o("error", 0, "photo_name", store(q.me, file).name);
    }

    // ---------------------------------------------------------------- programs, events, places, locator

    JSONObject programRow(User me, JSONObject p) throws Exception {
        JSONArray people = new JSONArray();
        for (User u : users.values()) if (u.programs.contains(p.getInt("id")) && visible(me, u)) people.put(wrap(me, u));
        return o("program_id", p.getInt("id"), "program_title", p.getString("title"), "program_short_text", p.optString("short_text"),
                "program_user_member", me.programs.contains(p.getInt("id")) ? 1 : 0, "program_start", p.optString("start"),
                "program_ontime", me.programs.contains(p.getInt("id")) && p.getInt("type") > 0 && onDay(p) ? 1 : 0,
                "program_city_name", p.optString("city"), "program_users", people);
    }

    /** Who is near an event shows on the event's day only; near a place, any day. */
    static boolean onDay(JSONObject p) throws Exception {
        return p.getInt("type") != 1 || p.optString("start").startsWith(new SimpleDateFormat("dd.MM", Locale.US).format(new Date()));
    }

    JSONObject programs(Req q, int type, String key) throws Exception {
        if (type == 0) {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject p : catalogue.values()) if (p.getInt("type") == 0) rows.add(programRow(q.me, p));
            JSONObject r = page(q, rows, null);
            if (r.has("list")) r.put("programs", r.remove("list"));
            return r;
        }
        JSONArray city = new JSONArray(), region = new JSONArray(), other = new JSONArray();
        for (JSONObject p : catalogue.values()) {
            if (p.getInt("type") != type) continue;
            boolean mine = p.optString("city").equalsIgnoreCase(q.me.city), near = region(p.optString("city")).equalsIgnoreCase(region(q.me.city));
            (mine ? city : near ? region : other).put(programRow(q.me, p));
        }
        JSONObject r = o("error", Math.max(1, q.i("p")) > 1 ? 3 : 0, key + "_city", city, key + "_region", region, key + "_other", other);
        return hashed(q, r, Math.max(1, q.i("p")) == 1);
    }

    JSONObject program(Req q) throws Exception {
        int id = q.has("program_id") ? q.i("program_id") : q.i("id");
        JSONObject p = catalogue.get(id);
        if (p == null) return o("error_page", 1, "error_message", "Программа не найдена");
        String task = q.s("task");
        if (task.equals("add")) q.me.programs.add(id);
        if (task.equals("remove")) q.me.programs.remove(id);
        JSONObject r = programRow(q.me, p);
        r.put("error", 0).put("program_full_text", p.optString("full_text")).put("program_until", p.optString("until"))
                .put("program_member", q.me.programs.contains(id) ? 1 : 0).put("program_address", p.optString("address"))
                .put("disclaimer", "").put("insctruction", "");
        if (!task.isEmpty()) r.put("task", task);
        return r;
    }

    JSONObject locator(Req q) throws Exception {
        try {
            q.me.la = Double.parseDouble(q.s("la"));
            q.me.lo = Double.parseDouble(q.s("lo"));
        } catch (NumberFormatException e) {
            return o("error", 1);
        }
        JSONObject r = o("error", 0);
        if (q.me.deleted) r.put("stop_service", 1);
        return r;
    }
}
