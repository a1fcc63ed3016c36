package com.callator.youyizhuan.launch;

/**
 * Small helpers around requests, the browser and the app's cached files.
 */
public class CacheUtil {

}
