/*
 * A singleton whose getters and setters each fetch the private "app_prefs" SharedPreferences
 * through LibInitializer's context and then read or write one typed value.
 */
package common.core.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fc.tjlib.base.LibInitializer;

/**
 * The one preferences file of the app; every caller reads and writes the same store.
 */
public class PrefsHelper {

    private static final String NAME = "app_prefs";

    private static final PrefsHelper instance = new PrefsHelper();

    public static PrefsHelper getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // Fetched on every call rather than kept, so the first use needs LibInitializer to be
        // initialized, and Android returns the same cached SharedPreferences object for a name
        // within a process.
        return LibInitializer.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // sees the value, though a process killed right after may lose it.
        prefs().edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        // Reading a key stored with another type throws ClassCastException, e.g. getInt on a key
        // written by putString.
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
