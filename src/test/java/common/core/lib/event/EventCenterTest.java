/*
 * Checks that an event posted from a worker thread waits until the main looper runs, then reaches
 * each registered callback once, on the main thread, with its four values.
 */
package common.core.lib.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

    @Test
    public void postFromAnyThreadReachesEveryCallbackOnMain() throws Exception {
        final List<String> got = new ArrayList<>();
        EventCallback a = (what, arg1, arg2, obj) ->
                got.add("a" + what + arg1 + arg2 + obj + (Looper.myLooper() == Looper.getMainLooper()));
        EventCenter.getInstance().register(a);
        // The same callback registered twice must still be called once: the expected list holds a
        // single "a" entry.
        EventCenter.getInstance().register(a);
        EventCenter.getInstance().register((what, arg1, arg2, obj) -> got.add("b" + what));
        Thread t = new Thread(() -> EventCenter.getInstance().post(15, 1, 0, "x"));
        t.start();
        t.join();
        assertEquals(0, got.size());
        shadowOf(Looper.getMainLooper()).idle();
        // "a" + 15 + 1 + 0 + "x" + true gives a1510xtrue, where true means the callback ran on the
        // main looper.
        assertEquals("[a1510xtrue, b15]", got.toString());
    }
}
