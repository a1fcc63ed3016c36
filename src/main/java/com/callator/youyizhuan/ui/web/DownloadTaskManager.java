package com.callator.youyizhuan.ui.web;

/**
 * Game-task apk downloads for the page, on the apk loader, and the float assistant's start.
 */
public class DownloadTaskManager {

    private static DownloadTaskManager instance;

    private DownloadTaskManager() {
    }

    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

}
