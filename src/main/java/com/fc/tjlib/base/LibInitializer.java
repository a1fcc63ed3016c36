/*
 * init keeps the Application in a static field, and getContext hands it back as a Context, which
 * is null until init has run.
 */
package com.fc.tjlib.base;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context the library classes work with.
 */
public class LibInitializer {

    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Context getContext() {
        return app;
    }
}
