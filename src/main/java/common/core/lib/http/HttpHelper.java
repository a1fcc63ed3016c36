/*
 * request builds a RequestInfo, runs post on a ThreadPoolManager thread, parses the JSON envelope,
 * and then posts the outcome to the main looper, where cancellation is checked. post form-encodes
 * the params, sends them with HttpURLConnection and turns a non-200 status into StatusException.
 * Status, IO and JSON failures each become an HttpError, so the callback gets onFailure rather
 * than an exception. init only stores the config.
 */
package common.core.lib.http;

import android.os.Handler;
import android.os.Looper;

import common.core.lib.http.callback.HttpCallback;
import common.core.lib.http.model.HttpError;
import common.core.lib.http.model.RequestInfo;
import core.common.lib.net.config.HttpConfig;
import core.lib.common.thread.ThreadPoolManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form-encoded requests to the app's API and reads its answer
 * {"code":0,"msg":"","data":{...}}. Code 0 gives the data object; any other code is a failure.
 */
public class HttpHelper {

    /** The server could not be reached */
    public static final int ERROR_NETWORK = 10010;
    /** The answer is not the envelope */
    public static final int ERROR_DATA = -1;

    private static HttpConfig config;

    public static void init(HttpConfig httpConfig) {
        config = httpConfig;
    }

    /**
     * Sends off the main thread and answers on it. The returned request can be cancelled.
     */
    public static RequestInfo request(final String url, final Map<?, ?> params, final HttpCallback callback) {
        // Created and returned before any work starts, so the caller can cancel even before the
        // request goes out.
        final RequestInfo info = new RequestInfo(url, params, callback);
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject data = null;
                HttpError error = null;
                try {
                    // A body that isn't JSON, or has no integer code, throws JSONException and is
                    // reported as ERROR_DATA.
                    JSONObject body = new JSONObject(post(url, params));
                    int code = body.getInt("code");
                    if (code == 0) {
                        // optJSONObject gives null when data is absent or not an object, so
                        // onSuccess may receive null.
                        data = body.optJSONObject("data");
                    } else {
                        // A non-zero code passes the server's own code and msg through, with an
                        // empty message when msg is absent.
                        error = new HttpError(code, body.optString("msg", ""));
                    }
                } catch (StatusException e) {
                    // The HTTP status, e.g. 500, becomes the error code with a fixed message.
                    error = new HttpError(e.status, "服务器异常");
                } catch (IOException e) {
                    error = new HttpError(ERROR_NETWORK, "网络异常，请稍后重试");
                } catch (JSONException e) {
                    error = new HttpError(ERROR_DATA, "数据错误，请稍后重试");
                }
                // Copied into final locals so the main-thread Runnable can capture them.
                final JSONObject result = data;
                final HttpError failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread just before delivery, so a cancel made up to
                        // this point suppresses the callback even when the network work has
                        // already finished.
                        if (info.isCanceled()) {
                            return;
                        }
                        if (failure == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(failure, info);
                        }
                    }
                });
            }
        });
        return info;
    }

    /**
     * The answer of a cancelled request is not delivered.
     */
    public static void cancel(RequestInfo info) {
        info.cancel();
    }

    private static String post(String url, Map<?, ?> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            // Keys and values are encoded separately in the map's iteration order, and a null
            // value is sent empty, e.g. {a: 1, b: null} gives "a=1&b=".
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                Object value = entry.getValue();
                form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 10 seconds each for connecting and reading.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            // setDoOutput enables getOutputStream, and the body has to be written before
            // getResponseCode, which sends the request and waits for the answer.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Only 200 is accepted, so other 2xx codes such as 204 also end as StatusException.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new StatusException(status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Collects the whole body in memory and decodes it as UTF-8 only at the end, so
            // multibyte characters split across chunks stay intact.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            // Runs after success and after exceptions alike, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * Carries the status out of post, and because it is an IOException it fits post's existing
     * throws clause.
     */
    private static class StatusException extends IOException {

        final int status;

        StatusException(int status) {
            this.status = status;
        }
    }
}
