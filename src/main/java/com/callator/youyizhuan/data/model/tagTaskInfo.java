/*
 * Task record that DownloadTaskManager keys by id; it reads url and pkg from the record.
 */
package com.callator.youyizhuan.data.model;

/**
 * 游戏任务的apk (natCheckTaskState)
 */
public class tagTaskInfo {
    public String id;//任务id
    public String url;//apk地址
    public String pkg;//包名
}
