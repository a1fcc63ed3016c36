package com.yilan.sdk.ui.ad.entity;

/**
 * Stand-in for the little-video SDK's ad entry (not served).
 */
public class AdEntity {
}
