/*
 * Walks the storage permission path at startup. MainActivity explains with its own dialog, the
 * system request is denied, and the cycle repeats until rationale is no longer offered; after
 * that, the dialog's button opens the app settings instead. confirm and deny must alternate,
 * because deny answers the permission request that the last confirm started. Login goes ahead only
 * after both storage permissions are granted and the activity resumes.
 */
package com.callator.youyizhuan.permission;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.callator.youyizhuan.Launch.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.ui.MainActivity;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionDialogTest {

    // the dialog explains, the user taps its button; the system asks, the user denies
    static void confirm(MainActivity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Checks that the dialog is the storage one before tapping, so any other dialog fails at
        // once.
        assertEquals(a.getString(R.string.application_big_title_storage), ((TextView) d.findViewById(R.id.tv_permission_title)).getText().toString());
        d.findViewById(R.id.tv_confirm_permission).performClick();
    }

    static void deny(MainActivity a) {
        // Answers the pending permission-request intent with both storage permissions denied (-1).
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{-1, -1}));
    }

    @Test
    public void explainsAsksAgainOpensSettingsAndReportsGranted() throws Exception {
        ApiServer server = server(false);
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppConfig.loginInfo = null;
            // With rationale on, a denial leads back to the explaining dialog.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = c.get();
            confirm(a);
            deny(a);
            confirm(a);
            // Turning rationale off makes the next denial permanent.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
            deny(a);
            // denied for good: the button leads to the settings
            confirm(a);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
            // No login happens while storage is denied.
            assertNull(AppConfig.loginInfo);
            shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
            // Resuming checks the permissions again and lets login go on.
            c.pause().resume();
            until(() -> AppConfig.loginInfo != null);
        } finally {
            server.stop();
        }
    }
}
