// Stand-in for WeChat's sign-in server (sns/oauth2/access_token, sns/userinfo): it can't be reached here.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on 127.0.0.1. A code that WeChat handed the app for a user who approved it is exchanged
 * once for an access token with the user's openid and unionid; the token with that openid gives
 * the user's info. An unknown code or token gets WeChat's error form {errcode, errmsg}.
 */
public class WeChatServer {

    private final HttpServer server;
    private final Map<String, JSONObject> usersByCode = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> usersByToken = new ConcurrentHashMap<>();

    private WeChatServer(HttpServer server) {
        this.server = server;
    }

    public static WeChatServer start() throws IOException {
        WeChatServer wx = new WeChatServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        // Only the code parameter is read here; appid, secret and grant_type are ignored, whereas
        // WeChat's sns/oauth2/access_token checks them and also returns a refresh_token.
        wx.server.createContext("/sns/oauth2/access_token", exchange -> wx.answer(exchange, true));
        wx.server.createContext("/sns/userinfo", exchange -> wx.answer(exchange, false));
        wx.server.start();
        return wx;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A user approved the app in WeChat, which hands the app this code. */
    public void approve(String code, String openId, String unionId, String nickname, String headImgUrl) throws JSONException {
        usersByCode.put(code, new JSONObject().put("openid", openId).put("unionid", unionId)
                .put("nickname", nickname).put("headimgurl", headImgUrl));
    }

    private void answer(HttpExchange exchange, boolean token) throws IOException {
        Map<String, String> query = ApiServer.parseForm(String.valueOf(exchange.getRequestURI().getRawQuery()));
        JSONObject body;
        try {
            if (token) {
                JSONObject user = usersByCode.remove(String.valueOf(query.get("code")));
                if (user == null) {
                    body = new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
                } else {
                    String accessToken = UUID.randomUUID().toString().replace("-", "");
                    usersByToken.put(accessToken, user);
                    body = new JSONObject().put("access_token", accessToken).put("expires_in", 7200)
                            .put("openid", user.get("openid")).put("scope", "snsapi_userinfo")
                            .put("unionid", user.get("unionid"));
                }
            } else {
                JSONObject user = usersByToken.get(String.valueOf(query.get("access_token")));
                if (user == null || !user.get("openid").equals(query.get("openid"))) {
                    body = new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential, access_token is invalid");
                } else {
                    // The reply holds only the fields that approve stored, while WeChat's
                    // sns/userinfo also gives sex, province, city, country and privilege.
                    body = user;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        LoginApi.send(exchange, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
