/*
 * Explains and requests the phone-state and storage permissions for a BaseActivity.
 * checkPermission asks checkPermissionState which group is missing. If nothing is missing it calls
 * onPermissionGranted; otherwise it requests at once when a saved pref flag shows the dialog was
 * confirmed before, or shows the dialog first. Confirming the dialog sets that flag and then
 * either requests the permissions or, after a never-ask-again denial, opens system settings. Every
 * denial shows the dialog again, with the type taken from the denied list, so only a grant ends
 * the cycle with onPermissionGranted.
 */
package com.callator.youyizhuan.permission;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import core.common.lib.helper.BitmapUtils;
import common.core.lib.util.PrefsHelper;
import core.common.lib.permission.PermissionCallback;
import core.common.lib.permission.PermissionUtils;
import common.core.lib.log.LogUtil;

import com.fc.tjlib.base.ScreenAdapter;
import com.callator.youyizhuan.R;
import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.base.BaseActivity;

import java.util.List;

/**
 * 权限申请对话框
 */

public class PermissionDialog {

    /**
     * The activity supplies resources, the permission callbacks and the context for the requests.
     */
    private BaseActivity activity;
    /**
     * Built once in the constructor and reused; each showPermissionTip rewrites its texts, icon
     * and confirm listener.
     */
    private Dialog dialog;
    private TextView confirmView;

    public PermissionDialog(BaseActivity activity) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.my_dialog);
        initDialog();
    }

    private void initDialog() {
        // 290 dp in pixels, used both as the window width and as the target width for scaling the
        // header image.
        final int dialogWidth = ScreenAdapter.dpToPx(290.0F);
        dialog.setContentView(R.layout.dialog_permission);

        Bitmap headBit = BitmapFactory.decodeResource(activity.getResources(),
                R.drawable.bg_dialog_permission_head);

        ImageView headView = dialog.findViewById(R.id.iv_top_red);
        LogUtil.debug("tag", "headBit.getWidth()====" + headBit.getWidth() + ",swwww====" + dialogWidth);
        // Keeps the header's aspect ratio. A 580 px wide, 200 px high bitmap with dialogWidth 870
        // px gives a ratio of 1.5 and a 300 px high header view.
        float scaleRatio = dialogWidth * 1.0f / headBit.getWidth();
        headView.getLayoutParams().height = (int) (headBit.getHeight() * scaleRatio);
        // 圆角半径按 580 宽度下 16 的比例换算
        int radius = (int) (headBit.getWidth() * 1.0D / 580 * 16);
        headView.setBackground(new BitmapDrawable(BitmapUtils.roundCorner(headBit, radius,
                BitmapUtils.CORNER_TOP_LEFT | BitmapUtils.CORNER_TOP_RIGHT)));

        // Neither the back key nor an outside touch closes the dialog, so the confirm button is
        // the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dialogWidth;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * 检测当前权限的状态
     *
     * @return 0已全部同意；1缺权限-电话；2缺权限-存储；3两组权限都缺
     */
    private int checkPermissionState() {
        // From Android 10 the phone permission is not checked at all, so only 0 or 2 can come
        // back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (PermissionUtils.hasPermission(activity.getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    PermissionUtils.hasPermission(activity.getApplicationContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return 0;//都已同意
            }
            return 2;//返回缺存储权限
        }
        boolean hasPhonePermission = PermissionUtils.hasPermission(activity.getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE);
        boolean hasStoragePermission = false;
        // Storage counts as held only when both the read and the write permission are granted.
        if (PermissionUtils.hasPermission(activity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                PermissionUtils.hasPermission(activity.getApplicationContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
            hasStoragePermission = true;
        }
        // Holding only phone gives 2 (storage missing), holding only storage gives 1 (phone
        // missing), and holding neither gives 3.
        int resultState = 0;
        if (hasPhonePermission && hasStoragePermission) {
            resultState = 0;
        } else if (hasPhonePermission) {
            resultState = 2;
        } else if (hasStoragePermission) {
            resultState = 1;
        } else {
            resultState = 3;
        }
        return resultState;
    }

    /**
     * type is 1, 2 or 3. Any other value leaves the texts from the previous show. openSettings
     * comes from isNeverAskAgain: if true, the confirm button opens system settings instead of
     * asking again.
     */
    private void showPermissionTip(final int type, final boolean openSettings) {
        if (type == 1) {//缺手机权限
            dialog.findViewById(R.id.rl_permission_group2).setVisibility(View.GONE);
            TextView title = dialog.findViewById(R.id.tv_permission_title);
            TextView subinfo = dialog.findViewById(R.id.tv_sub_info);
            ImageView iconView = dialog.findViewById(R.id.iv_permission_icon);
            iconView.setBackgroundResource(R.drawable.ic_state_phone);
            title.setText(R.string.application_big_title_phone);
            subinfo.setText(R.string.application_info_phone);
        } else if (type == 2) {//缺存储权限
            dialog.findViewById(R.id.rl_permission_group2).setVisibility(View.GONE);
            TextView title = dialog.findViewById(R.id.tv_permission_title);
            TextView subinfo = dialog.findViewById(R.id.tv_sub_info);
            ImageView iconView = dialog.findViewById(R.id.iv_permission_icon);
            iconView.setBackgroundResource(R.drawable.ic_state_storage);
            title.setText(R.string.application_big_title_storage);
            subinfo.setText(R.string.application_info_storage);
        } else if (type == 3) {//两组权限均缺
            dialog.findViewById(R.id.rl_permission_group2).setVisibility(View.VISIBLE);
            TextView title = dialog.findViewById(R.id.tv_permission_title);
            TextView subinfo = dialog.findViewById(R.id.tv_sub_info);
            ImageView iconView = dialog.findViewById(R.id.iv_permission_icon);
            iconView.setBackgroundResource(R.drawable.ic_state_phone);
            title.setText(R.string.application_big_title_phone);
            subinfo.setText(R.string.application_info_phone);
        }


        // The listener is set again on each show, so it captures this call's type and
        // openSettings.
        confirmView = dialog.findViewById(R.id.tv_confirm_permission);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once set, later checkPermission calls skip the explanation and request right
                // away.
                PrefsHelper.getInstance().putBoolean(PrefKeys.permissionAsked, true);
                dialog.cancel();
                if (openSettings) {
                    activity.onPermissionSettingsOpened();
                    PermissionUtils.openPermissionSettings(activity.getApplicationContext());
                } else {
                    requestPermission(type);
                }
            }
        });
        dialog.show();
    }

    /**
     * 检查权限
     */
    public void checkPermission() {
        int permissionType = checkPermissionState();
        if (permissionType == 0) {
            LogUtil.debug("tag", "MainActivity onResume() has permission");
            activity.onPermissionGranted();
        } else {
            // Defaults to false, so the first check that finds a missing permission shows the
            // dialog.
            boolean asked = PrefsHelper.getInstance().getBoolean(PrefKeys.permissionAsked, false);
            if (asked) {
                requestPermission(permissionType);//申请权限
            } else {
                showPermissionTip(permissionType, false);//第一次进来，显示权限申请说明框
            }
        }
    }

    private void requestPermission(final int permissionType) {
        // Only types 1 to 3 reach here, because checkPermission handles 0 itself; any other type
        // would leave the array null.
        String[] requestPermissions = null;
        if (permissionType == 1) {//缺手机权限
            requestPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        } else if (permissionType == 2) {//缺存储权限
            requestPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (permissionType == 3) {//两组权限均缺
            requestPermissions = new String[]{Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        PermissionUtils.requestPermissions(activity, requestPermissions, new PermissionCallback() {
            @Override
            public void onDenied(List<String> permissionList, boolean isNeverAskAgain) {
                //这两项是为了鉴别权限有没有被勾上不再提示并拒绝
                if (permissionList == null || permissionList.size() <= 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        showPermissionTip(2, isNeverAskAgain);
                    } else {
                        showPermissionTip(1, isNeverAskAgain);
                    }
                } else if (permissionList != null) {
                    int permissionSize = permissionList.size();
                    // Only the first entry decides. [READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE]
                    // gives 3, [READ_PHONE_STATE] gives 1, and a list starting with any other
                    // permission, such as [READ_EXTERNAL_STORAGE], gives 2.
                    if (permissionList.get(0).equals(Manifest.permission.READ_PHONE_STATE)) {//拒绝了手机权限
                        if (permissionSize > 1) {//两组权限都拒绝了
                            showPermissionTip(3, isNeverAskAgain);
                        } else {//拒绝了1项手机权限
                            showPermissionTip(1, isNeverAskAgain);
                        }
                    } else {//拒绝了存储权限
                        showPermissionTip(2, isNeverAskAgain);
                    }
                }
            }

            @Override
            public void onGranted() {
                // The same activity callback as in checkPermission, so both the immediate path and
                // the request path end in onPermissionGranted.
                activity.onPermissionGranted();
            }
        });
    }

}
