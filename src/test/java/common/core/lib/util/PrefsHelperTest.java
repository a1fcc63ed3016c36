/*
 * Checks that values written through PrefsHelper are the ones the web Page's native calls read and
 * clear.
 */
package common.core.lib.util;

import static org.junit.Assert.assertEquals;

import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.ui.web.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    @Test
    public void serviceLoginAndPageShareOneStore() throws Exception {
        Page page = Page.web();
        // written as FloatService.recordGameTime does: 240 ticks of 500 ms today
        PrefsHelper.getInstance().putLong("gameRecordTime", System.currentTimeMillis() / 1000);
        PrefsHelper.getInstance().putString("gameIDS", "7");
        PrefsHelper.getInstance().putInt("gameId_7", 240);
        // 240 ticks of 500 ms give 120 seconds; task_id 7 comes from gameIDS and pairs with the
        // key gameId_7.
        assertEquals("[{\"task_id\":7,\"time\":120}]", page.call("natGetAppsTime", "{}"));
        // the token LoginManager sends is the one natDelToken clears
        PrefsHelper.getInstance().putString(PrefKeys.loginToken, "t1");
        page.call("natDelToken", "{}");
        // Getting an empty string rather than the default x shows natDelToken leaves the key set
        // to an empty value.
        assertEquals("", PrefsHelper.getInstance().getString(PrefKeys.loginToken, "x"));
    }
}
