/*
 * Checks that JsonUtil.fromJson fills fields by name and gives null, not an exception, for broken,
 * mistyped, empty or null input.
 */
package core.lib.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    static class Item {
        int id;
        String url;
    }

    @Test
    public void parsesOrGivesNull() throws Exception {
        assertEquals("u", JsonUtil.fromJson(new JSONObject("{\"id\":3,\"url\":\"u\"}"), Item.class).url);
        assertNull(JsonUtil.fromJson("{id:", Item.class));
        // A string in place of the int field id counts as a failure, not as zero.
        assertNull(JsonUtil.fromJson("{\"id\":\"three\"}", Item.class));
        assertNull(JsonUtil.fromJson("", Item.class));
        assertNull(JsonUtil.fromJson((JSONObject) null, Item.class));
    }
}
