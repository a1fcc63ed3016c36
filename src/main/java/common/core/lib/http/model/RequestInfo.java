/*
 * Keeps the url, params and callback of a request together with the cancel flag that HttpHelper
 * reads before delivering.
 */
package common.core.lib.http.model;

import common.core.lib.http.callback.HttpCallback;

import java.util.Map;

/**
 * One request as it was sent, so it can be sent again or cancelled.
 */
public class RequestInfo {

    public final String url;
    public final Map<?, ?> params;
    public final HttpCallback callback;

    /**
     * volatile so a cancel made on one thread is seen by isCanceled on another, and once set the
     * flag is never cleared.
     */
    private volatile boolean canceled;

    public RequestInfo(String url, Map<?, ?> params, HttpCallback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
