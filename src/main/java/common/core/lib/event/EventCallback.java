/*
 * Receiver of EventCenter posts, and the four values arrive exactly as they were passed to post.
 */
package common.core.lib.event;

public interface EventCallback {

    void onCallbackEvent(int what, int arg1, int arg2, Object obj);
}
