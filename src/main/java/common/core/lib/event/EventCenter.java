/*
 * A process-wide singleton keeps the callback list, and post queues one Runnable on the main
 * looper that walks the list as it stands when the Runnable runs.
 */
package common.core.lib.event;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted event to every registered callback on the main thread.
 */
public class EventCenter {

    private static final EventCenter instance = new EventCenter();

    /**
     * Copy-on-write lets callbacks register or unregister, even from inside onCallbackEvent, while
     * a delivery loop iterates its snapshot.
     */
    private final List<EventCallback> callbacks = new CopyOnWriteArrayList<>();

    public static EventCenter getInstance() {
        return instance;
    }

    public void register(EventCallback callback) {
        // Skips a callback already present, so registering twice still gives one delivery per
        // event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregister(EventCallback callback) {
        callbacks.remove(callback);
    }

    public void post(final int what, final int arg1, final int arg2, final Object obj) {
        // Always posted, even from the main thread, so delivery happens later and never inside the
        // post call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventCallback callback : callbacks) {
                    callback.onCallbackEvent(what, arg1, arg2, obj);
                }
            }
        });
    }
}
