/*
 * Holds one download's settings and progress, shared by the caller's thread, the download worker
 * and the main-thread listeners. State and byte counts are volatile, so each thread reads the
 * latest value. The worker updates downloadedBytes under the task's own lock, which the manager
 * also takes to pause or stop the download.
 */
package com.fc.tjlib.apploader.task;

/**
 * One apk download. The id is the apk's URL.
 */
public class DownloadTask {

    public static final int STATE_NONE = 0;
    public static final int STATE_WAITING = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_COMPLETE = 4;
    public static final int STATE_ERROR = 5;

    private String id;
    private String packageName;
    private boolean autoInstall;
    /**
     * Moves from NONE to WAITING or DOWNLOADING, then to PAUSED, COMPLETE or ERROR; stopping
     * returns it to NONE.
     */
    private volatile int state = STATE_NONE;
    /**
     * Also stays -1 when the server gives no content length.
     */
    private volatile long totalBytes = -1;
    private volatile long downloadedBytes;

    public DownloadTask(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    /**
     * The installer opens once the download completes.
     */
    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * -1 until the server tells the size.
     */
    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }
}
