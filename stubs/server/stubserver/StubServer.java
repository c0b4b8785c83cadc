/*
 * Stand-in for the SDK's servers, which can't be had here: the account API (ObraTixAuthApi), the
 * statistics collector (CollectApi) and the channel proxy server (uo ObraTixProxyApi). One
 * JDK-only HTTP server on loopback; every answer is computed from what was sent and what was
 * stored in memory, never a fixed reply. Its cashier page stands in for a billing service: its pay
 * link ends unpaid unless a test's own call has set it paid (setPaid).
 *
 * Alone:  java stubs/server/stubserver/StubServer.java [port]
 * Tests:  StubServer server = StubServer.start(0); ... server.baseUrl() ... server.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StubServer {

    /** A request handler: the form (body and query) in, the answer out. */
    interface Route {
        Reply handle(Map<String, String> form, HttpExchange exchange) throws IOException;
    }

    /** An answer: status, content type and body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        routeAccount();
        routeCollector();
        routeProxy();
        server.createContext("/", this::dispatch);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** The base URL, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Tests: after stop(), serves again on the same port, with all it stored. */
    public void restart() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", server.getAddress().getPort()), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server at " + stub.baseUrl());
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Route route = routes.get(path);
        Reply reply;
        try {
            if (route == null) {
                reply = new Reply(404, "text/plain", ("no route " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                reply = route.handle(form, exchange);
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return form;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- account API (ObraTixAuthApi)

    /** An account; a tourist has no name and no password until it is bound to a phone. */
    static class Account {
        final String uid;
        String username, phone, countryId, password, nickname, activation;
        volatile boolean activated, tourist;

        Account(String uid) {
            this.uid = uid;
        }
    }

    record Token(String uid, long expires) {
    }

    static final long TOKEN_TTL = 7L * 24 * 3600 * 1000;
    static final String COUNTRIES = "{\"list\":[{\"id\":1,\"cname\":\"中国大陆\",\"country_id\":86},"
            + "{\"id\":2,\"cname\":\"香港\",\"country_id\":852},{\"id\":3,\"cname\":\"台湾\",\"country_id\":886},"
            + "{\"id\":4,\"cname\":\"日本\",\"country_id\":81}]}";

    private final AtomicInteger seq = new AtomicInteger(1000);
    private final Random random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>(); // uid -> account
    private final Map<String, String> tourists = new ConcurrentHashMap<String, String>(); // udid -> its tourist's uid
    private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>(); // phone -> last code sent
    private final Map<String, String> captchas = new ConcurrentHashMap<String, String>(); // session cookie -> text
    private final Map<String, Map<String, String>> coupons = new ConcurrentHashMap<String, Map<String, String>>(); // by uid
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>(); // by order no
    private final List<Map<String, String>> zoneReports = new CopyOnWriteArrayList<Map<String, String>>();
    private volatile boolean captchaRequired, activationRequired, cashierPaid;
    private volatile String lastCaptcha;
    private volatile int noticeType, noticeOpenLogin = 1;
    private volatile String noticeContent = "";

    private void routeAccount() {
        routes.put("api/client/config", (form, ex) -> ok("http_list", base(ex), "config_https", 0));
        routes.put("api/client/captcha", (form, ex) -> {
            String sid = sid(ex);
            if (sid == null) {
                sid = UUID.randomUUID().toString();
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
            }
            String text = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
            captchas.put(sid, text);
            lastCaptcha = text;
            return png(text, 100, 40);
        });
        routes.put("api/client/image", (form, ex) -> {
            int size = Integer.parseInt(form.getOrDefault("size", "64"));
            return png(form.getOrDefault("text", ""), size, size);
        });
        routes.put("api/client/notice", (form, ex) -> ok("has_notice", noticeType == 0 ? 0 : 1, "type", noticeType,
                "title", "公告", "content", noticeType == 1 ? noticeContent : "",
                "image_url", noticeType == 2 ? image(ex, noticeContent, 300) : "", "open_login", noticeOpenLogin));
        routes.put("api/client/country", (form, ex) -> ok("countryList", COUNTRIES));
        routes.put("api/client/agreement", (form, ex) -> new Reply(200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\">"
                + "<title>用户协议</title></head><body><h3>服务条款</h3><p>注册即表示您同意本服务条款：请妥善保管账号与密码，"
                + "不得将账号转让他人，不得利用本服务从事违法活动。</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        routes.put("api/client/sms", (form, ex) -> {
            String tel = form.getOrDefault("tel", "");
            Reply refused = !captchaPassed(form, ex) ? fail(-105, "请输入图片验证码")
                    : !tel.matches("\\d{8,11}") ? fail(500015, "手机号不合法")
                    : "1".equals(form.get("reset_pwd")) && find(tel) == null ? fail(500019, "用户名不存在") : null;
            if (refused != null) {
                return refused;
            }
            String code = randomText("0123456789", 6);
            smsCodes.put(tel, code);
            // The code is only printed here, where a real verification service texts it to the
            // phone.
            System.out.println("stub server: SMS code for " + tel + " is " + code);
            return ok();
        });
        routes.put("api/client/reg_tel", (form, ex) -> {
            String tel = form.get("tel");
            Reply refused = !smsPassed(form) ? fail(-105, "与验证码不匹配")
                    : find(tel) != null ? fail(500016, "手机号已存在") : shortPassword(form);
            if (refused != null) {
                return refused;
            }
            Account a = create(null, tel, form.get("password"));
            a.countryId = form.get("country_id");
            if (!form.getOrDefault("nickname", "").isEmpty()) {
                a.nickname = form.get("nickname");
            }
            smsCodes.remove(tel);
            return ok("uid", a.uid);
        });
        routes.put("api/client/reg", (form, ex) -> {
            String username = form.getOrDefault("username", "");
            Reply refused = !captchaPassed(form, ex) ? fail(-105, "请输入图片验证码")
                    : username.isEmpty() || find(username) != null ? fail(500008, "用户名已存在") : shortPassword(form);
            return refused != null ? refused : ok("uid", create(username, null, form.get("password")).uid);
        });
        routes.put("api/client/login", (form, ex) -> {
            Account a = find(form.get("username"));
            return !captchaPassed(form, ex) ? fail(-105, "请输入图片验证码") : a == null ? fail(500003, "不存在此用户")
                    : a.password.equals(form.get("password")) ? login(a, ex) : fail(500002, "密码错误");
        });
        routes.put("api/client/activate", (form, ex) -> {
            Account a = byToken(form, false);
            Reply refused = a == null ? fail(-2, "无效的登录Token") : a.activated ? fail(500012, "不需要激活")
                    : !a.activation.equals(form.get("activation")) ? fail(500010, "无效的激活码") : null;
            if (refused != null) {
                return refused;
            }
            a.activated = true;
            return ok();
        });
        routes.put("api/client/refresh_token", (form, ex) -> {
            Account a = byToken(form, true);
            if (a == null) {
                return fail(-2, "无效的登录Token");
            }
            tokens.remove(form.get("access_key"));
            String token = issueToken(a.uid);
            return ok("uid", a.uid, "access_key", token, "expires", tokens.get(token).expires());
        });
        routes.put("api/client/myinfo", (form, ex) -> {
            Account a = byToken(form, false);
            return a == null ? fail(-2, "无效的登录Token")
                    : ok("uid", a.uid, "uname", a.nickname, "face", image(ex, a.uid, 64), "s_face", image(ex, a.uid, 128));
        });
        routes.put("api/client/renew_token", (form, ex) -> {
            Account a = byToken(form, false);
            if (a == null) {
                return fail(-2, "无效的登录Token");
            }
            tokens.remove(form.get("access_key"));
            return login(a, ex);
        });
        routes.put("api/client/coupon", (form, ex) -> {
            Map<String, String> c = coupons.get(String.valueOf(form.get("uid")));
            if (c == null || c.containsKey("used")) {
                return ok("has_coupon", 0, "coupon_no", "");
            }
            return ok("has_coupon", 1, "coupon_no", c.get("coupon_no"), "title", c.get("title"), "item_name",
                    c.get("item_name"), "item_desc", c.get("item_desc"), "coupon_status", 0, "used_begin_time",
                    c.get("used_begin_time"), "used_end_time", c.get("used_end_time"));
        });
        routes.put("api/client/coupon_verify", (form, ex) -> {
            Map<String, String> c = coupons.get(String.valueOf(form.get("uid")));
            if (c == null || c.containsKey("used") || !c.get("coupon_no").equals(form.get("coupon_no"))) {
                return fail(-404, "优惠券不存在");
            }
            c.put("used", String.valueOf(System.currentTimeMillis()));
            return ok();
        });
        routes.put("api/client/tourist", (form, ex) -> {
            if (!captchaPassed(form, ex)) {
                return fail(-105, "请输入图片验证码");
            }
            String uid = tourists.computeIfAbsent(form.getOrDefault("udid", ""), udid -> {
                Account a = create(null, null, null);
                a.tourist = true;
                return a.uid;
            });
            return login(accounts.get(uid), ex);
        });
        routes.put("api/client/tourist_bind", (form, ex) -> {
            Account a = byToken(form, false);
            String tel = form.get("tel");
            Reply refused = a == null ? fail(-2, "无效的登录Token") : !a.tourist ? fail(-403, "不是游客")
                    : !smsPassed(form) ? fail(-105, "与验证码不匹配")
                    : find(tel) != null ? fail(500016, "手机号已存在") : shortPassword(form);
            if (refused != null) {
                return refused;
            }
            a.phone = tel;
            a.countryId = form.get("country_id");
            a.password = form.get("password");
            a.tourist = false;
            tourists.values().remove(a.uid);
            smsCodes.remove(tel);
            return ok();
        });
        routes.put("api/client/reset_pwd", (form, ex) -> {
            Account a = find(form.get("tel"));
            Reply refused = !smsPassed(form) ? fail(-105, "与验证码不匹配")
                    : a == null ? fail(500019, "用户名不存在") : shortPassword(form);
            if (refused != null) {
                return refused;
            }
            a.password = form.get("password");
            smsCodes.remove(a.phone);
            return ok();
        });
        routes.put("api/client/order", (form, ex) -> {
            if (byToken(form, false) == null) {
                return fail(-2, "无效的登录Token");
            }
            String outTradeNo = String.valueOf(form.get("out_trade_no"));
            boolean repeated = orders.values().stream().anyMatch(o -> outTradeNo.equals(o.get("out_trade_no")));
            if (repeated || !form.getOrDefault("total_fee", "").matches("0*[1-9]\\d{0,8}")) {
                return fail(500018, "添加订单失败");
            }
            String orderNo = "BS" + seq.incrementAndGet();
            Map<String, String> order = new LinkedHashMap<String, String>(form);
            order.put("order_no", orderNo);
            orders.put(orderNo, order);
            return ok("cashier_url", base(ex) + "/api/client/cashier?order_no=" + orderNo, "order_no", orderNo);
        });
        routes.put("api/client/cashier", (form, ex) -> {
            Map<String, String> o = orders.get(String.valueOf(form.get("order_no")));
            if (o == null || !o.get("access_key").equals(form.get("accessKey"))) {
                return new Reply(o == null ? 404 : 403, "text/plain", "no such order".getBytes(StandardCharsets.UTF_8));
            }
            // the payment app's order string; it ends in a quote, so its Base64 never ends in "/"
            String payInfo = "out_trade_no=\"" + o.get("out_trade_no") + "\"&subject=\"" + o.get("subject")
                    + "\"&total_fee=\"" + o.get("total_fee") + "\"";
            String b64 = Base64.getEncoder().encodeToString(payInfo.getBytes(StandardCharsets.UTF_8));
            String html = "<html><head><meta charset=\"utf-8\"><title>收银台</title></head><body>"
                    + "<p>" + html(o.get("subject")) + " " + html(o.get("total_fee")) + "</p>"
                    + "<a id=\"pay\" href=\"http://bilipaymentresult/" + (cashierPaid ? "success?order_no=" + o.get("order_no")
                    : "failure?error_msg=" + URLEncoder.encode("未支付订单" + o.get("order_no") + "金额" + o.get("total_fee"), StandardCharsets.UTF_8))
                    + "\">支付</a>"
                    + "<a id=\"quickpay\" href=\"http://quickpay_alipay:" + b64 + "\">支付宝</a>"
                    + "<button id=\"paysdk\" onclick=\"android.startPaySdk('alipay','" + html(o.get("merchant_id"))
                    + "',atob('" + b64 + "'))\">支付宝客户端</button>"
                    + "<a id=\"cancel\" href=\"http://bilipaymentresult/failure?error_msg="
                    + URLEncoder.encode("用户取消支付", StandardCharsets.UTF_8) + "\">取消</a></body></html>";
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        });
        routes.put("api/client/notify_zone", (form, ex) -> {
            Account a = byToken(form, false);
            if (a == null || !a.uid.equals(form.get("uid"))) {
                return fail(-2, "无效的登录Token");
            }
            zoneReports.add(new LinkedHashMap<String, String>(form));
            return ok();
        });
    }

    private Account create(String username, String phone, String password) {
        Account a = new Account(String.valueOf(seq.incrementAndGet()));
        a.username = username;
        a.phone = phone;
        a.password = password;
        a.nickname = username != null ? username : phone != null ? phone : "tourist" + a.uid;
        a.activated = !activationRequired;
        a.activation = randomText("0123456789", 6);
        accounts.put(a.uid, a);
        return a;
    }

    /** The account with this username or phone number, or null. */
    private Account find(String name) {
        return name == null ? null : accounts.values().stream()
                .filter(a -> name.equals(a.username) || name.equals(a.phone)).findFirst().orElse(null);
    }

    /** The account of the form's access_key, if that token is known and (unless evenExpired) still valid. */
    private Account byToken(Map<String, String> form, boolean evenExpired) {
        Token t = tokens.get(String.valueOf(form.get("access_key")));
        return t == null || !evenExpired && t.expires() <= System.currentTimeMillis() ? null : accounts.get(t.uid());
    }

    /** A login answer: a new token, and the name and avatars; 500001 when the account is not activated. */
    private Reply login(Account a, HttpExchange ex) {
        String token = issueToken(a.uid);
        return Reply.json(json("code", a.activated ? 0 : 500001, "uid", a.uid, "access_key", token, "expires",
                tokens.get(token).expires(), "uname", a.nickname, "face", image(ex, a.uid, 64), "s_face", image(ex, a.uid, 128)));
    }

    private static Reply shortPassword(Map<String, String> form) {
        return form.getOrDefault("password", "").length() < 6 ? fail(500006, "密码过短") : null;
    }

    private boolean smsPassed(Map<String, String> form) {
        String sent = smsCodes.get(String.valueOf(form.get("tel")));
        return sent != null && sent.equals(form.get("captcha"));
    }

    /** True when no captcha is asked for, or the session's captcha came right (it is then used up). */
    private boolean captchaPassed(Map<String, String> form, HttpExchange ex) {
        if (!captchaRequired) {
            return true;
        }
        String sid = sid(ex);
        String text = sid == null ? null : captchas.get(sid);
        if (text == null || !text.equalsIgnoreCase(form.getOrDefault("captcha", ""))) {
            return false;
        }
        captchas.remove(sid);
        return true;
    }

    private static String sid(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("sid=")) {
                    return cookie.trim().substring(4);
                }
            }
        }
        return null;
    }

    /** The base URL the client reached this server at, without a trailing "/". */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
    }

    private String image(HttpExchange ex, String text, int size) {
        return base(ex) + "/api/client/image?text=" + URLEncoder.encode(text, StandardCharsets.UTF_8) + "&size=" + size;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** A PNG showing the text in dark blue on light blue. */
    private static Reply png(String text, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xDDEEFF));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x103080));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(height / 2, width / Math.max(1, text.length()))));
        g.drawString(text, 4, height * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    private static String html(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A JSON object from name, value, ...: numbers and booleans as they are, anything else as a string. */
    static String json(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            sb.append(i == 0 ? "" : ",").append(quote(String.valueOf(pairs[i]))).append(':');
            sb.append(v instanceof Number || v instanceof Boolean ? String.valueOf(v) : quote(v == null ? "" : String.valueOf(v)));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }

    private static Reply ok(Object... pairs) {
        Object[] all = new Object[pairs.length + 2];
        all[0] = "code";
        all[1] = 0;
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return Reply.json(json(all));
    }

    private static Reply fail(int code, String message) {
        return Reply.json(json("code", code, "message", message));
    }

    /** Tests: makes an account (username or phone may be null) and returns its uid. */
    public String addAccount(String username, String phone, String password) {
        return create(username, phone, password).uid;
    }

    /** Tests: the account with this uid, username or phone (uid, username, phone, country_id, nickname, password, activated, tourist), or null. */
    public Map<String, String> account(String key) {
        Account a = accounts.containsKey(key) ? accounts.get(key) : find(key);
        return a == null ? null : Map.of("uid", a.uid, "username", String.valueOf(a.username), "phone", String.valueOf(a.phone),
                "country_id", String.valueOf(a.countryId), "nickname", a.nickname, "password", String.valueOf(a.password),
                "activated", String.valueOf(a.activated), "tourist", String.valueOf(a.tourist));
    }

    /** Tests: while on, login, tourist login, username registration and SMS requests answer -105 until the session's captcha comes with them. */
    public void requireCaptcha(boolean required) {
        captchaRequired = required;
    }

    /** Tests: the text of the last captcha image served. */
    public String captchaText() {
        return lastCaptcha;
    }

    /** Tests: while on, new accounts (and tourists) must be activated: their logins answer 500001. */
    public void requireActivation(boolean required) {
        activationRequired = required;
    }

    public String activationCode(String uid) {
        return accounts.get(uid).activation;
    }

    /** Tests: the last SMS code sent to this phone and not used yet, or null. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Tests: type 0 no notice, 1 text (content), 2 image (an image showing content); openLogin 1 lets the player go on to login. */
    public void setNotice(int type, String content, int openLogin) {
        noticeContent = content;
        noticeOpenLogin = openLogin;
        noticeType = type;
    }

    /** Tests: offers the account a coupon, shown at its next login; returns the coupon number. */
    public String offerCoupon(String uid, String title, String itemName, String itemDesc) {
        String couponNo = "CP" + seq.incrementAndGet();
        LocalDate today = LocalDate.now();
        coupons.put(uid, new ConcurrentHashMap<String, String>(Map.of("coupon_no", couponNo, "title", title, "item_name",
                itemName, "item_desc", itemDesc, "used_begin_time", today.toString(), "used_end_time", today.plusDays(30).toString())));
        return couponNo;
    }

    public boolean couponUsed(String uid) {
        return coupons.containsKey(uid) && coupons.get(uid).containsKey("used");
    }

    /** Tests: a new valid token of the account, e.g. the access key the video client app hands over. */
    public String issueToken(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Token(uid, System.currentTimeMillis() + TOKEN_TTL));
        return token;
    }

    /** Tests: the token is out of date from now on (it can still be refreshed). */
    public void expireToken(String token) {
        tokens.computeIfPresent(token, (k, t) -> new Token(t.uid(), System.currentTimeMillis() - 1));
    }

    /** Only a test calls this: the cashier page's pay link ends paid; by default it ends unpaid. */
    public void setPaid(boolean isPaid) {
        cashierPaid = isPaid;
    }

    /** Tests: the form an order was made from, with its order_no, or null. */
    public Map<String, String> order(String orderNo) {
        return orders.get(orderNo);
    }

    /** Tests: the zone reports received, in order. */
    public List<Map<String, String>> zoneReports() {
        return zoneReports;
    }

    // ---------------------------------------------------------------- collector (CollectApi)

    private final List<Map<String, String>> collected = new CopyOnWriteArrayList<Map<String, String>>();

    private void routeCollector() {
        routes.put("api/collect", (form, ex) -> {
            collected.add(new LinkedHashMap<String, String>(form));
            return ok();
        });
    }

    /** Tests: every report the collector received, in order. */
    public List<Map<String, String>> collected() {
        return collected;
    }

    // ---------------------------------------------------------------- channel proxy (uo ObraTixProxyApi)

    // channel_id + "/" + channel_user_id -> the user id bound to that channel user
    private final Map<String, String> proxyBound = new ConcurrentHashMap<String, String>();
    // user id -> the form of its last bind.session (channel token and the channel's extra fields)
    private final Map<String, Map<String, String>> proxyUsers = new ConcurrentHashMap<String, Map<String, String>>();
    // order number -> the form the order was made from
    private final Map<String, Map<String, String>> proxyOrders = new ConcurrentHashMap<String, Map<String, String>>();
    private final List<Map<String, String>> proxyZones = new CopyOnWriteArrayList<Map<String, String>>();
    // Tencent openid -> balance; consume takes from it, present adds to it
    private final Map<String, Integer> proxyBalances = new ConcurrentHashMap<String, Integer>();
    // app id -> the app's secret, which signs session.verify
    private final Map<String, String> proxySecrets = new ConcurrentHashMap<String, String>();

    private void routeProxy() {
        routes.put("api/client/bind.session", (form, exchange) -> {
            String channelUid = form.getOrDefault("channel_user_id", "");
            if (channelUid.isEmpty() || form.getOrDefault("channel_token", "").isEmpty()) {
                return fail(-2, "渠道登录无效");
            }
            String userId = proxyBound.computeIfAbsent(form.get("channel_id") + "/" + channelUid,
                    k -> String.valueOf(seq.incrementAndGet()));
            proxyUsers.put(userId, new LinkedHashMap<String, String>(form));
            return ok("user_id", userId, "channel_user_id", channelUid);
        });
        routes.put("api/client/add.pay.order", (form, exchange) -> proxyAddOrder(form, false));
        routes.put("api/client/add.tencent.order", (form, exchange) -> proxyAddOrder(form, true));
        routes.put("api/client/notify.zone", (form, exchange) -> {
            if (!proxyUsers.containsKey(String.valueOf(form.get("user_id")))) {
                return fail(-101, "未登录");
            }
            proxyZones.add(new LinkedHashMap<String, String>(form));
            return ok();
        });
        routes.put("api/client/tencent.balance.m", (form, exchange) ->
                ok("balance", proxyBalances.getOrDefault(form.get("openid"), 0)));
        routes.put("api/client/tencent.pay.m", (form, exchange) -> {
            synchronized (proxyBalances) {
                int balance = proxyBalances.getOrDefault(form.get("openid"), 0);
                int amt = Integer.parseInt(form.get("amt"));
                if (amt <= 0 || amt > balance) {
                    return Reply.json(json("code", 1004, "result", 1004, "message", "余额不足", "balance", balance));
                }
                proxyBalances.put(form.get("openid"), balance - amt);
                return ok("result", 0, "balance", balance - amt);
            }
        });
        routes.put("api/client/tencent.present.m", (form, exchange) -> {
            synchronized (proxyBalances) {
                int balance = proxyBalances.getOrDefault(form.get("openid"), 0) + Integer.parseInt(form.get("presenttimes"));
                proxyBalances.put(form.get("openid"), balance);
                return ok("result", 0, "balance", balance);
            }
        });
        // The sign is the MD5 of the values of the other fields, sorted by field name, then the app's secret.
        routes.put("api/server/session.verify", (form, exchange) -> {
            String secret = proxySecrets.get(String.valueOf(form.get("app_id")));
            if (secret == null) {
                return fail(-1, "应用不存在");
            }
            TreeMap<String, String> sorted = new TreeMap<String, String>(form);
            String sign = sorted.remove("sign");
            if (!proxyMd5(String.join("", sorted.values()) + secret).equals(sign)) {
                return fail(-3, "签名无效");
            }
            Map<String, String> user = proxyUsers.get(String.valueOf(form.get("user_id")));
            boolean valid = user != null && user.get("channel_token").equals(form.get("channel_token"));
            return ok("session_status", valid);
        });
    }

    /** An order of a bound user; a Tencent order is paid at once from the openid's balance when that covers it. */
    private Reply proxyAddOrder(Map<String, String> form, boolean tencent) {
        if (!proxyUsers.containsKey(String.valueOf(form.get("user_id")))) {
            return fail(-101, "未登录");
        }
        int amount = Integer.parseInt(form.get("amount"));
        if (amount <= 0) {
            return fail(500018, "添加订单失败");
        }
        String orderNo = "BS" + seq.incrementAndGet();
        proxyOrders.put(orderNo, new LinkedHashMap<String, String>(form));
        if (!tencent) {
            return ok("order_no", orderNo);
        }
        synchronized (proxyBalances) {
            int balance = proxyBalances.getOrDefault(form.get("openid"), 0);
            boolean paid = amount <= balance;
            if (paid) {
                proxyBalances.put(form.get("openid"), balance - amount);
            }
            return ok("order_no", orderNo, "result", paid ? 0 : 1004);
        }
    }

    private static String proxyMd5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Tests: gives an app its secret, which signs session.verify. */
    public void proxyApp(String appId, String secret) {
        proxySecrets.put(appId, secret);
    }

    /** Tests: the user id bound to a channel user, or null. */
    public String proxyUserId(String channelId, String channelUserId) {
        return proxyBound.get(channelId + "/" + channelUserId);
    }

    /** Tests: the form of a user's last bind.session, or null. */
    public Map<String, String> proxyBind(String userId) {
        return proxyUsers.get(userId);
    }

    /** Tests: the form an order was made from, or null. */
    public Map<String, String> proxyOrder(String orderNo) {
        return proxyOrders.get(orderNo);
    }

    /** Tests: the zone reports received, in order. */
    public List<Map<String, String>> proxyZones() {
        return proxyZones;
    }
}
