/*
 * Receives every task's lifecycle from ApkDownloadManager, so implementations check which task an
 * event concerns. A run fires added, then started or waiting, connected, repeated progress, and
 * then download complete or error. Pause, resume, cancel, install and package events come between
 * these or after them.
 */
package com.fc.tjlib.apploader.listener;

import com.fc.tjlib.apploader.task.DownloadTask;

/**
 * Events of every task in ApkDownloadManager, called on the main thread.
 */
public interface DownloadListener {

    void onAdded(DownloadTask request);

    /**
     * A wifi-only download on another network waits for wifi.
     */
    void onWaiting(DownloadTask request);

    void onStarted(DownloadTask request);

    /**
     * The server answered; the total size is known from here on.
     */
    void onConnected(DownloadTask request);

    void onMessage(DownloadTask request, String message);

    void onPaused(DownloadTask request);

    void onResumed(DownloadTask request);

    /**
     * Stopped, and the partial file removed.
     */
    void onCanceled(DownloadTask request);

    void onRemoved(DownloadTask request);

    /**
     * A task that failed was started again.
     */
    void onRetry(DownloadTask request);

    /**
     * totalBytes is -1 while the size is unknown; the last event of a finished download passes
     * downloadedBytes for both values.
     */
    void onProgress(DownloadTask request, long totalBytes, long downloadedBytes);

    void onDownloadComplete(DownloadTask request);

    void onError(DownloadTask request, DownloadException e);

    void onInstallStart(DownloadTask request);

    void onInstalled(DownloadTask request);

    void onUninstalled(DownloadTask request);
}
