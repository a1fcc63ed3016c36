package com.yilan.sdk.user;

/**
 * Stand-in for the little-video SDK's user (not served): the user the videos are played for.
 */
public class YLUser {

    private static final YLUser instance = new YLUser();

    private String nickName;
    private String avatar;
    private String phone;
    private String userId;

    public static YLUser getInstance() {
        return instance;
    }

    public void login(String nickName, String avatar, String phone, String userId) {
        this.nickName = nickName;
        this.avatar = avatar;
        this.phone = phone;
        this.userId = userId;
    }
}
