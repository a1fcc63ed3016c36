package com.yilan.sdk.player;

import com.yilan.sdk.player.entity.PlayData;

/**
 * Stand-in for the little-video SDK's player callback (not served): 1 prepared, 2 playing,
 * 3 paused, 6 complete, 8 error.
 */
public interface UserCallback {

    boolean event(int code, PlayData data, int arg2);
}
