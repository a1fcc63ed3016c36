/*
 * Form-style URL encoding in UTF-8, where a space becomes + and reserved characters become %XX.
 */
package common.core.base.security.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncodeUtil {

    /**
     * URL-encodes the text (UTF-8), e.g. the Base64 of the WeChat info handed to the page.
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            return text;
        }
    }
}
