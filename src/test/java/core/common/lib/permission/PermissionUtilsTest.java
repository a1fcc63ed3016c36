/*
 * Drives PermissionUtils.requestPermissions through Robolectric by answering the activity it
 * starts, then checks what the callback reports: all granted, the denied list, or never-ask-again,
 * which the expected results tie to a denial whose rationale flag is false. A second test checks
 * the intent that opens the app's settings page.
 */
package core.common.lib.permission;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    static final String[] PERMS = {READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE};
    final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> got = new ArrayList<>();
    final PermissionCallback cb = new PermissionCallback() {
        @Override
        public void onGranted() {
            got.add("granted");
        }

        @Override
        public void onDenied(List<String> denied, boolean neverAskAgain) {
            got.add(denied + " " + neverAskAgain);
        }
    };

    /** The system's answer to the last request. */
    void answer(PermissionCallback callback, String[] perms, int... results) {
        PermissionUtils.requestPermissions(act, PERMS, callback);
        // requestPermissions starts an activity for result; replying with the name and result
        // arrays, in the extras the system's permission screen uses, plays back the user's answer.
        ShadowActivity.IntentForResult req = shadowOf(act).getNextStartedActivityForResult();
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    @Test
    public void grantedDeniedAndNeverAskAgain() {
        assertFalse(PermissionUtils.hasPermission(act, READ_PHONE_STATE));
        answer(cb, PERMS, PERMISSION_GRANTED, PERMISSION_GRANTED);
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        answer(cb, PERMS, PERMISSION_DENIED, PERMISSION_DENIED);
        // Only the denied permission is listed, and since its rationale is still true,
        // neverAskAgain is false.
        answer(cb, PERMS, PERMISSION_GRANTED, PERMISSION_DENIED);
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        // With the rationale now false, the same denial is reported with neverAskAgain true.
        answer(cb, PERMS, PERMISSION_GRANTED, PERMISSION_DENIED);
        // an interrupted request answers with empty arrays
        answer(cb, new String[0]);
        // A null callback must not throw, and it adds nothing to got, so the expected list ends
        // with the empty-array answer.
        answer(null, PERMS, PERMISSION_DENIED, PERMISSION_DENIED);
        assertEquals("[granted, [" + READ_PHONE_STATE + ", " + WRITE_EXTERNAL_STORAGE + "] false, ["
                + WRITE_EXTERNAL_STORAGE + "] false, [" + WRITE_EXTERNAL_STORAGE + "] true, [] false]", got.toString());
        shadowOf(act.getApplication()).grantPermissions(READ_PHONE_STATE);
        assertTrue(PermissionUtils.hasPermission(act, READ_PHONE_STATE));
    }

    @Test
    public void settingsPageOfTheApp() {
        PermissionUtils.openPermissionSettings(act.getApplicationContext());
        Intent i = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + act.getPackageName(), i.getDataString());
        // NEW_TASK is required to start an activity from the application context, which is not an
        // Activity.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
