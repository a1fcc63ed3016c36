/*
 * Immutable code and message of a failure: the server's code, an HTTP status, or ERROR_NETWORK or
 * ERROR_DATA.
 */
package common.core.lib.http.model;

public class HttpError {

    private final int code;
    private final String message;

    public HttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
