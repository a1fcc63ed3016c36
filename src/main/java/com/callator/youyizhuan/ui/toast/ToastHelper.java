/*
 * Process-wide toast helper that keeps at most one IconToast current. Each show cancels the
 * previous toast, builds a new one on the application context with the icon layout and no icon,
 * patches its internal handler on API 24 and 25, then shows it. Any exception along the way is
 * printed and the toast is skipped.
 */
package com.callator.youyizhuan.ui.toast;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.callator.youyizhuan.base.YYApplication;
import com.callator.youyizhuan.R;

import java.lang.reflect.Field;

public class ToastHelper {

    private static ToastHelper instance;
    private IconToast toast;
    private Context context = YYApplication.getInstance().getApplicationContext();

    private ToastHelper() {
    }

    public static ToastHelper getInstance() {
        if (null == instance) {
            synchronized (ToastHelper.class) {
                if (null == instance) {
                    instance = new ToastHelper();
                }
            }
        }
        return instance;
    }

    // 在 API 24/25 上替换 Toast 内部的 Handler，吞掉消息分发时抛出的异常

    private static Field tnField = null;
    private static Field handlerField = null;
    /**
     * Set only after both fields resolve, so a failed lookup is retried on the next toast, while a
     * successful one is reused for every later toast.
     */
    private static boolean reflectionReady = false;
    private static boolean isHookSupported() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.N;
    }

    public void show(String message, int duration) {
        try {
            if (null != toast)
                toast.cancel();
            toast = new IconToast(context);
            toast.setDuration(duration);
            // Icon id 0 makes configure hide the icon, so these toasts show text only.
            toast.configure(message, R.layout.toast_with_icon, 0);
            hookToastHandler(toast);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void hookToastHandler(Toast toast) {
        if (!isHookSupported())
            return;

        try {
            if (!reflectionReady) {
                tnField = Toast.class.getDeclaredField("mTN");
                tnField.setAccessible(true);
                handlerField = tnField.getType().getDeclaredField("mHandler");
                handlerField.setAccessible(true);
                reflectionReady = true;
            }

            Object tn = tnField.get(toast);
            Handler preHandler = (Handler) handlerField.get(tn);
            // The replacement wraps the original handler, so messages are still handled by it;
            // only exceptions thrown while dispatching are caught.
            handlerField.set(tn, new SafeHandler(preHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class SafeHandler extends Handler {

        private Handler delegate;

        public SafeHandler(Handler delegate) {
            this.delegate = delegate;
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                // Handler.dispatchMessage either runs the message's Runnable or calls
                // handleMessage below, so both paths fall inside this try.
                super.dispatchMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != delegate)
                delegate.handleMessage(msg);
        }
    }
}
