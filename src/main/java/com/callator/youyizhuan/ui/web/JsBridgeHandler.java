/*
 * handle builds a plain-text share from the page's params, opens the chooser for a result and
 * keeps the callback. Whichever of onActivityResult or onResume comes first answers through
 * answer, which clears the callback so the page hears only once. An empty share, or a chooser that
 * can't start, answers 0 at once.
 */
package com.callator.youyizhuan.ui.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.callator.youyizhuan.base.BaseActivity;
import com.jsbridge.CallBackFunction;

import org.json.JSONObject;

/**
 * Shares what the page gives (natShare) through the system chooser. The page hears back when the
 * user returns from it.
 */
public class JsBridgeHandler {

    private static final int REQUEST_SHARE = 313456;

    private BaseActivity activity;
    /**
     * Waiting callback of the last share that started; null when nothing is pending.
     */
    private CallBackFunction callback;

    public JsBridgeHandler(BaseActivity activity) {
        this.activity = activity;
    }

    public void handle(JSONObject params, CallBackFunction cb) {
        String title = params.optString("title", "");
        // The text comes first, then url and image, with newlines only between non-empty parts:
        // text "hi" and url "u" give "hi\nu".
        StringBuilder text = new StringBuilder(params.optString("text", ""));
        for (String key : new String[]{"url", "image"}) {
            String value = params.optString(key, "");
            if (!TextUtils.isEmpty(value)) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        // With nothing to share, the page gets 0 and nothing is opened.
        if (text.length() == 0) {
            cb.onCallBack("{\"result\":0}");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            // An empty title gets a default chooser title.
            activity.startActivityForResult(Intent.createChooser(intent, TextUtils.isEmpty(title) ? "分享" : title), REQUEST_SHARE);
            // Stored only after the chooser has started, so a failed start never leaves a callback
            // waiting.
            callback = cb;
        } catch (ActivityNotFoundException e) {
            cb.onCallBack("{\"result\":0}");
        }
    }

    /**
     * Share targets set no reliable result, so coming back counts as shared.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE) {
            answer();
        }
    }

    /**
     * A share that brought no result is answered when the page is back.
     */
    public void onResume() {
        answer();
    }

    private void answer() {
        if (callback != null) {
            // Cleared before the call, so a nested or later answer can't call it a second time.
            CallBackFunction cb = callback;
            callback = null;
            cb.onCallBack("{\"result\":1}");
        }
    }
}
