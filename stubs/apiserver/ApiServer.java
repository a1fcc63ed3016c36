package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's API server (stubs/: the real one can't be had). It listens on 127.0.0.1,
 * takes form-encoded POSTs and answers in the envelope HttpHelper reads:
 * {"code":0,"msg":"","data":{...}}; any other code is an error with its msg.
 */
public class ApiServer {

    /** One API call: the request's form fields in, the "data" object out, or an ApiError. */
    public interface Api {
        JSONObject handle(ApiServer server, Map<String, String> params) throws ApiError, JSONException;
    }

    public static class ApiError extends Exception {
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A user of the app, found by the token its last login issued. */
    public static class User {
        public String id;
        public String token;
        /** Whatever the other APIs keep for this user, by name. */
        public final Map<String, Object> state = new ConcurrentHashMap<>();
    }

    private final HttpServer server;
    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();

    private ApiServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free port of 127.0.0.1 with every API of the app registered. */
    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        api.route("gameTaskDetail", new GameTaskApi());
        api.route("actBrushVideoInit", new VideoApi());
        LoginApi.install(api, api.server);
        api.server.start();
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String name, Api api) {
        server.createContext("/" + name, exchange -> answer(exchange, api));
    }

    public User userByToken(String token) throws ApiError {
        User user = token == null ? null : usersByToken.get(token);
        if (user == null) {
            throw new ApiError(10020, "登录已失效，请重新登录");
        }
        return user;
    }

    /** Gives the user a new token; the old one stops working. */
    public void issueToken(User user) {
        if (user.token != null) {
            usersByToken.remove(user.token);
        }
        user.token = java.util.UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(user.token, user);
    }

    private void answer(HttpExchange exchange, Api api) throws IOException {
        JSONObject body = new JSONObject();
        try {
            try {
                JSONObject data = api.handle(this, parseForm(readAll(exchange.getRequestBody())));
                body.put("code", 0).put("msg", "").put("data", data == null ? new JSONObject() : data);
            } catch (ApiError e) {
                body.put("code", e.code).put("msg", e.getMessage());
            } catch (RuntimeException e) {
                body.put("code", 10500).put("msg", "服务器异常");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toString("UTF-8");
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
