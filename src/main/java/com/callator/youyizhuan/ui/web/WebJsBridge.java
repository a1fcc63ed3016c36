/*
 * Connects a page running in a TbsBridgeWebView to native features of the app. registerHandlers
 * binds named handlers that the page calls with a JSON string and a callback, and callWeb sends
 * calls the other way. The constructor only stores the web view, so attach must supply the host
 * activity and ViewWeb before any handler fires, because almost every handler uses them when it
 * runs. Handlers parse input through parseObject, check the fields they need, hand work to
 * singletons such as login, downloads, prefs, permissions and ads, and usually answer with small
 * JSON such as {"result":1} or {"state":0}. Bad input shows a toast instead of sending a reply.
 */
package com.callator.youyizhuan.ui.web;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import common.core.lib.event.EventCenter;
import common.core.lib.log.LogUtil;
import core.common.lib.permission.PermissionUtils;
import core.lib.common.util.JsonUtil;
import common.core.lib.util.PrefsHelper;
import common.base.lib.util.TimeUtil;

import com.fc.tjlib.apploader.ApkLoader;
import com.fc.tjlib.common.NetworkUtil;
import com.fc.tjlib.common.PackageUtil;
import com.fc.tjlib.common.SystemUtil;
import com.jsbridge.TbsBridgeWebView;
import com.jsbridge.BridgeHandler;
import com.jsbridge.CallBackFunction;
import com.callator.youyizhuan.reward.RewardVideoManager;
import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.config.AppConfig;
import com.callator.youyizhuan.config.PrefKeys;
import com.callator.youyizhuan.data.model.tagCalendarData;
import com.callator.youyizhuan.data.model.tagJsDialog;
import com.callator.youyizhuan.data.model.tagTaskInfo;
import com.callator.youyizhuan.launch.ActivityUtil;
import com.callator.youyizhuan.launch.CacheUtil;
import com.callator.youyizhuan.launch.CalendarHelper;
import com.callator.youyizhuan.launch.UpdateManager;
import com.callator.youyizhuan.launch.WeChatLogin;
import com.callator.youyizhuan.ui.MainActivity;
import com.callator.youyizhuan.ui.WebActivity;
import com.callator.youyizhuan.ui.dialog.ConfirmDialogListener;
import com.callator.youyizhuan.ui.dialog.UpdateDialog;
import com.callator.youyizhuan.ui.toast.ToastHelper;
import com.callator.youyizhuan.video.yl.DialogWebActivity;
import com.callator.youyizhuan.video.yl.YLActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One bridge serves one web view. The activity and ViewWeb can be swapped through attach without
 * registering the handlers again, because each handler reads the fields when it is called, not
 * when it is registered.
 */
public class WebJsBridge {

    /**
     * Set only by attach. Handlers dereference it without a null check, so a call that arrives
     * before attach fails with an exception rather than a reply.
     */
    private BaseActivity activity;
    private TbsBridgeWebView bridgeWebView;
    /**
     * Used by natCheckTaskState, which passes it on to the task manager, and by natWebReload. Like
     * activity, it is only set through attach.
     */
    private ViewWeb viewWeb;
    /**
     * Records the last request made through natReqPermission: 1 for usage access, 2 for overlay, 3
     * for phone state. It is public so the host can read it after the user comes back from a
     * settings page. Nothing in this class resets it.
     */
    public int permissionRequest;

    /**
     * Holds the most recent type-5 dialog only. showJsDialog checks it so that a second type-5
     * dialog is not stacked on top of one that is still showing.
     */
    private UpdateDialog dialog;

    /**
     * Package-private, so only code in this package builds a bridge. Nothing is registered here,
     * and registerHandlers must be called separately.
     */
    WebJsBridge(TbsBridgeWebView webView) {
        bridgeWebView = webView;
    }

    /**
     * Both references are kept as given. Calling attach again redirects every later handler call
     * to the new activity and view.
     */
    public void attach(BaseActivity activity, ViewWeb viewWeb) {
        this.activity = activity;
        this.viewWeb = viewWeb;
    }

    /**
     * The common failure path for bad page input. It only shows a toast and never calls the
     * callback, so a page waiting on a reply gets nothing back.
     */
    private void showDataError() {
        ToastHelper.getInstance().show("交互数据错误", Toast.LENGTH_SHORT);
    }

    /**
     * Returns null for null or empty data and for text that is not a JSON object, and shows the
     * error toast exactly once in either case. Callers treat null as already reported and return
     * quietly. For example, "" gives null plus the toast, while "{}" gives an empty object with no
     * toast, so every optX lookup falls back to its default.
     */
    private JSONObject parseObject(String jsonData) {
        JSONObject jsonObject = null;
        try {
            if (!TextUtils.isEmpty(jsonData)) {
                jsonObject = new JSONObject(jsonData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            showDataError();
        }
        return jsonObject;
    }

    /**
     * Binds every handler name to the web view. Replies go through the CallBackFunction the page
     * passed in, and a handler that never calls it leaves the page without an answer.
     */
    public void registerHandlers() {
        bridgeWebView.registerHandler("natWebLoadFinish", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Only MainActivity tracks whether the page has loaded. Other hosts ignore this
                // signal.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).markWebLoaded();
                }
            }
        });

        bridgeWebView.registerHandler("natWechatAuthInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // The callback is handed straight to the login helper, so that helper decides when
                // to answer the page and with what.
                WeChatLogin.getInstance().loginForInfo(activity, callBack);
            }
        });

        bridgeWebView.registerHandler("natUserLogin", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // type defaults to 1, so a missing field takes the first login path. Type 2
                    // needs both phone_number and verify_code to be non-empty, and any other type
                    // is reported as a data error.
                    int type = json.optInt("type", 1);
                    if (type == 1) {
                        WeChatLogin.getInstance().startLogin(activity, callBack);
                    } else if (type == 2) {
                        String phoneNumber = json.optString("phone_number", "");
                        String verifyCode = json.optString("verify_code", "");
                        if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(verifyCode)) {
                            WeChatLogin.getInstance().forwardRequest(activity, callBack, phoneNumber, verifyCode);
                        } else {
                            showDataError();
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });

        bridgeWebView.registerHandler("natSetStatusbarColor", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String color = json.optString("color", "");
                    if (!TextUtils.isEmpty(color)) {
                        try {
                            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and
                            // throws IllegalArgumentException for anything else. The catch turns
                            // that into the data-error toast instead of a crash.
                            activity.setStatusBarColor(Color.parseColor(color));
                        } catch (IllegalArgumentException e) {
                            showDataError();
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });

        bridgeWebView.registerHandler("natAppExit", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Ends the host activity with no reply. natAtyExit below does the same thing.
                activity.exit();
            }
        });

        bridgeWebView.registerHandler("natAppUpdate", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String apkUrl = json.optString("apk_url", "");
                    int updateType = json.optInt("type", 0);
                    if (!TextUtils.isEmpty(apkUrl)) {
                        // Only type 1 passes true. Any other value, including a missing type that
                        // defaults to 0, passes false. A missing apk_url is a data error.
                        UpdateManager.getInstance().checkUpdate(activity, apkUrl, updateType == 1);
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 微信绑定
        bridgeWebView.registerHandler("natWechatBind", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // natWechatBind and natWechatInfo both run the same login call, so the page gets
                // the same kind of answer from either name.
                WeChatLogin.getInstance().login(activity, callBack);
            }
        });

        bridgeWebView.registerHandler("natWechatInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                WeChatLogin.getInstance().login(activity, callBack);
            }
        });

        bridgeWebView.registerHandler("natOpenWechat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Checks a fixed package id. It replies result 1 after asking to launch that app,
                // and 0 when the app is not installed.
                if (PackageUtil.isInstalled("com.tencent.mm")) {
                    PackageUtil.openApp(activity, "com.tencent.mm");
                    callBack.onCallBack(String.format("{\"result\":%d}", 1));
                } else {
                    callBack.onCallBack(String.format("{\"result\":%d}", 0));
                }
            }
        });

        bridgeWebView.registerHandler("natOpenQQ", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // The URL is opened only when the fixed package is installed. An empty url
                    // shows the toast with no reply. If startActivity throws, for example because
                    // no activity handles the URI, the catch replies result 0.
                    if (PackageUtil.isInstalled("com.tencent.mobileqq")) {
                        try {
                            String url = json.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                activity.startActivity(intent);
                                callBack.onCallBack(String.format("{\"result\":%d}", 1));
                            } else {
                                showDataError();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // no app opens the link
                            callBack.onCallBack(String.format("{\"result\":%d}", 0));
                        }
                    } else {
                        callBack.onCallBack(String.format("{\"result\":%d}", 0));
                    }
                }
            }
        });

        // 分享
        bridgeWebView.registerHandler("natShare", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // The whole parsed object and the callback go to the activity, which owns both
                    // the sharing and the reply.
                    activity.share(json, callBack);
                }
            }
        });

        // 设置下载开关
        bridgeWebView.registerHandler("natSetDownloadFlag", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // state defaults to 1. The stored flag "nonWifiDown" means downloads are
                    // allowed off Wi-Fi, so ApkLoader gets the inverse. For example, state 0
                    // stores false and sets wifiOnly to true, while state 1 stores true and sets
                    // wifiOnly to false.
                    int state = json.optInt("state", 1);
                    // 是否只使用wifi下载apk
                    PrefsHelper.getInstance().putBoolean("nonWifiDown", state == 1);
                    // Only the loader's current setting is changed here. The pref written above is
                    // what natGetDownloadFlag reads back later.
                    ApkLoader.setWifiOnly(state != 1);
                }
            }
        });
        //获取下载开关状态
        bridgeWebView.registerHandler("natGetDownloadFlag", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // The default of true matches the setter's default state of 1, so the page sees
                // state 1 before anything has been set.
                boolean downFlag = PrefsHelper.getInstance().getBoolean("nonWifiDown", true);
                String successJson = String.format("{\"state\":%d}", downFlag ? 1 : 0);
                LogUtil.info("tag", " natGetDownloadFlag():" + successJson);
                callBack.onCallBack(successJson);
            }
        });
        //设置是否删除 apk文件开关
        bridgeWebView.registerHandler("natSetDelApkFlag", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    int state = json.optInt("state", 1);
                    // Same encoding as the download flag: state 1, which is also the default,
                    // stores true. This handler sends no reply.
                    PrefsHelper.getInstance().putBoolean("deleteApk", state == 1);
                }
            }
        });
        //获取  是否删除  的 apk文件开关状态
        bridgeWebView.registerHandler("natGetDelApkFlag", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // The default of true means state 1 is reported until the page stores something
                // else.
                boolean delFlag = PrefsHelper.getInstance().getBoolean("deleteApk", true);
                String successJson = String.format("{\"state\":%d}", delFlag ? 1 : 0);
                callBack.onCallBack(successJson);
            }
        });
        bridgeWebView.registerHandler("natStartFloatService", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // A logged-in session is required. Without one, the handler shows a toast and
                // returns with no reply.
                if (AppConfig.loginInfo == null) {
                    ToastHelper.getInstance().show("数据丢失，请重新登录", Toast.LENGTH_SHORT);
                    return;
                }
                JSONObject json = parseObject(data);
                if (json != null) {
                    String taskId = json.optString("id", "");
                    String pkg = json.optString("package", "");
                    String name = json.optString("name", "");

                    // id, package and name are passed on even when empty. This handler does not
                    // check them.
                    DownloadTaskManager.getInstance().startFloatService(activity, taskId, pkg, name);
                }
            }
        });
        //获取缓存apk大小
        bridgeWebView.registerHandler("natGetCacheapkSize", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // The total is the size of the apk directory plus its "cache" subdirectory. When
                // the loader has no directory, it reports 0.
                String apkSubPath = ApkLoader.getApkDir();
                long apkSize = 0L;
                if (!TextUtils.isEmpty(apkSubPath)) {
                    apkSize = CacheUtil.getDirSize(apkSubPath);
                    apkSize += CacheUtil.getDirSize(apkSubPath + "/cache");
                }

                String successJson = String.format("{\"size\":%d}", apkSize);
                callBack.onCallBack(successJson);
            }
        });
        // 清除缓存apk
        bridgeWebView.registerHandler("natDeleteCacheapk", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // The boolean from the delete call becomes 1 or 0 in the reply.
                boolean result = CacheUtil.deleteApkCache();
                String successJson = String.format("{\"result\":%d}", result ? 1 : 0);
                callBack.onCallBack(successJson);
            }
        });
        // 任务查询
        bridgeWebView.registerHandler("natCheckTaskState", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Like natStartFloatService, this needs a session and otherwise only shows a
                // toast.
                if (AppConfig.loginInfo == null) {
                    ToastHelper.getInstance().show("数据丢失，请重新登录", Toast.LENGTH_SHORT);
                    return;
                }
                // The raw string goes to JsonUtil rather than parseObject. A null result or an
                // empty id, url or pkg gives the data-error toast, and the task manager is never
                // called.
                tagTaskInfo info = JsonUtil.fromJson(data, tagTaskInfo.class);
                if (info == null || TextUtils.isEmpty(info.id) ||
                        TextUtils.isEmpty(info.url) || TextUtils.isEmpty(info.pkg)) {
                    showDataError();
                } else {
                    // The task manager reports progress through viewWeb, which is why attach must
                    // have run first.
                    DownloadTaskManager.getInstance().checkTask(activity, viewWeb, info);
                }
            }
        });
        // 任务查询状态
        bridgeWebView.registerHandler("natGetTaskState", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String taskId = json.optString("id", "");
                    String apkUrl = json.optString("url", "");

                    if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(apkUrl)) {
                        // The state value is placed into the JSON exactly as the task manager
                        // returns it, with no quoting.
                        callBack.onCallBack("{\"state\":" + DownloadTaskManager.getInstance().getTaskState(taskId, apkUrl) + "}");
                    } else {
                        showDataError();
                    }
                }
            }
        });
        // 任务状态操作
        bridgeWebView.registerHandler("natTaskOperate", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String taskId = json.optString("id", "");
                    String apkUrl = json.optString("url", "");

                    if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(apkUrl)) {
                        // Both id and url are required. The operation runs without a reply, so the
                        // page has to poll natGetTaskState to see the effect.
                        DownloadTaskManager.getInstance().operateTask(taskId, apkUrl);
                    } else {
                        showDataError();
                    }
                }
            }
        });
        // 任务停止
        bridgeWebView.registerHandler("natTaskStop", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String taskId = json.optString("id", "");
                    String apkUrl = json.optString("url", "");

                    if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(apkUrl)) {
                        // Same id and url check as natTaskOperate. Stopping also sends no reply.
                        DownloadTaskManager.getInstance().stopTask(taskId, apkUrl);
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 检查权限
        bridgeWebView.registerHandler("natCheckPermission", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // type 1 is usage access, 2 is overlay and 3 is phone state. A missing or
                    // unknown type defaults to 0 and is reported as a data error.
                    int permissionType = json.optInt("type", 0);
                    if (permissionType == 1) {
                        // 用量权限
                        int state = 0;
                        // Before Lollipop, usage access is not checked and is reported as granted
                        // with state 1.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // android版本在5.0以上
                            state = (SystemUtil.hasUsageStatsPermission(activity.getApplicationContext()) ? 1 : 0);
                        } else {
                            state = 1;
                        }
                        callBack.onCallBack(String.format("{\"state\":%d}", state));
                    } else if (permissionType == 2) {
                        // 悬浮窗权限
                        int state = 0;
                        // Before Android M, the overlay permission is granted at install time, so
                        // state 1 is reported without asking the system.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // android版本在6.0以上
                            if (Settings.canDrawOverlays(activity)) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                        } else {
                            state = 1;
                        }
                        callBack.onCallBack(String.format("{\"state\":%d}", state));
                    } else if (permissionType == 3) {
                        // 读取电话信息权限
                        int state = 0;
                        // Asks the helper about READ_PHONE_STATE on every API level and replies 1
                        // if it is held, 0 if not.
                        if (PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        callBack.onCallBack(String.format("{\"state\":%d}", state));
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 申请权限
        bridgeWebView.registerHandler("natReqPermission", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // This handler never replies. After the user returns, the page has to ask
                    // natCheckPermission to learn the outcome.
                    int permissionType = json.optInt("type", 0);
                    if (permissionType == 1) {
                        // 用量权限
                        try {
                            // Before Lollipop this branch does nothing, and permissionRequest is
                            // left unchanged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // android版本在5.0以上
                                Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                activity.startActivity(intent);
                                // This is set only after startActivity returns. A failed launch
                                // goes to the catch, so permissionRequest keeps its old value.
                                permissionRequest = 1;
                            }
                        } catch (Exception e) {
                            ToastHelper.getInstance().show("跳转授权页面失败", Toast.LENGTH_SHORT);
                        }
                    } else if (permissionType == 2) {
                        // 悬浮窗权限
                        try {
                            // The package URI opens the overlay settings of this app itself, not a
                            // generic list.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // android版本在6.0以上
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivity(intent);
                                // As with type 1, this is recorded only after the settings screen
                                // has been started.
                                permissionRequest = 2;
                            }
                        } catch (Exception e) {
                            ToastHelper.getInstance().show("跳转授权页面失败", Toast.LENGTH_SHORT);
                        }
                    } else if (permissionType == 3) {
                        // 读取电话信息权限
                        permissionRequest = 3;
                        // permissionRequest was already set to 3 above, so it is recorded even
                        // when the permission is held or the device is below M and nothing is
                        // requested.
                        if (!PermissionUtils.hasPermission(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // 读取电话信息权限
                            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                // When the system says a rationale should be shown, an explanation
                                // is shown instead of a new request.
                                PermissionUtils.showRationale(activity.getApplicationContext());
                            } else {
                                // The permission request uses no result listener here, so the
                                // outcome is not sent back to the page by this handler.
                                PermissionUtils.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, null);
                            }
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 应用是否安装
        bridgeWebView.registerHandler("natAppIsInstalled", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String pkg = json.optString("package", "");
                    if (!TextUtils.isEmpty(pkg)) {
                        // Replies state 1 or 0. An empty package gets the toast and no reply.
                        if (PackageUtil.isInstalled(pkg)) {
                            callBack.onCallBack(String.format("{\"state\":%d}", 1));
                        } else {
                            callBack.onCallBack(String.format("{\"state\":%d}", 0));
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 打开应用
        bridgeWebView.registerHandler("natOpenApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String pkg = json.optString("package", "");
                    if (!TextUtils.isEmpty(pkg)) {
                        if (PackageUtil.isInstalled(pkg)) {
                            // Result 1 means a launch was attempted for an installed package, not
                            // that the app actually opened.
                            PackageUtil.openApp(activity, pkg);
                            callBack.onCallBack(String.format("{\"result\":%d}", 1));
                        } else {
                            callBack.onCallBack(String.format("{\"result\":%d}", 0));
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 卸载应用
        bridgeWebView.registerHandler("natUninstallApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String pkg = json.optString("package", "");
                    if (!TextUtils.isEmpty(pkg)) {
                        // Uninstalling starts without a reply, so the page has to check
                        // natAppIsInstalled afterwards.
                        PackageUtil.uninstall(activity, pkg);
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 保存图片
        bridgeWebView.registerHandler("natSaveWebPic", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String pic = json.optString("pic", "");
                    if (!TextUtils.isEmpty(pic)) {
                        // The pic string is passed to the activity as given. This handler does not
                        // inspect its format.
                        activity.savePicture(pic);
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 跳转权限设置界面
        bridgeWebView.registerHandler("natToPermissionSet", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                PermissionUtils.openPermissionSettings(activity);
                // The reply is always result 1, whatever the settings call did.
                callBack.onCallBack(String.format("{\"result\":%d}", 1));
            }
        });

        // 获取设备信息
        bridgeWebView.registerHandler("natGetDeviceInfo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // The manufacturer and model are inserted with %s and no escaping, so the reply is
                // valid JSON only when those strings contain no quotes or backslashes.
                String info = String.format
                        ("{\"manufacturer\":\"%s\",\"model\":\"%s\"}",
                                Build.MANUFACTURER, Build.MODEL);
                callBack.onCallBack(info);
            }
        });

        // 使用浏览器打开网页
        bridgeWebView.registerHandler("natOpenBrowser", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String url = json.optString("url", "");
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // ACTION_VIEW lets the system choose the app. Any failure to start it,
                            // for example no browser, replies result 0.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                            callBack.onCallBack(String.format("{\"result\":%d}", 1));
                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.onCallBack(String.format("{\"result\":%d}", 0));
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 打开新页面
        bridgeWebView.registerHandler("natOpenNewWeb", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String url = json.optString("url", "");
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // Opens the in-app WebActivity rather than an outside browser. The
                            // address travels in the "url" extra.
                            Bundle args = new Bundle();
                            args.putString("url", url);
                            ActivityUtil.startActivity(activity, WebActivity.class, args);
                            callBack.onCallBack(String.format("{\"result\":%d}", 1));
                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.onCallBack(String.format("{\"result\":%d}", 0));
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 获取游戏时长
        bridgeWebView.registerHandler("natGetAppsTime", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    JSONArray jsonParams = new JSONArray();
                    String jsonObj = "";
                    // Per-game counters are stored under "gameId_" plus the id, and gameRecordTime
                    // holds the time of the last record. gameIDS lists the ids joined by '&'.
                    final String spTaskId = "gameId_";
                    final String spTimeKey = "gameRecordTime";

                    String taskId = json.optString("task_id", "");
                    long gameTime = PrefsHelper.getInstance().getLong(spTimeKey, 0L);
                    // curTime is in seconds, so the stored record time is formatted in the same
                    // unit before the two dates are compared.
                    long curTime = System.currentTimeMillis() / 1000;

                    // Entries are returned only when the last record falls on today's date. A
                    // missing record (0) or one from an earlier day leaves the array empty, and
                    // the page receives "[]".
                    if (gameTime > 0 && TimeUtil.format(gameTime, "yyyy-MM-dd").equals(TimeUtil.format(curTime, "yyyy-MM-dd"))) {
                        if (!TextUtils.isEmpty(taskId)) {
                            // Missing counters read as 0. The stored count is halved with integer
                            // division, so 7 becomes 3 in the reply.
                            int time = PrefsHelper.getInstance().getInt(spTaskId + taskId, 0);
                            // task_id is inserted without quotes. A numeric id yields valid JSON,
                            // but any other text makes the JSONObject constructor throw, and the
                            // catch drops that entry.
                            jsonObj = String.format(Locale.getDefault(), "{\"task_id\":%s,\"time\":%d}", taskId, (time / 2));
                            try {
                                JSONObject jsonObject = new JSONObject(jsonObj);
                                jsonParams.put(jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String gameIds = PrefsHelper.getInstance().getString("gameIDS", "");
                            if (!TextUtils.isEmpty(gameIds)) {
                                // split drops trailing empty strings, so "12&34&" gives two ids. A
                                // leading '&' produces an empty id, which yields invalid JSON and
                                // is skipped by the catch below.
                                String id[] = gameIds.split("&");
                                int count = id.length;
                                if (count > 0) {
                                    for (String gameId : id) {
                                        int time = PrefsHelper.getInstance().getInt(spTaskId + gameId, 0);
                                        jsonObj = String.format(Locale.getDefault(), "{\"task_id\":%s,\"time\":%d}", gameId, (time / 2));
                                        try {
                                            JSONObject jsonObject = new JSONObject(jsonObj);
                                            jsonParams.put(jsonObject);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The array is sent even when empty, so the page always gets a JSON array once
                    // the input parsed.
                    String jsonParamStr = jsonParams.toString();

                    callBack.onCallBack(jsonParamStr);
                }
            }
        });

        // 保存数据到偏好设置
        bridgeWebView.registerHandler("natSaveToPrefer", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // An empty key is ignored silently. A missing value is stored as an empty
                    // string.
                    String key = json.optString("key");
                    String value = json.optString("value", "");
                    if (!TextUtils.isEmpty(key)) {
                        // Every key from the page gets a "web_" prefix, so these entries can
                        // collide only with native keys that also begin with that prefix.
                        PrefsHelper.getInstance().putString("web_" + key, value);
                    }
                }
            }
        });

        // 从偏好设置读取数据
        bridgeWebView.registerHandler("natGetFromPrefer", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String key = json.optString("key");
                    if (!TextUtils.isEmpty(key)) {
                        // Reads through the same "web_" prefix, so a key saved by natSaveToPrefer
                        // comes back here. An unknown key gives an empty string.
                        String backData = PrefsHelper.getInstance().getString("web_" + key, "");
                        // JSONObject.quote escapes quotes and control characters, so any stored
                        // text makes a valid JSON string.
                        callBack.onCallBack(String.format("{\"value\":%s}", JSONObject.quote(backData)));
                    } else {
                        // An empty key still gets a reply, so the page is never left waiting in
                        // that case.
                        callBack.onCallBack("{\"value\":\"\"}");
                    }
                }
            }
        });

        // 获取网络类型
        bridgeWebView.registerHandler("natGetNetworkType", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Sends the enum's ordinal, so reordering NetworkUtil's network types would change
                // the numbers the page sees.
                callBack.onCallBack(String.format("{\"type\":%d}", NetworkUtil.getNetworkType().ordinal()));
            }
        });

        // 显示toast信息
        bridgeWebView.registerHandler("natShowToast", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String msg = json.optString("msg", "");
                    // The duration is passed through unchanged. In Android, 0 is
                    // Toast.LENGTH_SHORT and 1 is Toast.LENGTH_LONG, and a missing field gives the
                    // short length.
                    int duration = json.optInt("duration", 0);
                    if (!TextUtils.isEmpty(msg)) {
                        ToastHelper.getInstance().show(msg, duration);
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 显示提示框
        bridgeWebView.registerHandler("natShowDialog", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // Parsing and showing are done in showJsDialog. Button clicks reply through
                    // this callback.
                    showJsDialog(json, callBack);
                }
            }
        });

        // 复制文本
        bridgeWebView.registerHandler("natCopyText", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    String msg = json.optString("msg", "");
                    if (!TextUtils.isEmpty(msg)) {
                        // The helper's return value is converted to a string and used as the raw
                        // JSON value of result.
                        callBack.onCallBack("{\"result\":" + SystemUtil.copyText(activity, msg) + "}");
                    } else {
                        showDataError();
                    }
                }
            }
        });

        // 删除token
        bridgeWebView.registerHandler("natDelToken", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // The token is cleared by writing an empty string rather than removing the key. No
                // reply is sent.
                PrefsHelper.getInstance().putString(PrefKeys.loginToken, "");
            }
        });

        // 重启app
        bridgeWebView.registerHandler("natRestartApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                JSONObject json = parseObject(data);
                if (json != null) {
                    // Each JSON boolean becomes a 0 or 1 int, because the event is posted with
                    // integer arguments. Missing flags count as false.
                    int clear_cache = 0, clear_token = 0;
                    if (json.optBoolean("clear_webview_cache", false)) {
                        clear_cache = 1;
                    }
                    if (json.optBoolean("clear_user_token", false)) {
                        clear_token = 1;
                    }
                    // Event 15 carries the two flags. The restart itself happens wherever that
                    // event is handled, and no reply goes to the page.
                    EventCenter.getInstance().post(15, clear_cache, clear_token, null);
                }
            }
        });

        // 退出界面
        bridgeWebView.registerHandler("natAtyExit", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                activity.exit();
            }
        });

        // 检查是否是X5内核
        bridgeWebView.registerHandler("onIsX5", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                LogUtil.debug("tag", "js onIsX5()");
                // Replies with the plain strings "1" or "0", not JSON, depending on whether the
                // web view has an X5 extension.
                if (bridgeWebView != null) {
                    if (bridgeWebView.getX5WebViewExtension() != null) {
                        callBack.onCallBack("1");
                    } else {
                        callBack.onCallBack("0");
                    }
                } else {
                    callBack.onCallBack("0");
                }
            }
        });

        // 显示进度条
        bridgeWebView.registerHandler("natShowLoading", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                LogUtil.debug("tag", "js onShowLoading()");
                // These defaults apply when data is not valid JSON: intercept the page and do not
                // allow going back.
                int interceptPage = 1;
                int canGoBack = 0;
                try {
                    JSONObject json = new JSONObject(data);
                    interceptPage = json.optInt("interceptPage", 1);
                    canGoBack = json.optInt("interceptPage", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The ints are turned into the two booleans that showLoading takes.
                activity.showLoading(interceptPage == 1, canGoBack == 1);
            }
        });

        // 关闭进度条
        bridgeWebView.registerHandler("natHideLoading", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                LogUtil.debug("tag", "js onHideLoading()");
                // Takes no input and sends no reply, whether or not a loader is showing.
                activity.dismissLoading();
            }
        });

        // 刷新
        bridgeWebView.registerHandler("natWebReload", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                LogUtil.debug("tag", "js natWebReload()");

                // Reloads through ViewWeb, so attach must have supplied it first.
                viewWeb.reload();
            }
        });

        // 添加到日历
        bridgeWebView.registerHandler("natAddCalendar", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Empty data replies result 0 at once. When parsing succeeds, CalendarHelper owns
                // the reply.
                if (TextUtils.isEmpty(data)) {
                    callBack.onCallBack("{\"result\":0}");
                } else {
                    try {
                        tagCalendarData calendarData = JsonUtil.fromJson(data, tagCalendarData.class);
                        // Any exception from parsing or from starting the request is caught and
                        // reported as result 0, so the page always gets some answer.
                        CalendarHelper.requestReplaceEvents(activity, calendarData, callBack);
                    } catch (Exception e) {
                        callBack.onCallBack("{\"result\":0}");
                    }
                }
            }
        });

        // 检查日历是否存在事件
        bridgeWebView.registerHandler("natCheckCalendar", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                if (TextUtils.isEmpty(data)) {
                    callBack.onCallBack("{\"result\":0}");
                } else {
                    try {
                        tagCalendarData calendarData = JsonUtil.fromJson(data, tagCalendarData.class);
                        // Same rules as natAddCalendar: empty data or any exception gives result
                        // 0, and otherwise the helper replies.
                        CalendarHelper.requestCheckEvent(activity, calendarData, callBack);
                    } catch (Exception e) {
                        callBack.onCallBack("{\"result\":0}");
                    }
                }
            }
        });

        // 优量汇视频广告
        bridgeWebView.registerHandler("natShowGDTVideo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // The raw data string goes to the ad manager with the callback, and that manager
                // decides the reply.
                RewardVideoManager.getInstance().showVideo(activity, callBack, data);
            }
        });

        // YL视频广告
        bridgeWebView.registerHandler("natShowYLVideo", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Empty data gives the data-error toast. Malformed JSON is only logged in the
                // catch below, with no toast and no reply.
                if (TextUtils.isEmpty(data)) {
                    showDataError();
                } else {
                    try {
                        JSONObject json = new JSONObject(data);
                        // optString without a default returns an empty string for a missing field,
                        // so the activity still starts with empty extras.
                        String getIngotUrl = json.optString("getIngotUrl");
                        String signUrl = json.optString("signUrl");

                        Bundle args = new Bundle();
                        args.putString("url", getIngotUrl);
                        args.putString("signUrl", signUrl);
                        // getIngotUrl travels in the "url" extra and signUrl under its own name.
                        ActivityUtil.startActivity(activity, YLActivity.class, args);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // 退出界面
        bridgeWebView.registerHandler("natExitJumpSign", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callBack) {
                // Only a DialogWebActivity host responds. Anywhere else this call does nothing.
                if (activity instanceof DialogWebActivity) {
                    activity.exit();
                    // The exit runs first, then event 16 is posted with zero arguments so other
                    // listeners can react.
                    EventCenter.getInstance().post(16, 0, 0, null);
                }
            }
        });
    }

    //显示提示框
    private void showJsDialog(JSONObject json, final CallBackFunction callBack) {
        // Turns the page's dialog description into an UpdateDialog. Each button answers through
        // the callback: the left click sends click_btn_index 0, the right sends 1 and the action
        // sends -1. The texts and buttons are set up between showDialog and the final show() call.
        try {
            // The JSON object is mapped onto tagJsDialog. A null result shows nothing and sends no
            // reply.
            final tagJsDialog jsDialog = JsonUtil.fromJson(json, tagJsDialog.class);
            if (jsDialog != null) {
                // The dialog is built before the type-5 check, so when that check returns early
                // the new dialog is dropped without being shown.
                final UpdateDialog updateDialog = new UpdateDialog(activity);
                if (jsDialog.type == 5) {
                    // Only type-5 dialogs are tracked, so other types never block one another and
                    // never block a type-5 dialog.
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            return;
                        }
                    }
                    dialog = updateDialog;
                }

                // The type given here picks the layout. The switch below relies on the same type
                // values to decide which buttons get text.
                updateDialog.showDialog(jsDialog.type, new ConfirmDialogListener() {
                    @Override
                    public void onLeftClick() {
                        // The dialog is dismissed before the page is told, so a page that opens a
                        // new dialog from its callback does not find this one still on screen.
                        updateDialog.dismiss();
                        callBack.onCallBack("{\"click_btn_index\":0}");
                    }

                    @Override
                    public void onCancel() {
                        // Back dismisses only when back_enable is 1. Either way no callback is
                        // sent, so the page gets no reply when back is used.
                        if (jsDialog.back_enable == 1) {
                            // 1、返回键有效
                            updateDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAction() {
                        updateDialog.dismiss();
                        callBack.onCallBack("{\"click_btn_index\":-1}");
                    }

                    @Override
                    public void onRightClick() {
                        updateDialog.dismiss();
                        callBack.onCallBack("{\"click_btn_index\":1}");
                    }
                });

                // Cancelable mirrors back_enable. Touches outside the dialog never cancel it,
                // whatever the setting.
                if (jsDialog.back_enable == 1) {
                    // 1、返回键有效
                    updateDialog.setCancelable(true);
                } else {
                    updateDialog.setCancelable(false);
                }
                updateDialog.setCancelOnTouchOutside(false);

                // With no title style the title is set to empty text. A gravity of -1 aligns left,
                // and any other value centres it.
                if (jsDialog.style_title != null) {
                    if (jsDialog.style_title.is_html) {
                        // html标签
                        updateDialog.setTitleHtml(jsDialog.style_title.text);
                    } else {
                        // 文本
                        updateDialog.setTitleText(jsDialog.style_title.text);
                    }
                    if (jsDialog.style_title.gravity == -1) {
                        // 左对齐
                        updateDialog.setTitleGravity(Gravity.LEFT);
                    } else {
                        // 居中
                        updateDialog.setTitleGravity(Gravity.CENTER);
                    }
                } else {
                    updateDialog.setTitleText("");
                }

                // The message follows the same rules as the title: null gives empty text, and a
                // gravity of -1 aligns left while anything else centres.
                if (jsDialog.style_content != null) {
                    if (jsDialog.style_content.is_html) {
                        // html标签
                        updateDialog.setMessageHtml(jsDialog.style_content.text);
                    } else {
                        // 文本
                        updateDialog.setMessageText(jsDialog.style_content.text);
                    }
                    if (jsDialog.style_content.gravity == -1) {
                        // 左对齐
                        updateDialog.setMessageGravity(Gravity.LEFT);
                    } else {
                        // 居中
                        updateDialog.setMessageGravity(Gravity.CENTER);
                    }
                } else {
                    updateDialog.setMessageText("");
                }

                // A missing button keeps the layout's own, and a bad colour its own colour, so the
                // dialog still shows and answers the page.
                try {
                    // Types 5 and 1 use the single button, and type 2 uses the left and right
                    // pair. Any other type sets no button text at all.
                    switch (jsDialog.type) {
                        case 5:
                        case 1:
                            // 单个按钮
                            if (jsDialog.btn_one == null) break;
                            // If btn_one is missing, the break skips both the text and the colour.
                            updateDialog.setSingleButtonText(jsDialog.btn_one.text);
                            if (!TextUtils.isEmpty(jsDialog.btn_one.text_color)) {
                                updateDialog.setSingleButtonTextColor(Color.parseColor(jsDialog.btn_one.text_color));
                            }
                            break;
                        case 2:
                            // 左右按钮
                            if (jsDialog.btn_left == null || jsDialog.btn_right == null) break;
                            // Both side buttons are required. If either is missing, neither gets
                            // new text.
                            updateDialog.setLeftButtonText(jsDialog.btn_left.text);
                            if (!TextUtils.isEmpty(jsDialog.btn_left.text_color)) {
                                updateDialog.setLeftButtonTextColor(Color.parseColor(jsDialog.btn_left.text_color));
                            }

                            // A bad left colour throws before this point, so in that case the
                            // right button also keeps its layout text and colour.
                            updateDialog.setRightButtonText(jsDialog.btn_right.text);
                            if (!TextUtils.isEmpty(jsDialog.btn_right.text_color)) {
                                updateDialog.setRightButtonTextColor(Color.parseColor(jsDialog.btn_right.text_color));
                            }
                            break;
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // 显示
                updateDialog.show();
            }
        } catch (Exception e) {
            // Any other failure, such as mapping errors or dialog errors, is only logged. No
            // dialog appears and the page gets no reply.
            e.printStackTrace();
        }
    }


    /**
     * <p>调用Web层的JS</p>
     *
     * @param handlerName js 方法
     * @param jsonData    传给js的数据
     */
    void callWeb(final String handlerName, String jsonData) {
        // With no web view nothing is sent. A null or empty payload is sent as an empty string.
        if (bridgeWebView != null) {
            LogUtil.info("tag", "callWeb-->handlerName:" + handlerName + ",jsonData:" + jsonData);
            bridgeWebView.callHandler(handlerName, TextUtils.isEmpty(jsonData) ? "" : jsonData,
                    new CallBackFunction() {
                        @Override
                        public void onCallBack(String result) {
                            // Only the answer to "wapIsLoadFinish" is used: on MainActivity it
                            // marks the page as loaded, the same flag that the page's own
                            // natWebLoadFinish call sets.
                            if (handlerName.equals("wapIsLoadFinish") && activity instanceof MainActivity) {
                                ((MainActivity) activity).markWebLoaded();
                            }
                        }
                    }
            );
        }
    }

}
