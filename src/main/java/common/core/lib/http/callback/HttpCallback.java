/*
 * Receives HttpHelper.request results on the main thread, one method per uncancelled request,
 * never both.
 */
package common.core.lib.http.callback;

import common.core.lib.http.model.HttpError;
import common.core.lib.http.model.RequestInfo;

import org.json.JSONObject;

public interface HttpCallback {

    /**
     * data is the envelope's "data" object.
     */
    void onSuccess(JSONObject data);

    /**
     * request can be sent again or cancelled.
     */
    void onFailure(HttpError error, RequestInfo request);
}
