/*
 * Holds the API's base address in one static field that the whole app reads.
 */
package com.callator.youyizhuan.config;

/**
 * Addresses of the app's API. YYApplication sets baseUrl before anything is requested.
 */
public class ApiConfig {

    public static String baseUrl;
}
