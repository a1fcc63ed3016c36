/*
 * Runs WeChat sign-in for a bridge callback. login, startLogin and loginForInfo store the activity
 * and callback in one shared instance and send an auth request to the WeChat app, whose answer
 * arrives later through onAuthResult. The codeOnly and callbackOnly flags choose the outcome.
 * Either the raw auth code goes back, or the code is exchanged on a worker thread for a token and
 * a profile, which returnUserInfo either sends back encoded through the callback or passes to
 * LoginManager. The instance holds only one callback and one set of flags, so a second request
 * made before the first is answered replaces the first request's callback.
 */
package com.callator.youyizhuan.launch;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.callator.youyizhuan.base.BaseActivity;
import com.jsbridge.CallBackFunction;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import common.core.lib.log.LogUtil;
import common.core.base.security.codec.EncodeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLogin {

    /**
     * Receives every JSON reply. Each entry method replaces it, and it is read later, after the
     * WeChat app or the worker thread answers.
     */
    private CallBackFunction callback;
    private BaseActivity activity;
    /**
     * Set by login so that onAuthResult replies with the auth code itself. sendResult clears it.
     */
    private boolean codeOnly;
    /**
     * Set by loginForInfo so that returnUserInfo sends the profile back through the callback
     * instead of calling LoginManager. It is cleared there or by sendResult.
     */
    private boolean callbackOnly;

    /**
     * Built with no looper argument, so it binds to the looper of the thread that first calls
     * getInstance. That thread must have a looper, and the worker thread posts its result back to
     * it.
     */
    private Handler mainHandler = new Handler();

    /**
     * Written by the worker thread in requestAccessToken and read by returnUserInfo when the
     * handler runs it.
     */
    private String nickName;
    private String headUrl;
    private String openId;
    private String unionId;

    /**
     * The holder class is initialised once, on the first call, so all callers share one instance
     * and its state.
     */
    public static WeChatLogin getInstance() {
        return WeChatLogin.InstanceHolder.instance;
    }

    private WeChatLogin() {
    }

    private static final class InstanceHolder {
        private static final WeChatLogin instance = new WeChatLogin();
    }

    public void login(BaseActivity activity, CallBackFunction callback) {
        // Code-only mode: a successful auth is answered with the code, and no token exchange takes
        // place.
        this.codeOnly = true;
        this.activity = activity;
        this.callback = callback;

        IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        if (iwxapi.isWXAppInstalled()) {
            iwxapi.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            // The userinfo scope is what lets requestAccessToken call the sns/userinfo endpoint
            // later. WeChat echoes the state string back in its reply.
            req.scope = "snsapi_userinfo";
            req.state = "youyizhuan_client_android";
            iwxapi.sendReq(req);
        } else {
            // Result -1 goes straight to the callback and clears both flags, and no WeChat reply
            // will follow.
            sendResult(-1, "请先安装微信");
        }
    }

    /**
     * Leaves both flags as they are. With both false, the code is exchanged and the profile goes
     * to LoginManager.loginWithWeChat.
     */
    public void startLogin(BaseActivity activity, CallBackFunction callback) {
        this.activity = activity;
        this.callback = callback;

        IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        if (iwxapi.isWXAppInstalled()) {
            iwxapi.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "youyizhuan_client_android";
            iwxapi.sendReq(req);
        } else {
            sendResult(-1, "请先安装微信");
        }
    }

    public void loginForInfo(BaseActivity activity, CallBackFunction callback) {
        // With this flag set, the profile goes back to the callback in encoded form, and no login
        // is started.
        this.callbackOnly = true;
        this.activity = activity;
        this.callback = callback;

        IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        if (iwxapi.isWXAppInstalled()) {
            iwxapi.registerApp("YOUR_WECHAT_APP_ID");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "youyizhuan_client_android";
            iwxapi.sendReq(req);
        } else {
            sendResult(-1, "请先安装微信");
        }
    }

    /**
     * Skips WeChat entirely. Storing the activity and callback here lets later sendResult calls
     * reach this caller while LoginManager handles the phone login.
     */
    public void forwardRequest(BaseActivity activity, CallBackFunction callback, String userPhone,
                               String verificationCode) {
        this.activity = activity;
        this.callback = callback;
        LoginManager.getInstance().loginWithPhone(activity, userPhone, verificationCode);
    }

    private void requestAccessToken(final String url) {
        // Both HTTP calls block, so they run on a new thread. The result is posted back even on
        // failure, and returnUserInfo detects failure by an empty openId or unionId.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // a failed exchange must not log in as the user of an earlier one
                openId = unionId = nickName = headUrl = null;
                JSONObject jsonObject = httpGetJson(url);
                if (jsonObject != null && jsonObject.has("access_token")) {
                    String accessToken = jsonObject.optString("access_token", "");
                    openId = jsonObject.optString("openid", "");
                    // Provisional value. A successful userinfo response overwrites it, and if that
                    // response lacks unionid, optString leaves it empty and returnUserInfo replies
                    // -3.
                    unionId = jsonObject.optString("unionid", "");

                    String userInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token="
                            + accessToken + "&openid=" + openId;
                    // If this call fails, openId and unionId from the token response still stand,
                    // while nickName and headUrl stay null.
                    JSONObject userInfoObject = httpGetJson(userInfoUrl);
                    if (userInfoObject != null) {
                        nickName = userInfoObject.optString("nickname", "");
                        headUrl = userInfoObject.optString("headimgurl", "");
                        unionId = userInfoObject.optString("unionid", "");
                    }
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        returnUserInfo();
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Wraps a code and a message as {result, err_msg}. The codes used here are 0 for a raw auth
     * code, -1 for a missing WeChat app, -2 for a failed auth and -3 for missing ids. Both flags
     * are cleared even when there is no callback.
     */
    public void sendResult(int result, String response) {
        codeOnly = false;
        callbackOnly = false;
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", result);
                jsonObject.put("err_msg", response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            callback.onCallBack(jsonObject.toString());
        }
    }

    /** Answers the activity that made the request, not the entry activity that hands it on. */
    public void onAuthResult(BaseActivity activity, int errCode, int type, String response) {
        // Zero is the SDK's success code, and only then is response the auth code.
        if (errCode == 0) {
            if (codeOnly) {
                sendResult(0, response);
            } else {
                // The code goes into the token URL as it is. httpGetJson keeps the query string
                // out of its log.
                requestAccessToken("https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                        + "YOUR_WECHAT_APP_ID" +
                        "&secret=YOUR_WECHAT_APP_SECRET&code=" +
                        response + "&grant_type=authorization_code");
            }
        } else {
            // Any other errCode reaches the callback as -2, with response as the message.
            sendResult(-2, response);
        }
    }

    private void returnUserInfo() {
        // Both ids must be non-empty, but the profile fields may be null. org.json's put with a
        // null value leaves that key out, so NickName and HeadUrl are missing when the userinfo
        // call failed.
        if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(unionId)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("OpenId", openId);
                jsonObject.put("UnionId", unionId);
                jsonObject.put("NickName", nickName);
                jsonObject.put("HeadUrl", headUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (callbackOnly) {
                // Cleared here because this path never reaches sendResult.
                callbackOnly = false;
                if (callback != null) {
                    JSONObject callbackJsonObject = new JSONObject();
                    String weixinInfo = jsonObject.toString();
                    String baseStr = "";
                    if (!TextUtils.isEmpty(weixinInfo)) {
                        try {
                            // getBytes uses the platform charset, which is UTF-8 on Android, and
                            // NO_WRAP keeps the Base64 on one line. EncodeUtil.encode is then
                            // applied to that Base64 text.
                            byte[] bytes = Base64.encode(weixinInfo.getBytes(), Base64.NO_WRAP);
                            baseStr = new String(bytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        String encodeStr = EncodeUtil.encode(baseStr);
                        callbackJsonObject.put("result", 0);
                        callbackJsonObject.put("err_msg", encodeStr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onCallBack(callbackJsonObject.toString());
                }
            } else {
                // This path sends plain Base64 with no EncodeUtil step, and it uses the activity
                // stored by the entry method.
                String weixinInfo = jsonObject.toString();
                LogUtil.info("weixinInfo:" + weixinInfo);
                String baseStr = "";
                if (!TextUtils.isEmpty(weixinInfo)) {
                    try {
                        byte[] bytes = Base64.encode(weixinInfo.getBytes(), Base64.NO_WRAP);
                        baseStr = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                LoginManager.getInstance().loginWithWeChat(activity, baseStr);
            }
        } else {
            // Reached when the token call failed or a response lacked openid or unionid.
            sendResult(-3, "获取openid失败");
        }
    }

    /**
     * Blocking GET that returns the parsed body. It returns null on a malformed URL, a non-200
     * status, an I/O error or a body that is not a JSON object, so it must run off the main
     * thread.
     */
    public JSONObject httpGetJson(String reqUrl) {
        URL url;
        HttpURLConnection connection = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        JSONObject result = null;
        try {
            // the query string carries tokens and secrets, so only the address part is logged
            String logUrl = reqUrl != null && reqUrl.contains("?") ? reqUrl.substring(0, reqUrl.indexOf('?')) : reqUrl;
            LogUtil.debug("wxlogin", "reqUrl==" + logUrl);
            url = new URL(reqUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Only the connect step is bounded, at five seconds.
            connection.setConnectTimeout(5 * 1000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            LogUtil.debug("wxlogin", "getResponseCode==" + connection.getResponseCode());
            // The connection caches the response code after the first call, so this second call
            // sends no new request.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Reads in 1 KB chunks until the stream ends.
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                byte[] data = baos.toByteArray();
                String info = new String(data, "UTF-8");
                LogUtil.debug("wxlogin", "reqUrl=" + logUrl + ",data length--->" + info.length());
                result = new JSONObject(info);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, so the streams and the connection are released even after an
            // exception.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }

        }
        return result;

    }

}
