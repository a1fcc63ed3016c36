/*
 * Carries only a message; the manager wraps other exceptions in it using their toString.
 */
package com.fc.tjlib.apploader.listener;

/**
 * Why a download failed: a bad answer from the server or an I/O error.
 */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }
}
