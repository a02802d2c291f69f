// Test-side replacement of the app's REST backend: answers Api.HOST over HTTPS (reached through the JVM proxy
// setting: a CONNECT tunnel whose TLS ends here), keeps its state in memory and starts from the data in /seed.json.
package cn.com.jalrilia.stubserver;

import cn.com.jalrilia.chinesemedicine.constant.Api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import okhttp3.HttpUrl;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class StubServer implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] RECORD_TEXTS = {"symptom", "present_history", "present", "look", "auxiliary",
            "dialectical", "diagnose", "therapy", "remark"};

    /** The certificate the server shows for Api.HOST's host; clients trust it through trustStore(). */
    private static final HeldCertificate CERTIFICATE = certificate();

    private final HttpServer server;
    private final ServerSocket proxy;
    private final Map<String, Map<Integer, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final Random random = new Random();
    private JsonObject pages;
    private String[] pathGroups;

    private StubServer(int port) throws IOException {
        load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /**
     * One certificate for the whole JVM: a test host may load this class more than once, and the JVM's TLS defaults
     * keep the trust store they first read.
     */
    private static synchronized HeldCertificate certificate() {
        Object[] held = (Object[]) System.getProperties().computeIfAbsent("stubserver.certificate", k -> {
            // The certificate is generated in this process for Api.HOST's host name rather than
            // being the host's own, so HTTPS through the tunnel works only for clients whose trust
            // store holds it.
            HeldCertificate c = new HeldCertificate.Builder().addSubjectAlternativeName(HttpUrl.get(Api.HOST).host()).build();
            return new Object[]{c.keyPair(), c.certificate()};
        });
        return new HeldCertificate((KeyPair) held[0], (X509Certificate) held[1]);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Serves one proxy CONNECT: its TLS ends here, with the server's certificate, and the HTTP server behind answers. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket s = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLContext tls = new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslContext();
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(c, null, c.getPort(), true);
            secure.setUseClientMode(false);
            daemon(() -> pipe(s, secure));
            pipe(secure, s);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.close();
        } catch (IOException e) {
            // either side closed
        }
    }

    /** A PKCS12 trust store holding the server's certificate, for javax.net.ssl.trustStore (password "stub"). */
    public static String trustStore() {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("stub", CERTIFICATE.certificate());
            File file = File.createTempFile("stub-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "stub".toCharArray());
            }
            return file.getPath();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized String lastCode(String phone) {
        return sentCodes.get(phone);
    }

    /** Test hook: the rows of a table as the server holds them (for what the app sends but never reads back). */
    public synchronized List<JsonObject> rowsOf(String table) {
        return new ArrayList<>(rows(table).values());
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer for " + Api.HOST + " on port " + s.port()
                + " (use it as HTTPS proxy: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + s.port()
                + " -Djavax.net.ssl.trustStore=" + trustStore() + " -Djavax.net.ssl.trustStorePassword=stub)");
    }

    private void load() throws IOException {
        JsonObject seed;
        try (Reader in = new InputStreamReader(StubServer.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8)) {
            seed = absolute(JsonParser.parseReader(in)).getAsJsonObject();
        }
        pages = seed.remove("pages").getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            for (JsonElement row : e.getValue().getAsJsonArray()) {
                int id = row.getAsJsonObject().get("id").getAsInt();
                rows(e.getKey()).put(id, row.getAsJsonObject());
                lastIds.merge(e.getKey(), id, Math::max);
            }
        }
    }

    // Paths in the seed ("/images/..") become URLs on Api.HOST.
    private static JsonElement absolute(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/")) {
            return new JsonPrimitive(Api.HOST + e.getAsString());
        } else if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(absolute(x));
            return a;
        } else if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), absolute(x.getValue()));
            return o;
        }
        return e;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            synchronized (this) {
                respond(ex, r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void respond(HttpExchange ex, Req r) throws IOException {
        if (r.path.startsWith("/api/") || r.path.equals("/phone/code/send")) {
            JsonObject body;
            try {
                body = api(r, ex.getRequestHeaders().getFirst("Authorization"));
            } catch (Fail f) {
                body = reply(f.code, f.getMessage(), null, null);
            } catch (NumberFormatException | IllegalStateException | ClassCastException e) {
                body = reply(42200, "参数错误", null, null);
            }
            if (body == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
        } else if (on(r, "GET", "/uploads/(\\d+)\\.\\w+") && pathId(0) <= uploads.size()) {
            Upload u = uploads.get(pathId(0) - 1);
            send(ex, 200, u.type == null ? "application/octet-stream" : u.type, u.data);
        } else if (on(r, "GET", "/qrcode/(doctor|we|team)/(\\d+)\\.png")
                && rows(pathGroups[0].equals("team") ? "teams" : "doctors").containsKey(pathId(1))) {
            send(ex, 200, "image/png", qr(pathGroups[0].equals("we") ? Api.HOST + "/patient/bind?doctor_id=" + pathGroups[1]
                    : Api.HOST + "/scan?type=" + (pathGroups[0].equals("team") ? 2 : 1) + "&id=" + pathGroups[1]));
        } else if (on(r, "GET", "/images/([\\w-]+)\\.png")) {
            int color = 0x808080 | (pathGroups[0].hashCode() & 0x7f7f7f);
            send(ex, 200, "image/png", png(240, 240, (x, y) -> color));
        } else if (on(r, "GET", "/user/agreement")) {
            send(ex, 200, "text/html; charset=utf-8", html("用户协议", pages.get("agreement").getAsString()));
        } else if (on(r, "GET", "/questionnaire/preview") && form(r.param("category"), r.param("type")) != null) {
            JsonObject q = form(r.param("category"), r.param("type"));
            StringBuilder b = new StringBuilder("<h3>").append(q.get("title").getAsString()).append("</h3><ol>");
            for (JsonElement e : q.getAsJsonArray("questions")) {
                b.append("<li>").append(e.getAsString()).append("<br><textarea></textarea></li>");
            }
            send(ex, 200, "text/html; charset=utf-8", html(q.get("title").getAsString(), b.append("</ol>").toString()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(Req r, String auth) {
        if (on(r, "GET", "/phone/code/send")) return sendCode(r);
        if (on(r, "POST", "/api/login/phone")) return login(r);
        if (on(r, "GET", "/api/banners")) return ok(list(rows("banners").values(), o -> o));
        if (on(r, "GET", "/api/mobile/latest/version")) return version(r);
        Integer me = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (me == null) return reply(40100, "登录已失效，请重新登录", null, null);
        r.me = me;
        // doctor
        if (on(r, "GET", "/api/doctor")) return ok(doctorJson(rows("doctors").get(me), true));
        if (on(r, "GET", "/api/doctor/search")) return searchDoctor(r);
        if (on(r, "GET", "/api/doctor/authentication/info")) {
            JsonObject a = myAuth(me);
            if (a == null) throw new Fail(40400, "暂无认证信息");
            return ok(a);
        }
        if (on(r, "POST", "/api/doctor/authentication") || on(r, "PUT", "/api/doctor/authentication")) return authenticate(r);
        if (on(r, "POST", "/api/doctor/avatar")) {
            String url = store(r.file("avatar"));
            rows("doctors").get(me).addProperty("avatar", url);
            return ok("头像上传成功", obj("avatar", url));
        }
        if (on(r, "POST", "/api/upload/image")) return ok("上传成功", obj("url", store(r.file("file"))));
        // patients and records
        if (on(r, "GET", "/api/patients")) {
            String type = String.valueOf(r.param("type"));
            if (type.equals("team")) need("teams", r.intParam("team_id"), "未找到该团队");
            return ok(list(patients(r, type, type.equals("team") ? r.intParam("team_id") : 0), p -> patientJson(r, p, Collections.emptySet())));
        }
        if (on(r, "GET", "/api/patients/(\\d+)")) {
            r.query.put("tag_id", pathGroups[0]);
            return ok(list(patients(r, "tag", 0), p -> patientJson(r, p, Collections.emptySet())));
        }
        if (on(r, "GET", "/api/patient/count")) return count(r);
        if (on(r, "GET", "/api/patient/record/(\\d+)")) return ok(recordJson(need("records", pathId(0), "未找到该病历"), true));
        if (on(r, "PUT", "/api/patient/record/(\\d+)")) return saveRecord(r, need("records", pathId(0), "未找到该病历"));
        if (on(r, "POST", "/api/patient/record")) return saveRecord(r, null);
        if (on(r, "POST", "/api/patient/record/attachment")) return attachment(r);
        if (on(r, "GET", "/api/patient/records/(\\d+)")) {
            need("patients", pathId(0), "未找到该患者");
            return ok(list(records(pathId(0)), x -> recordJson(x, true)));
        }
        if (on(r, "POST", "/api/patient/weChat/message")) {
            JsonObject p = need("patients", r.intField("to_patient"), "未找到该患者");
            JsonObject m = obj("to_patient", p.get("id"));
            m.addProperty("from_user", r.intField("from_user"));
            m.addProperty("type", r.field("type"));
            m.addProperty("message", r.field("message"));
            m.addProperty("material", r.files.containsKey("material") ? store(r.file("material")) : null);
            return ok("发送成功", obj("id", insert("messages", m)));
        }
        if (on(r, "GET", "/api/patient/(\\d+)")) {
            JsonObject p = need("patients", pathId(0), "未找到该患者");
            return ok(patientJson(r, p, r.includes()));
        }
        if (on(r, "PUT", "/api/patient/(\\d+)")) return savePatient(r, need("patients", pathId(0), "未找到该患者"));
        if (on(r, "POST", "/api/patient")) return savePatient(r, null);
        if (on(r, "GET", "/api/tags")) {
            String name = r.param("name") == null ? "" : r.param("name");
            List<JsonObject> tags = where("tags", t -> t.get("name").getAsString().contains(name));
            if (tags.isEmpty()) throw new Fail(40400, "未查询到数据");
            return page(r, tags, t -> t);
        }
        // prescription templates, recipes on records, drugs
        if (on(r, "GET", "/api/recipe/templates")) {
            List<JsonObject> mine = where("templates", t -> intOf(t, "user_id") == me);
            Collections.reverse(mine);
            return page(r, mine, t -> t);
        }
        if (on(r, "GET", "/api/recipe/template/(\\d+)")) return ok(template(r));
        if (on(r, "PUT", "/api/recipe/template/(\\d+)")) {
            JsonObject t = recipe(r.body, template(r));
            t.addProperty("updated_at", now());
            return ok("修改成功", t);
        }
        if (on(r, "DELETE", "/api/recipe/template/(\\d+)")) {
            rows("templates").remove(intOf(template(r), "id"));
            return ok("删除成功", new JsonObject());
        }
        if (on(r, "POST", "/api/recipe/template")) {
            JsonObject t = recipe(r.body, obj("user_id", me));
            insert("templates", t);
            return ok("保存成功", t);
        }
        if (on(r, "POST", "/api/recipe/(\\d+)")) {
            need("records", pathId(0), "未找到该病历");
            JsonArray ids = new JsonArray();
            for (int id : addRecipes(pathId(0), r.body.get("recipes"))) ids.add(id);
            return ok("保存成功", obj("id", ids));
        }
        if (on(r, "PUT", "/api/recipe/(\\d+)/(\\d+)")) return ok("修改成功", recipe(r.body, recordRecipe()));
        if (on(r, "DELETE", "/api/recipe/(\\d+)/(\\d+)")) {
            rows("recipes").remove(intOf(recordRecipe(), "id"));
            return ok("删除成功", new JsonObject());
        }
        if (on(r, "GET", "/api/drugs")) {
            String name = r.param("name") == null ? "" : r.param("name");
            return page(r, where("drugs", d -> d.get("name").getAsString().contains(name)
                    && (r.param("effect_id") == null || intOf(d, "effect_id") == r.intParam("effect_id"))), d -> d);
        }
        if (on(r, "GET", "/api/drug/effects")) return ok(list(rows("drug_effects").values(), e -> e));
        // teams
        if (on(r, "GET", "/api/teams")) return ok(list(where("teams", t -> member(t, me)), t -> teamJson(r, t, false)));
        if (on(r, "POST", "/api/team")) {
            if (empty(r.field("name"))) throw new Fail(42200, "团队名称不能为空");
            JsonObject t = obj("name", r.field("name"));
            t.addProperty("user_id", me);
            t.add("members", new JsonArray());
            t.getAsJsonArray("members").add(me);
            return ok("团队创建成功", obj("id", insert("teams", t)));
        }
        if (on(r, "GET", "/api/team/members/(\\d+)")) {
            return ok(list(need("teams", pathId(0), "未找到该团队").getAsJsonArray("members"),
                    id -> doctorJson(rows("doctors").get(id.getAsInt()), false)));
        }
        if (on(r, "DELETE", "/api/team/remove/(\\d+)/(\\d+)")) {
            JsonObject t = need("teams", pathId(1), "未找到该团队");
            if (!member(t, me)) throw new Fail(40300, "您不是该团队成员");
            if (!member(t, pathId(0))) throw new Fail(40400, "该医生不在团队中");
            t.getAsJsonArray("members").remove(new JsonPrimitive(pathId(0)));
            return ok("移除成功", new JsonObject());
        }
        if (on(r, "POST", "/api/team/inject/apply/(\\d+)")) return join(need("teams", pathId(0), "未找到该团队"), me);
        if (on(r, "POST", "/api/team/inject/(\\d+)/(\\d+)")) {
            JsonObject t = need("teams", pathId(1), "未找到该团队");
            need("doctors", pathId(0), "未找到此医生");
            if (!member(t, me)) throw new Fail(40300, "您不是该团队成员");
            return join(t, pathId(0));
        }
        if (on(r, "GET", "/api/team/(\\d+)")) {
            return ok(teamJson(r, need("teams", pathId(0), "未找到该团队"), r.includes().contains("members")));
        }
        if (on(r, "PUT", "/api/team/(\\d+)")) {
            JsonObject t = need("teams", pathId(0), "未找到该团队");
            if (!empty(r.field("name"))) t.addProperty("name", r.field("name"));
            return ok("修改成功", teamJson(r, t, false));
        }
        // follow-up, questionnaires, copy party
        if (on(r, "POST", "/api/subsequent")) {
            JsonObject s = obj("user_id", me);
            s.add("to_user_id", need("doctors", r.intField("user_id"), "未找到此医生").get("id"));
            s.add("patient_id", need("patients", r.intField("patient_id"), "未找到该患者").get("id"));
            return ok("随访请求已发送", obj("id", insert("subsequents", s)));
        }
        if (on(r, "GET", "/api/subsequent/statistics")) {
            JsonObject o = obj("send", where("subsequents", s -> intOf(s, "user_id") == me).size());
            o.addProperty("received", where("subsequents", s -> intOf(s, "to_user_id") == me).size());
            return ok(o);
        }
        if (on(r, "POST", "/api/questionnaire")) {
            JsonObject p = need("patients", r.intField("patient_id"), "未找到该患者");
            if (form(r.field("category"), r.field("type")) == null) throw new Fail(42200, "问诊单类型错误");
            JsonObject q = obj("patient_id", p.get("id"));
            q.addProperty("user_id", me);
            q.addProperty("category", r.field("category"));
            q.addProperty("type", r.field("type"));
            return ok("发送成功", obj("id", insert("questionnaires", q)));
        }
        if (on(r, "GET", "/api/questionnaire/(\\d+)")) {
            need("patients", pathId(0), "未找到该患者");
            return ok(list(where("questionnaires", q -> intOf(q, "patient_id") == pathId(0)), q -> {
                JsonObject o = q.deepCopy();
                o.addProperty("url", Api.HOST + "/questionnaire/preview?category=" + stringOf(q, "category") + "&type=" + stringOf(q, "type"));
                return o;
            }));
        }
        if (on(r, "GET", "/api/interrogation/exist/(\\d+)")) {
            return ok(obj("exist", !where("questionnaires", q -> intOf(q, "patient_id") == pathId(0)
                    && stringOf(q, "category").equals("interrogation")).isEmpty()));
        }
        if (on(r, "POST", "/api/transcribe")) {
            JsonObject t = need("teams", r.intField("team_id"), "未找到该团队");
            JsonObject p = need("patients", r.intField("patient_id"), "未找到该患者");
            if (!member(t, me)) throw new Fail(40300, "您不是该团队成员");
            if (transcribed(intOf(t, "id"), intOf(p, "id"))) throw new Fail(42200, "该患者已上传");
            JsonObject x = obj("team_id", t.get("id"));
            x.add("patient_id", p.get("id"));
            x.addProperty("user_id", me);
            return ok("上传成功", obj("id", insert("transcribes", x)));
        }
        if (on(r, "GET", "/api/transcribes/(\\d+)")) {
            need("teams", pathId(0), "未找到该团队");
            List<JsonObject> list = where("transcribes", x -> intOf(x, "team_id") == pathId(0));
            Collections.reverse(list);
            return page(r, list, this::copyPartyJson);
        }
        return null;
    }

    // ---- sign-in

    private JsonObject sendCode(Req r) {
        String phone = r.param("phone");
        if (phone == null || !phone.matches("1\\d{10}")) throw new Fail(42200, "手机号格式不正确");
        StringBuilder code = new StringBuilder();
        for (int i = 4 + random.nextInt(3); i > 0; i--) code.append(random.nextInt(10));
        codes.put(phone, code.toString());
        sentCodes.put(phone, code.toString());
        // Nothing is texted here: the real sign-in sends the code to the phone by SMS, while this
        // stub only prints it and keeps it in sentCodes, where tests read it through lastCode.
        System.out.println("SMS code for " + phone + ": " + code);
        return ok("验证码已发送", new JsonObject());
    }

    private JsonObject login(Req r) {
        String phone = r.field("phone");
        if (phone == null || r.field("code") == null || !r.field("code").equals(codes.get(phone))) throw new Fail(42200, "验证码错误");
        codes.remove(phone);
        List<JsonObject> found = where("doctors", d -> phone.equals(stringOf(d, "phone")));
        JsonObject d = found.isEmpty() ? null : found.get(0);
        if (d == null) {
            d = obj("phone", phone);
            d.addProperty("name", "");
            d.addProperty("avatar", Api.HOST + "/images/avatar.png");
            d.addProperty("title", "");
            d.addProperty("hospital", "");
            d.addProperty("is_verified", false);
            d.addProperty("status_code", 0);
            insert("doctors", d);
        }
        if (r.field("device_token") != null) d.addProperty("device_token", r.field("device_token"));
        Integer id = intOf(d, "id");
        tokens.values().removeIf(id::equals);
        String token = hex(32);
        tokens.put(token, id);
        // RongCloud issues a token for the user id the server registers, "user_<id>" as the app names doctors.
        d.addProperty("rong_token", "rong-user_" + id + "-" + hex(16));
        JsonObject data = obj("api_token", token);
        data.add("rong_token", d.get("rong_token"));
        return ok("登录成功", data);
    }

    private JsonObject version(Req r) {
        JsonObject best = null;
        for (JsonObject v : where("versions", v -> stringOf(v, "system").equals(r.param("system")))) {
            if (best == null || intOf(v, "version_code") > intOf(best, "version_code")) best = v;
        }
        if (best == null) throw new Fail(40400, "暂无版本信息");
        return ok(best);
    }

    // ---- doctors

    private JsonObject doctorJson(JsonObject d, boolean self) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "avatar", "title", "hospital", "phone", "is_verified", "status_code"}) {
            o.add(k, d.get(k));
        }
        int id = intOf(d, "id");
        o.addProperty("teams_count", where("teams", t -> member(t, id)).size());
        o.addProperty("qr_code", Api.HOST + "/qrcode/doctor/" + id + ".png");
        o.addProperty("we_qr_code", Api.HOST + "/qrcode/we/" + id + ".png");
        if (self) o.add("rong_token", d.get("rong_token"));
        return o;
    }

    private JsonObject searchDoctor(Req r) {
        for (JsonObject d : rows("doctors").values()) {
            if (stringOf(d, "id").equals(r.param("id")) || stringOf(d, "phone").equals(r.param("phone"))) return ok(doctorJson(d, false));
        }
        throw new Fail(40400, "未找到此医生");
    }

    private JsonObject myAuth(int me) {
        List<JsonObject> a = where("authentications", x -> intOf(x, "user_id") == me);
        return a.isEmpty() ? null : a.get(0);
    }

    private JsonObject authenticate(Req r) {
        if (empty(r.field("name"))) throw new Fail(42200, "请填写姓名");
        JsonObject a = myAuth(r.me);
        if (a == null) {
            a = obj("user_id", r.me);
            insert("authentications", a);
        }
        a.addProperty("name", r.field("name"));
        a.addProperty("title", r.field("title"));
        a.addProperty("organization", r.field("hospital"));
        a.addProperty("province", r.intField("province"));
        a.addProperty("city", r.intField("city"));
        a.addProperty("status_code", 3);
        a.add("certificates", r.body.has("certificates") ? r.body.get("certificates") : new JsonArray());
        a.addProperty("updated_at", now());
        JsonObject d = rows("doctors").get(r.me);
        d.addProperty("name", r.field("name"));
        d.addProperty("title", r.field("title"));
        d.addProperty("hospital", r.field("hospital"));
        d.addProperty("status_code", 3);
        return ok("提交成功，请等待审核", obj("id", a.get("id")));
    }

    // ---- patients and records

    private List<JsonObject> patients(Req r, String type, int teamId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : rows("patients").values()) {
            int id = intOf(p, "id");
            int owner = intOf(p, "user_id");
            boolean in;
            switch (type) {
                case "subsequent":
                    in = followedBy(id, r.me);
                    break;
                case "team":
                    in = member(rows("teams").get(teamId), owner);
                    break;
                case "tag":
                    in = owner == r.me && p.getAsJsonArray("tags").contains(new JsonPrimitive(r.intParam("tag_id")));
                    break;
                case "noSubsequent":
                    in = owner == r.me && records(id).stream().noneMatch(x -> stringOf(x, "created_at").startsWith(String.valueOf(r.param("time"))));
                    break;
                default:
                    in = owner == r.me;
            }
            if (in && (!"1".equals(r.param("has_records")) || !records(id).isEmpty())
                    && (!"1".equals(r.param("transcribe")) || !transcribed(r.intParam("team_id"), id))) {
                out.add(p);
            }
        }
        out.sort((a, b) -> stringOf(b, "updated_at").compareTo(stringOf(a, "updated_at")));
        return out;
    }

    private JsonObject patientJson(Req r, JsonObject p, Set<String> include) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "user_id", "name", "phone", "sex", "department", "created_at", "updated_at"}) {
            o.add(k, p.get(k));
        }
        List<JsonObject> recs = records(intOf(p, "id"));
        o.addProperty("diagnose", recs.isEmpty() ? "" : stringOf(recs.get(recs.size() - 1), "diagnose"));
        JsonArray tags = new JsonArray();
        for (JsonElement id : p.getAsJsonArray("tags")) {
            if (rows("tags").containsKey(id.getAsInt())) tags.add(rows("tags").get(id.getAsInt()));
        }
        o.add("tags", tags);
        if (include.contains("records")) o.add("records", list(recs, x -> recordJson(x, false)));
        if (include.contains("can_subsequent")) {
            o.addProperty("can_subsequent", intOf(p, "user_id") == r.me || followedBy(intOf(p, "id"), r.me));
        }
        return o;
    }

    private JsonObject savePatient(Req r, JsonObject p) {
        if (empty(r.field("name")) || empty(r.field("phone"))) throw new Fail(42200, "请填写患者姓名和手机号");
        if (p == null) {
            p = obj("user_id", r.me);
        } else if (intOf(p, "user_id") != r.me) {
            throw new Fail(40300, "无权修改该患者");
        }
        p.addProperty("name", r.field("name"));
        p.addProperty("phone", r.field("phone"));
        p.addProperty("sex", r.intField("sex"));
        p.addProperty("department", r.intField("department"));
        JsonArray tags = new JsonArray();
        if (r.body.has("tags")) {
            for (JsonElement t : r.body.getAsJsonArray("tags")) {
                if (rows("tags").containsKey(t.getAsInt())) tags.add(t.getAsInt());
            }
        }
        p.add("tags", tags);
        p.addProperty("updated_at", now());
        boolean create = !p.has("id");
        if (create) insert("patients", p);
        return ok(create ? "添加成功" : "修改成功", patientJson(r, p, Collections.emptySet()));
    }

    private JsonObject count(Req r) {
        JsonObject o = obj("mine", patients(r, "mine", 0).size());
        o.addProperty("subsequent", patients(r, "subsequent", 0).size());
        o.add("teams", list(where("teams", t -> member(t, r.me)), t -> teamJson(r, t, false)));
        return ok(o);
    }

    private List<JsonObject> records(int patientId) {
        return where("records", x -> intOf(x, "patient_id") == patientId);
    }

    private boolean followedBy(int patientId, int doctor) {
        return !where("subsequents", s -> intOf(s, "patient_id") == patientId && intOf(s, "to_user_id") == doctor).isEmpty();
    }

    private boolean transcribed(int teamId, int patientId) {
        return !where("transcribes", x -> intOf(x, "team_id") == teamId && intOf(x, "patient_id") == patientId).isEmpty();
    }

    private JsonObject recordJson(JsonObject rec, boolean full) {
        JsonObject o = rec.deepCopy();
        o.add("user", doctorJson(rows("doctors").get(intOf(rec, "user_id")), false));
        if (full) {
            o.add("recipes", list(where("recipes", x -> intOf(x, "record_id") == intOf(rec, "id")), x -> x));
        } else {
            o.remove("attachments");
        }
        return o;
    }

    private JsonObject saveRecord(Req r, JsonObject rec) {
        boolean create = rec == null;
        if (create) {
            rec = obj("user_id", r.me);
            rec.add("patient_id", need("patients", r.intField("patient_id"), "未找到该患者").get("id"));
            rec.addProperty("is_first", r.intField("is_first") == 1);
            JsonObject atts = new JsonObject();
            for (String k : new String[]{"record", "video", "tongue"}) atts.add(k, new JsonArray());
            rec.add("attachments", atts);
        }
        for (String k : RECORD_TEXTS) {
            if (create || r.body.has(k)) rec.addProperty(k, r.field(k) == null ? "" : r.field(k));
        }
        rec.addProperty("updated_at", now());
        int id = create ? insert("records", rec) : intOf(rec, "id");
        addRecipes(id, r.body.get("recipes"));
        rows("patients").get(intOf(rec, "patient_id")).addProperty("updated_at", now());
        return ok("保存成功", obj("id", id));
    }

    private JsonObject attachment(Req r) {
        JsonObject rec = need("records", r.intField("record_id"), "未找到该病历");
        String type = r.field("type");
        JsonObject atts = rec.getAsJsonObject("attachments");
        if (type == null || !atts.has(type)) throw new Fail(42200, "附件类型错误");
        String url = store(r.file("file"));
        JsonObject a = obj("record_id", rec.get("id"));
        a.addProperty("type", type);
        a.addProperty("small_url", url);
        a.addProperty("original_url", url);
        a.addProperty("video_url", type.equals("video") ? url : null);
        a.addProperty("title", r.field("title"));
        a.addProperty("description", r.field("description"));
        insert("attachments", a);
        if (type.equals("video")) atts.add("video", new JsonArray());
        atts.getAsJsonArray(type).add(a);
        return ok("上传成功", a);
    }

    // ---- recipes and templates

    private JsonObject recipe(JsonObject src, JsonObject dst) {
        dst.addProperty("name", str(src, "name"));
        dst.addProperty("method", str(src, "method"));
        for (String k : new String[]{"all_dose", "daily_dose", "per_dose_times"}) dst.addProperty(k, num(src, k));
        dst.addProperty("remark", str(src, "remark"));
        JsonArray drugs = new JsonArray();
        if (src.has("drugs") && src.get("drugs").isJsonArray()) {
            for (JsonElement e : src.getAsJsonArray("drugs")) {
                JsonObject d = obj("name", str(e.getAsJsonObject(), "name"));
                d.addProperty("weight", num(e.getAsJsonObject(), "weight"));
                drugs.add(d);
            }
        }
        dst.add("drugs", drugs);
        if (str(dst, "name").isEmpty()) throw new Fail(42200, "处方名称不能为空");
        return dst;
    }

    private List<Integer> addRecipes(int recordId, JsonElement recipes) {
        List<Integer> ids = new ArrayList<>();
        if (recipes != null && recipes.isJsonArray()) {
            for (JsonElement e : recipes.getAsJsonArray()) {
                ids.add(insert("recipes", recipe(e.getAsJsonObject(), obj("record_id", recordId))));
            }
        }
        return ids;
    }

    private JsonObject template(Req r) {
        JsonObject t = need("templates", pathId(0), "未找到该处方");
        if (intOf(t, "user_id") != r.me) throw new Fail(40400, "未找到该处方");
        return t;
    }

    private JsonObject recordRecipe() {
        JsonObject x = need("recipes", pathId(0), "未找到该处方");
        if (intOf(x, "record_id") != pathId(1)) throw new Fail(40400, "未找到该处方");
        return x;
    }

    // ---- teams and copy party

    private static boolean member(JsonObject team, int doctor) {
        return team != null && team.getAsJsonArray("members").contains(new JsonPrimitive(doctor));
    }

    private JsonObject join(JsonObject team, int doctor) {
        if (member(team, doctor)) throw new Fail(42200, "该医生已在团队中");
        team.getAsJsonArray("members").add(doctor);
        return ok("添加成功", new JsonObject());
    }

    private JsonObject teamJson(Req r, JsonObject t, boolean members) {
        int id = intOf(t, "id");
        JsonObject o = obj("id", id);
        o.add("name", t.get("name"));
        o.addProperty("members_count", t.getAsJsonArray("members").size());
        o.addProperty("patients_count", patients(r, "team", id).size());
        o.addProperty("qr_code", Api.HOST + "/qrcode/team/" + id + ".png");
        o.add("created_at", t.get("created_at"));
        if (members) {
            o.add("members", list(t.getAsJsonArray("members"), m -> doctorJson(rows("doctors").get(m.getAsInt()), false)));
        }
        return o;
    }

    private JsonObject copyPartyJson(JsonObject x) {
        JsonObject p = rows("patients").get(intOf(x, "patient_id"));
        List<JsonObject> recs = records(intOf(p, "id"));
        StringBuilder recipes = new StringBuilder();
        for (JsonObject rec : recs) {
            for (JsonObject rp : where("recipes", y -> intOf(y, "record_id") == intOf(rec, "id"))) {
                recipes.append(recipes.length() > 0 ? "、" : "").append(stringOf(rp, "name"));
            }
        }
        JsonObject patient = obj("id", p.get("id"));
        patient.add("name", p.get("name"));
        patient.addProperty("diagnose", recs.isEmpty() ? "" : stringOf(recs.get(recs.size() - 1), "diagnose"));
        patient.addProperty("recipes", recipes.toString());
        JsonObject o = obj("id", x.get("id"));
        o.add("patient", patient);
        o.add("upload_by", obj("name", rows("doctors").get(intOf(x, "user_id")).get("name")));
        o.add("created_at", x.get("created_at"));
        return o;
    }

    private JsonObject form(String category, String type) {
        JsonObject c = pages.getAsJsonObject("questionnaires").getAsJsonObject(String.valueOf(category));
        return c == null || type == null ? null : c.getAsJsonObject(type);
    }

    // ---- storage

    private Map<Integer, JsonObject> rows(String table) {
        return tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
    }

    private List<JsonObject> where(String table, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows(table).values()) if (test.test(o)) out.add(o);
        return out;
    }

    private JsonObject need(String table, int id, String message) {
        JsonObject o = rows(table).get(id);
        if (o == null) throw new Fail(40400, message);
        return o;
    }

    private int insert(String table, JsonObject row) {
        int id = lastIds.merge(table, 1, Integer::sum);
        row.addProperty("id", id);
        if (!row.has("created_at")) row.addProperty("created_at", now());
        if (!row.has("updated_at")) row.addProperty("updated_at", now());
        rows(table).put(id, row);
        return id;
    }

    private String store(Upload u) {
        uploads.add(u);
        int dot = u.filename.lastIndexOf('.');
        String ext = dot >= 0 ? u.filename.substring(dot + 1).toLowerCase().replaceAll("\\W", "") : "";
        return Api.HOST + "/uploads/" + uploads.size() + "." + (ext.isEmpty() ? "bin" : ext);
    }

    private String hex(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Integer.toHexString(random.nextInt(16)));
        return b.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- JSON helpers

    private static int intOf(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
    }

    private static String stringOf(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static int num(JsonObject o, String k) {
        String v = str(o, k).trim();
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JsonObject obj(String k, Object v) {
        JsonObject o = new JsonObject();
        o.add(k, v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        return o;
    }

    private static <T> JsonArray list(Iterable<T> items, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        for (T t : items) a.add(f.apply(t));
        return a;
    }

    private static JsonObject reply(int code, String message, JsonElement data, JsonElement meta) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("meta", meta);
        o.add("data", data);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        return reply(10000, "成功", data, null);
    }

    private static JsonObject ok(String message, JsonElement data) {
        return reply(10000, message, data, null);
    }

    // Pages a list when per_page is given; meta.pagination.links has "next" while a next page exists.
    private static JsonObject page(Req r, List<JsonObject> items, Function<JsonObject, JsonElement> f) {
        if (r.param("per_page") == null) return ok(list(items, f));
        int per = Math.max(1, r.intParam("per_page"));
        int page = r.param("page") == null ? 1 : Math.max(1, r.intParam("page"));
        int pages = Math.max(1, (items.size() + per - 1) / per);
        JsonArray data = list(items.subList(Math.min(items.size(), (page - 1) * per), Math.min(items.size(), page * per)), f);
        JsonObject p = obj("total", items.size());
        p.addProperty("count", data.size());
        p.addProperty("per_page", per);
        p.addProperty("current_page", page);
        p.addProperty("total_pages", pages);
        JsonObject links = new JsonObject();
        if (page < pages) {
            Map<String, String> q = new LinkedHashMap<>(r.query);
            q.put("page", String.valueOf(page + 1));
            StringBuilder next = new StringBuilder(Api.HOST).append(r.path);
            for (Map.Entry<String, String> e : q.entrySet()) {
                next.append(next.indexOf("?") < 0 ? "?" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
            links.addProperty("next", next.toString());
        }
        p.add("links", links);
        return reply(10000, "成功", data, obj("pagination", p));
    }

    // ---- HTTP

    private boolean on(Req r, String method, String regex) {
        Matcher m = Pattern.compile(regex).matcher(r.path);
        if (!r.method.equals(method) || !m.matches()) return false;
        pathGroups = new String[m.groupCount()];
        for (int i = 0; i < pathGroups.length; i++) pathGroups[i] = m.group(i + 1);
        return true;
    }

    private int pathId(int i) {
        return Integer.parseInt(pathGroups[i]);
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        r.path = uri.getPath();
        decode(uri.getRawQuery(), r.query);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        byte[] body = buf.toByteArray();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields = new LinkedHashMap<>();
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), fields, r.files);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(body, StandardCharsets.UTF_8), fields);
        }
        r.body = nest(fields);
        return r;
    }

    private static void decode(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String part : s.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                into.put(k, v);
            }
        }
    }

    private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, Upload> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = attr(head, "[;\\s]name=\"([^\"]*)\"");
            String filename = attr(head, "[;\\s]filename=\"([^\"]*)\"");
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            if (filename != null) {
                Upload u = new Upload();
                u.filename = filename;
                u.type = attr(head, "(?i)Content-Type:\\s*([^\\r\\n]+)");
                u.data = data;
                files.put(name, u);
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // Reads bracketed keys (recipes[0][drugs][1][weight]) as nested objects; all-numeric keys as arrays.
    @SuppressWarnings("unchecked")
    private static JsonObject nest(Map<String, String> flat) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : flat.entrySet()) {
            String[] keys = e.getKey().replace("]", "").split("\\[");
            Map<String, Object> at = root;
            for (int i = 0; i < keys.length - 1; i++) {
                if (!(at.get(keys[i]) instanceof Map)) at.put(keys[i], new LinkedHashMap<String, Object>());
                at = (Map<String, Object>) at.get(keys[i]);
            }
            at.put(keys[keys.length - 1], e.getValue());
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> e : root.entrySet()) o.add(e.getKey(), tree(e.getValue()));
        return o;
    }

    @SuppressWarnings("unchecked")
    private static JsonElement tree(Object v) {
        if (!(v instanceof Map)) return new JsonPrimitive((String) v);
        Map<String, Object> m = (Map<String, Object>) v;
        if (m.keySet().stream().allMatch(k -> k.matches("\\d+"))) {
            Map<Integer, Object> sorted = new TreeMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) sorted.put(Integer.parseInt(e.getKey()), e.getValue());
            return list(sorted.values(), StubServer::tree);
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> e : m.entrySet()) o.add(e.getKey(), tree(e.getValue()));
        return o;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] qr(String content) throws IOException {
        try {
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 360, 360);
            return png(m.getWidth(), m.getHeight(), (x, y) -> m.get(x, y) ? 0x000000 : 0xffffff);
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    private static byte[] png(int w, int h, IntBinaryOperator rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, rgb.applyAsInt(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static class Req {
        String method;
        String path;
        int me;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, Upload> files = new HashMap<>();
        JsonObject body;

        String param(String k) {
            return query.get(k);
        }

        int intParam(String k) {
            return Integer.parseInt(String.valueOf(query.get(k)).trim());
        }

        Set<String> includes() {
            return new HashSet<>(Arrays.asList(String.valueOf(query.get("include")).split(",")));
        }

        String field(String k) {
            JsonElement e = body.get(k);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        }

        int intField(String k) {
            String v = field(k);
            return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
        }

        Upload file(String name) {
            if (!files.containsKey(name)) throw new Fail(42200, "请选择文件");
            return files.get(name);
        }
    }

    private static class Upload {
        String filename;
        String type;
        byte[] data;
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
