/*
 * Runs the app's login. At startup it gets a device identity: on Android 10 and above it waits up
 * to three seconds for advertising identifiers, and below that it reads a device ID. Once an
 * identity arrives it checks on a pool thread whether the device is an emulator, then posts many
 * device fields to the login endpoint. Every step reports back through one Handler as message
 * -1000, 1000 or 2000, and the state field lets only the first identity answer or the timeout go
 * on. WeChat and phone logins reuse the same field-building and posting path. A successful reply
 * stores the emulator id and token and calls back into the activity.
 */
package com.callator.youyizhuan.launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.tjlib.common.InviteUtil;
import com.fc.tjlib.common.PackageUtil;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.base.DeviceIdListener;
import com.callator.youyizhuan.config.ApiConfig;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.data.model.tagLoginInfor;
import com.callator.youyizhuan.ui.dialog.ConfirmDialogListener;
import com.callator.youyizhuan.ui.dialog.UpdateDialog;
import com.callator.youyizhuan.ui.toast.ToastHelper;

import common.core.lib.http.HttpHelper;
import common.core.lib.http.callback.HttpCallback;
import common.core.lib.http.model.HttpError;
import common.core.lib.http.model.RequestInfo;
import core.lib.common.thread.ThreadPoolManager;
import core.lib.common.util.DeviceUtil;
import core.lib.common.util.JsonUtil;
import common.core.lib.util.PrefsHelper;
import core.lib.common.util.SignUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager implements Handler.Callback {

    private static LoginManager instance;

    /**
     * The Handler uses the Looper of the thread that first calls getInstance, so handleMessage,
     * and every change to state, runs on that thread.
     */
    private Handler handler = new Handler(this);

    /**
     * Set only when the server answers with code 10030 and the browser opens, so that
     * cancelRequest can drop that request later.
     */
    private RequestInfo pendingRequest;

    /**
     * The three advertising identifiers are stored only on Android 10 and above, and only when the
     * OAID passed the checks in start; fillDeviceParams reads them.
     */
    private String oaid;
    private String vaid;
    private String aaid;

    /**
     * 0 while waiting for an identity. The first -1000 or 1000 message sets it to 1, and any later
     * one is ignored; for example, a 3-second timeout that fires after the OAID arrived shows no
     * dialog.
     */
    private int state;

    private Timer timer;

    /**
     * Holds the activity from the latest call to start or to a login method; dialogs, context,
     * signing and the finish callback all use it.
     */
    private BaseActivity activity;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    private String getPackageSign() {
        return SignUtil.getSign(activity.getPackageName());
    }

    // -1000: device id error (arg1 = error code), 1000: device id ready, 2000: emulator info ready
    @Override
    public boolean handleMessage(Message message) {
        // arg1 carries the error code that showErrorDialog maps to a title.
        if (message.what == -1000) {
            if (state == 0) {
                state = 1;
                cancelTimer();
                showErrorDialog(message.arg1);
            }
        } else if (message.what == 1000) {
            if (state == 0) {
                state = 1;
                cancelTimer();
                queryEmulatorInfo();
            }
        } else if (message.what == 2000) {
            // Not gated by state; obj is "true" or "false", the result of String.valueOf on a
            // boolean.
            loginWithEmulator(message.obj.toString());
        }
        // Returning false lets the Handler's own handleMessage run after this one.
        return false;
    }

    /** The first answer or the timeout ends the wait, and with it the timer's thread. */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void queryEmulatorInfo() {
        // The emulator check runs off the Handler's thread, and its result comes back as message
        // 2000.
        ThreadPoolManager.getInstance().getExecutor().execute(() -> {
            String info = String.valueOf(EmulatorDetector.isEmulator(activity.getApplicationContext()));
            handler.obtainMessage(2000, info).sendToTarget();
        });
    }

    public void start(BaseActivity activity) {
        // Clears the previous result so that none is read while the new attempt runs.
        AppConfig.loginInfo = null;
        this.activity = activity;
        // Reopens the gate so this attempt accepts exactly one identity answer.
        state = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cancelTimer();
            // The timeout posts error 3 from the timer's own thread, and the Handler moves it to
            // its thread. cancelTimer stops it when an answer comes first.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.obtainMessage(-1000, 3, 0).sendToTarget();
                }
            }, 3000L);
            DeviceIdListener listener = new DeviceIdListener((supportOaid, oaid, vaid, aaid) -> {
                if (supportOaid) {
                    //去除000标识，未开启广告或其他标识，终端需要做提示。
                    if (!TextUtils.isEmpty(oaid)) {
                        // An OAID that begins with five zeros, or is "NO", means the identifier is
                        // not enabled, so error 4 is posted instead of a success.
                        if (oaid.startsWith("00000") || oaid.equalsIgnoreCase("NO")) {
                            handler.obtainMessage(-1000, 4, 0).sendToTarget();
                        } else {
                            this.oaid = oaid;
                            this.vaid = vaid;
                            this.aaid = aaid;
                            handler.obtainMessage(1000, 0, 0).sendToTarget();
                        }
                    } else {
                        handler.obtainMessage(-1000, 6, 0).sendToTarget();
                    }
                } else {
                    handler.obtainMessage(-1000, 0, 0).sendToTarget();
                }
            });
            // init can fail at once with a result code, which is mapped below to errors 0, 2 or 1.
            // Any other code leaves the outcome to the listener callback or the timeout.
            int errCode = listener.init(activity.getApplication());
            // init result codes of the advertising id SDK
            switch (errCode) {
                case 1008611:
                case 1008612:
                    handler.obtainMessage(-1000, 0, 0).sendToTarget();
                    break;
                case 1008613:
                    handler.obtainMessage(-1000, 2, 0).sendToTarget();
                    break;
                case 1008615:
                    handler.obtainMessage(-1000, 1, 0).sendToTarget();
                    break;
                default:
                    break;
            }
        } else {
            // Below Android 10, an empty device ID fails at once with error 7; there is no wait
            // and no timer.
            if (!TextUtils.isEmpty(DeviceUtil.getDeviceId())) {
                handler.obtainMessage(1000, 0, 0).sendToTarget();
            } else {
                handler.obtainMessage(-1000, 7, 0).sendToTarget();
            }
        }
    }

    private void loginWithEmulator(String emulatorInfo) {
        String loginToken = PrefsHelper.getInstance().getString(PrefKeys.loginToken, "");
        HashMap<String, String> params = new HashMap<>();
        String emulatorId = PrefsHelper.getInstance().getString(PrefKeys.emulatorId, "");
        // With no stored emulator id, or with "0", the fresh detection result is sent; otherwise
        // the id the server gave earlier is sent instead.
        if (TextUtils.isEmpty(emulatorId) || emulatorId.equals("0")) {
            params.put("Emulator", emulatorInfo);
        } else {
            params.put("EmulatorId", emulatorId);
        }
        fillDeviceParams(params);
        // LoginToken is sent only after an earlier login stored one.
        if (!TextUtils.isEmpty(loginToken)) {
            params.put("LoginToken", loginToken);
        }
        postLogin(params);
    }

    private void showErrorDialog(int errCode) {
        UpdateDialog dialog = new UpdateDialog(activity);
        // The listener only calls super, so the single button adds no action here.
        dialog.showDialog(1, new ConfirmDialogListener() {
            @Override
            public void onAction() {
                super.onAction();
            }
        });
        dialog.setCancelable(false);
        dialog.setCancelOnTouchOutside(false);
        // Codes 0 to 7 each have a title, and any other code gets the same text as 6.
        if (errCode == 0) {
            dialog.setTitleText("无法获取广告标识，登陆失败，请联系QQ客服：12345678 咨询解决方法");
        } else if (errCode == 1) {
            dialog.setTitleText("广告标识SDK调用错误（请联系QQ客服：12345678）");
        } else if (errCode == 2) {
            dialog.setTitleText("广告标识SDK配置错误（请联系QQ客服：12345678）");
        } else if (errCode == 3) {
            dialog.setTitleText("获取广告标识超时（请联系QQ客服：12345678）");
        } else if (errCode == 4) {
            dialog.setTitleText("请先开启广告标识，再登陆应用（不知如何开启？请联系QQ客服：12345678）");
        } else if (errCode == 5) {
            dialog.setTitleText("广告标识SDK发生异常（请联系QQ客服：12345678）");
        } else if (errCode == 6) {
            dialog.setTitleText("获取广告标识失败（请联系QQ客服：12345678）");
        } else if (errCode == 7) {
            dialog.setTitleText("获取设备ID失败");
        } else {
            dialog.setTitleText("获取广告标识失败（请联系QQ客服：12345678）");
        }
        dialog.setMessageText("");
        dialog.setSingleButtonText("好的");
        dialog.show();
    }

    /**
     * Unlike the startup path, this sends no emulator data and no stored token, only device fields
     * and the WeChat info.
     */
    void loginWithWeChat(BaseActivity activity, String wxInfo) {
        this.activity = activity;
        HashMap<String, String> params = new HashMap<>();
        fillDeviceParams(params);
        params.put("WXInfo", wxInfo);
        postLogin(params);
    }

    /**
     * Same path as the WeChat login, but it sends the phone number and verification code instead.
     */
    void loginWithPhone(BaseActivity activity, String phone, String verifyCode) {
        this.activity = activity;
        HashMap<String, String> params = new HashMap<>();
        fillDeviceParams(params);
        params.put("PhoneNum", phone);
        params.put("VerifyCode", verifyCode);
        postLogin(params);
    }

    private void finishLogin() {
        AppConfig.loggedIn = true;
        activity.onLoginFinished();
    }

    /**
     * Fills the caller's map in place, which is why callers pass their map and use it afterwards.
     */
    private void fillDeviceParams(HashMap<String, String> params) {
        if (params == null)
            params = new HashMap<>();
        Context context = activity.getApplicationContext();
        params.put("Mac", DeviceUtil.getMac());
        params.put("VersionName", PackageUtil.getAppInfo(context.getPackageName()).versionName);
        params.put("MobileModel", DeviceUtil.getModel());
        // Drops the first four characters of the channel; for example "abcd123" becomes "123".
        params.put("Channel", AppConfig.channel.substring(4));
        params.put("AndroidId", DeviceUtil.getAndroidId());
        params.put("SysVer", DeviceUtil.getSystemVersion());
        params.put("SysVerInt", Build.VERSION.SDK_INT + "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Uses the identifiers stored by the last start that got an OAID, and also publishes
            // the OAID as AppConfig.deviceId.
            AppConfig.deviceId = oaid;
            params.put("OAID", AppConfig.deviceId);
            params.put("VAID", vaid);
            params.put("AAID", aaid);
        } else {
            AppConfig.deviceId = DeviceUtil.getDeviceId();
            params.put("DeviceId", AppConfig.deviceId);
            params.put("IMEI", DeviceUtil.getImei());
            params.put("IMEI1", DeviceUtil.getImeiBySlot(0));
            params.put("IMEI2", DeviceUtil.getImeiBySlot(1));
            params.put("IMSI", DeviceUtil.getImsi());
            params.put("SerialNumber", DeviceUtil.getSerialNumber());
        }
        // "1" when a SIM card is present, "2" otherwise.
        params.put("SimState", DeviceUtil.hasSimCard() ? "1" : "2");
        params.put("Notification", DeviceUtil.getNotificationState(context));
        params.put("ScreenSize", DeviceUtil.getScreenSize(activity));//屏幕尺寸
        // For example, a 1080 by 2340 screen gives "1080x2340".
        params.put("ScreenResolution", AppConfig.screenWidth + "x" + AppConfig.screenHeight);//分辨率
        params.put("Sign", getPackageSign());
        params.put("Manufacturer", DeviceUtil.getManufacturer());
        params.put("PackageName", context.getPackageName());
        String inviteInfo = InviteUtil.getInviteInfo(activity.getApplicationContext());
        // Invite data is parsed only when it mentions IDMaster; a missing key becomes "", and
        // invalid JSON leaves all three fields out.
        if (!TextUtils.isEmpty(inviteInfo) && inviteInfo.contains("IDMaster")) {
            try {
                JSONObject jsonObject = new JSONObject(inviteInfo);
                params.put("IDMaster", jsonObject.optString("IDMaster", ""));
                params.put("ShareType", jsonObject.optString("ShareType", ""));
                params.put("IDShare", jsonObject.optString("IDShare", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void cancelRequest() {
        if (pendingRequest != null) {
            HttpHelper.cancel(pendingRequest);
        }
    }

    private void postLogin(Map<?, ?> params) {
        HttpHelper.request(ApiConfig.baseUrl + "login", params, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                tagLoginInfor loginInfo = JsonUtil.fromJson(response, tagLoginInfor.class);
                handleLoginInfo(loginInfo);
            }

            @Override
            public void onFailure(HttpError error, RequestInfo request) {
                // Network errors go to CacheUtil.retryRequest with the key "login" and 5. Other
                // errors are shown as a toast.
                if (error.getCode() == HttpHelper.ERROR_NETWORK) {
                    CacheUtil.retryRequest(activity, "login", 5, request);
                } else {
                    ToastHelper.getInstance().show(error.getMessage(), Toast.LENGTH_SHORT);
                    // Code 10030 opens the portal page in a browser, keeps the request for
                    // cancelRequest and marks the activity, so the login is not finished here.
                    if (error.getCode() == 10030) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-portal.example/"));
                            activity.startActivity(intent);
                            pendingRequest = request;
                            activity.browserOpened = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void handleLoginInfo(tagLoginInfor loginInfo) {
        if (loginInfo != null) {
            // SignStatus -1 opens the portal page and stops there, so nothing is stored and
            // finishLogin is not called.
            if (loginInfo.SignStatus == -1) {
                CacheUtil.openUrl(activity, "http://www.app-portal.example/");
            } else {
                // An empty EmulatorId is stored as "", so the next startup login sends the
                // detection result again.
                PrefsHelper.getInstance().putString(PrefKeys.emulatorId, TextUtils.isEmpty(loginInfo.EmulatorId) ? "" : loginInfo.EmulatorId);
                PrefsHelper.getInstance().putString(PrefKeys.loginToken, loginInfo.LoginToken);
                AppConfig.loginInfo = loginInfo;
                finishLogin();
            }
        } else {
            // A reply that does not parse into login info gives only a toast; the activity is not
            // told.
            ToastHelper.getInstance().show("数据错误，请稍后重试", Toast.LENGTH_SHORT);
        }
    }

}
