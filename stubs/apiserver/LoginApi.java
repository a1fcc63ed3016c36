package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app server's login (the API-server replacement). It finds the user by the
 * phone and code (PhoneNum, VerifyCode: 4 to 6 digits), by WeChat (WXInfo: Base64 of {OpenId,
 * UnionId, ...}), by a token it issued (LoginToken) or else by the device (OAID, DeviceId or
 * AndroidId), and binds the device to that user. A device that says it is an emulator (Emulator
 * "true") gets an EmulatorId, kept and sent back instead later; others get "0". The first Sign seen for a package is its genuine one: another gives SignStatus -1. The
 * user's page is /page, the splash picture /welcome.png.
 */
public class LoginApi implements ApiServer.Api {

    private final Map<String, ApiServer.User> byDevice = new ConcurrentHashMap<>();
    private final Map<String, ApiServer.User> byPhone = new ConcurrentHashMap<>();
    private final Map<String, ApiServer.User> byWeChat = new ConcurrentHashMap<>();
    private final Map<String, String> emulatorIds = new ConcurrentHashMap<>();
    private final Map<String, String> signs = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger(10000);

    static void install(ApiServer api, HttpServer http) {
        api.route("login", new LoginApi());
        http.createContext("/page", exchange -> send(exchange, "text/html; charset=utf-8",
                ("<html><body><h3>游易赚</h3><p>" + exchange.getRequestURI().getQuery() + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8)));
        http.createContext("/welcome.png", exchange -> send(exchange, "image/png", welcomePicture()));
    }

    @Override
    public JSONObject handle(ApiServer server, Map<String, String> params) throws ApiServer.ApiError, JSONException {
        String sign = params.get("Sign");
        if (sign == null || sign.isEmpty()) {
            throw new ApiServer.ApiError(10001, "签名校验失败");
        }
        String genuine = signs.putIfAbsent(String.valueOf(params.get("PackageName")), sign);
        if (genuine != null && !genuine.equals(sign)) {
            return new JSONObject().put("SignStatus", -1);
        }
        String device = first(params.get("OAID"), params.get("DeviceId"), params.get("AndroidId"));
        ApiServer.User user;
        if (params.containsKey("PhoneNum")) {
            String code = params.get("VerifyCode");
            if (code == null || !code.matches("\\d{4,6}")) {
                throw new ApiServer.ApiError(10003, "验证码错误");
            }
            user = byPhone.computeIfAbsent(params.get("PhoneNum"), k -> newUser());
        } else if (params.containsKey("WXInfo")) {
            JSONObject info;
            try {
                info = new JSONObject(new String(Base64.getDecoder().decode(params.get("WXInfo")), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException | JSONException e) {
                throw new ApiServer.ApiError(10004, "微信信息错误");
            }
            String unionId = info.optString("UnionId", "");
            if (unionId.isEmpty()) {
                throw new ApiServer.ApiError(10004, "微信信息错误");
            }
            user = byWeChat.computeIfAbsent(unionId, k -> newUser());
        } else {
            user = null;
            try {
                user = server.userByToken(params.get("LoginToken"));
            } catch (ApiServer.ApiError e) {
                // no token, or one from before: the device tells the user
            }
            if (user == null) {
                if (device == null) {
                    throw new ApiServer.ApiError(10002, "设备信息错误");
                }
                user = byDevice.computeIfAbsent(device, k -> newUser());
            }
        }
        if (device != null) {
            byDevice.put(device, user);
        }

        String emulatorId = params.get("EmulatorId");
        if (emulatorId == null || !emulatorIds.containsValue(emulatorId)) {
            emulatorId = "true".equals(params.get("Emulator"))
                    ? emulatorIds.computeIfAbsent(device == null ? user.id : device, k -> String.valueOf(emulatorIds.size() + 1))
                    : "0";
        }
        server.issueToken(user);
        return new JSONObject()
                .put("IDUser", user.id)
                .put("LoginToken", user.token)
                .put("EmulatorId", emulatorId)
                .put("Url", server.baseUrl() + "page?user=" + user.id)
                .put("SignStatus", 0)
                .put("WelcomePicConfig", new JSONArray().put(new JSONObject()
                        .put("Id", 1)
                        .put("PicUrl", server.baseUrl() + "welcome.png")
                        .put("stay", 2)
                        .put("BeginTime", System.currentTimeMillis() / 1000 - 86400)
                        .put("EndTime", System.currentTimeMillis() / 1000 + 30 * 86400)
                        .put("Jump", new JSONObject().put("JumpType", 1).put("JumpUrl", server.baseUrl() + "page?from=welcome"))));
    }

    private ApiServer.User newUser() {
        ApiServer.User user = new ApiServer.User();
        user.id = String.valueOf(lastId.incrementAndGet());
        return user;
    }

    private static String first(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty() && !value.equals("null")) {
                return value;
            }
        }
        return null;
    }

    /** A 360x640 plain placeholder: one solid orange. */
    private static byte[] welcomePicture() throws IOException {
        BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF6A00));
        g.fillRect(0, 0, 360, 640);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
