/*
 * Outcome of PermissionUtils.requestPermissions: onGranted when every asked permission is granted,
 * otherwise onDenied with the refused ones.
 */
package core.common.lib.permission;

import java.util.List;

public interface PermissionCallback {

    void onGranted();

    /**
     * deniedList keeps the order of the request; neverAskAgain is true when the system will no
     * longer ask for one of them.
     */
    void onDenied(List<String> deniedList, boolean neverAskAgain);
}
