package com.yilan.sdk.entity;

/**
 * Stand-in for the little-video SDK's video info (not served).
 */
public class MediaInfo {
}
