// Stands in for the JS bridge library's web view: the native half of its message protocol.
package com.jsbridge;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TbsBridgeWebView extends WebView {

    /** The page asks to be read: native fetches its queue. */
    private static final String QUEUE_URL = "yy://__QUEUE_MESSAGE__/";
    /** The page's queue: a URL-encoded JSON array of {handlerName, data, callbackId} or {responseId, responseData}. */
    public static final String RETURN_URL = "yy://return/_fetchQueue/";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    // Messages sent before the first page has loaded wait here.
    private List<String> startup = new ArrayList<>();
    private long uid;

    public TbsBridgeWebView(Context context) {
        super(context);
        setWebViewClient(new Client(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        String id = "JAVA_CB_" + (++uid);
        callbacks.put(id, callback);
        send(message("handlerName", handlerName, "data", data, "callbackId", id));
    }

    private static JSONObject message(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void send(JSONObject msg) {
        String js = msg.toString().replace("\\", "\\\\").replace("'", "\\'");
        js = "javascript:WebViewJavascriptBridge._handleMessageFromNative('" + js + "');";
        if (startup != null) {
            startup.add(js);
        } else {
            loadUrl(js);
        }
    }

    private boolean handleUrl(String url) {
        if (url.startsWith(QUEUE_URL)) {
            loadUrl("javascript:WebViewJavascriptBridge._fetchQueue();");
            return true;
        }
        if (!url.startsWith(RETURN_URL)) {
            return false;
        }
        JSONArray list;
        try {
            list = new JSONArray(URLDecoder.decode(
                    url.substring(RETURN_URL.length()).replace("+", "%2B"), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject msg = list.optJSONObject(i);
            if (msg == null) {
                continue;
            }
            String responseId = msg.optString("responseId");
            if (responseId.length() > 0) {
                CallBackFunction callback = callbacks.remove(responseId);
                if (callback != null) {
                    callback.onCallBack(msg.optString("responseData", null));
                }
                continue;
            }
            final String callbackId = msg.optString("callbackId");
            BridgeHandler handler = handlers.get(msg.optString("handlerName"));
            if (handler != null) {
                handler.handler(msg.optString("data", null), new CallBackFunction() {
                    @Override
                    public void onCallBack(String result) {
                        if (callbackId.length() > 0) {
                            send(message("responseId", callbackId, "responseData", result));
                        }
                    }
                });
            }
        }
        return true;
    }

    /** Reads the bridge's URLs; a client for page events extends it and calls super. */
    public static class Client extends WebViewClient {

        private final TbsBridgeWebView bridge;

        public Client(TbsBridgeWebView bridge) {
            this.bridge = bridge;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return bridge.handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // No bridge script is injected here, unlike JsBridge, whose client loads
            // WebViewJavascriptBridge.js into the page when it finishes, so the page must define
            // WebViewJavascriptBridge itself.
            super.onPageFinished(view, url);
            List<String> list = bridge.startup;
            bridge.startup = null;
            if (list != null) {
                for (String js : list) {
                    bridge.loadUrl(js);
                }
            }
        }
    }
}
