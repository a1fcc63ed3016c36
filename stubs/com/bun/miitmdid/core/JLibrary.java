// Stands in for the OAID SDK's entry that loads its library into the process.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    static Context appContext;

    public static void InitEntry(Context context) {
        appContext = context;
    }
}
