package com.yilan.sdk.ui.configs;

/**
 * Stand-in for the little-video SDK's UI config (not served): holds the share, comment and like
 * callbacks.
 */
public class YLUIConfig {

    private static final YLUIConfig instance = new YLUIConfig();

    private ShareCallback shareCallback;
    private CommentCallback commentCallback;
    private LikeCallback likeCallback;

    public static YLUIConfig getInstance() {
        return instance;
    }

    public void registerShareCallBack(ShareCallback callback) {
        shareCallback = callback;
    }

    public void unRegisterShareCallBack() {
        shareCallback = null;
    }

    public void registerCommentCallBack(CommentCallback callback) {
        commentCallback = callback;
    }

    public void unregisterCommentCallBack() {
        commentCallback = null;
    }

    public void registerLikeCallBack(LikeCallback callback) {
        likeCallback = callback;
    }

    public void unregisterLikeCallBack() {
        likeCallback = null;
    }
}
