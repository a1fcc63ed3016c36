/*
 * Maps JSON text, or an org.json object, onto a class through one shared Gson instance, turning
 * parse failures into null.
 */
package core.lib.common.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

public class JsonUtil {

    private static final Gson gson = new Gson();

    /**
     * Returns null for null or malformed input.
     */
    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        // The org.json object is written back to text and then parsed by Gson like any other
        // string.
        return json == null ? null : fromJson(json.toString(), cls);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        try {
            return gson.fromJson(json, cls);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
