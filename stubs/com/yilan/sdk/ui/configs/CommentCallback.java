package com.yilan.sdk.ui.configs;

/**
 * Stand-in for the little-video SDK's comment callback (not served).
 */
public interface CommentCallback {

    boolean onCommentShow(String s);

    void onCommentHide(String s);

    void onCommentSend(String s);

    void onCommentClick(String s);
}
