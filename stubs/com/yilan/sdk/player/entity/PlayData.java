package com.yilan.sdk.player.entity;

/**
 * Stand-in for the little-video SDK's play data (not served): the video being played.
 */
public class PlayData {

    private final String taskId;

    public PlayData(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
