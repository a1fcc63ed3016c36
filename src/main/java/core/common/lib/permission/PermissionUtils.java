/*
 * Checks and requests runtime permissions. requestPermissions attaches a RequestFragment, asks
 * through it, and the fragment's result handler sorts the answers, removes itself and reports to
 * the callback. openPermissionSettings and showRationale send the user to the app's system
 * settings page.
 */
package core.common.lib.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks through a headless fragment of the activity, which receives the answer. A null
     * callback only asks.
     */
    public static void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        // Below API level M there are no runtime prompts, so the callback hears onGranted at once
        // without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Granted at install time
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        // Set before the fragment is added so the result handler finds it.
        fragment.callback = callback;
        FragmentManager manager = activity.getFragmentManager();
        // commitAllowingStateLoss lets the add go through even after the activity saved its state,
        // and executePendingTransactions attaches the fragment at once, since
        // Fragment.requestPermissions requires an attached fragment.
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        manager.executePendingTransactions();
        // Request code 1 is fixed, and the handler does not check it because each fragment serves
        // only its own request.
        fragment.requestPermissions(permissions, 1);
    }

    public static void openPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The user has denied before: tells why and leads to the settings page.
     */
    public static void showRationale(Context context) {
        // The toast shows and the settings page opens in the same call, without waiting for the
        // user.
        Toast.makeText(context, "请在设置中开启所需权限", Toast.LENGTH_LONG).show();
        openPermissionSettings(context);
    }

    public static class RequestFragment extends Fragment {

        /**
         * Held only in memory, and when it is null the handler returns right after removing the
         * fragment.
         */
        PermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Activity activity = getActivity();
            List<String> denied = new ArrayList<>();
            boolean neverAskAgain = false;
            for (int i = 0; i < permissions.length; i++) {
                // A permission with no matching result entry counts as denied.
                if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                    // After a denial, false here means the system will not prompt again, and a
                    // single such permission sets the flag for the whole request.
                    if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                        neverAskAgain = true;
                    }
                }
            }
            // Removed before reporting, so every request adds and removes its own fragment.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback == null) {
                return;
            }
            // Empty arrays mean the request was interrupted: reported as denied
            if (denied.isEmpty() && permissions.length > 0) {
                callback.onGranted();
            } else {
                callback.onDenied(denied, neverAskAgain);
            }
        }
    }
}
