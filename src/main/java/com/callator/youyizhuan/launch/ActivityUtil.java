/*
 * One static helper that builds an explicit intent for a class and starts it from the given
 * activity; it sets no flags and no request code.
 */
package com.callator.youyizhuan.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityUtil {

    /**
     * The bundle, if any, becomes the started activity's extras.
     */
    public static void startActivity(Activity activity, Class<?> cls, Bundle args) {
        Intent intent = new Intent(activity, cls);
        if (args != null) {
            intent.putExtras(args);
        }
        activity.startActivity(intent);
    }
}
