/*
 * Wraps a ConfirmDialog for one activity with setters for text, color, gravity and visibility,
 * plus preset screens for update downloads. showDialog must run first: it builds the dialog for an
 * action code and sets its width, while show() displays it separately. Each showDialog call
 * replaces the held dialog. Without a dialog, every setter and show() do nothing; with one, each
 * setter needs its view id in the action's layout, otherwise the lookup is null and the call
 * throws.
 */
package com.callator.youyizhuan.ui.dialog;

import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fc.tjlib.base.ScreenAdapter;
import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.BaseActivity;

public class UpdateDialog {

    private ConfirmDialog dialog;
    private BaseActivity activity;

    public UpdateDialog(final BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Needs dialog to be non-null, so it is only called from showDialog after construction; 290 dp
     * is converted to pixels by ScreenAdapter.dpToPx and written back through setAttributes.
     */
    private void setDialogWidth() {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ScreenAdapter.dpToPx(290.0F);
        dialog.getWindow().setAttributes(params);
    }

    public void showDialog(int action, ConfirmDialogListener listener) {
        dialog = new ConfirmDialog(activity, R.style.ConfirmDialogStyle, action, listener);
        // Outside touches are ignored by default; setCancelOnTouchOutside can turn them back on
        // later.
        dialog.setCanceledOnTouchOutside(false);
        setDialogWidth();
    }

    public void setCancelOnTouchOutside(boolean enable) {
        if (null != dialog) {
            dialog.setCanceledOnTouchOutside(enable);
        }
    }

    public void show() {
        // Showing is skipped while the activity is finishing; a BadTokenException, raised when the
        // window token is no longer valid, is printed and the dialog stays hidden.
        if (null != dialog && !activity.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    public void setMessageGravity(int gravity) {
        if (null != dialog) {
            TextView messageTextView = dialog.findViewById(R.id.tv_message);
            messageTextView.setGravity(gravity);
        }
    }

    public void setLeftButtonText(int textResId) {
        if (null != dialog) {
            TextView leftBtn = dialog.findViewById(R.id.tv_left_btn);
            leftBtn.setText(textResId);
        }
    }

    public void setLeftButtonTextColor(int color) {
        if (null != dialog) {
            TextView leftBtn = dialog.findViewById(R.id.tv_left_btn);
            leftBtn.setTextColor(color);
        }
    }

    public void setTitleHtml(String html) {
        if (null != dialog) {
            TextView titleTextView = dialog.findViewById(R.id.tv_title);
            // An empty or null string hides the title; visibility is only ever set to GONE here,
            // so a later non-empty call sets text on a view that stays hidden.
            if (!TextUtils.isEmpty(html)) {
                titleTextView.setText(Html.fromHtml(html));
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setTitle(int resId) {
        if (null != dialog) {
            TextView titleView = dialog.findViewById(R.id.tv_title);
            titleView.setText(resId);
        }
    }

    public void setTitleGravity(int gravity) {
        if (null != dialog) {
            TextView titleView = dialog.findViewById(R.id.tv_title);
            titleView.setGravity(gravity);
        }
    }

    public boolean isShowing() {
        if (null != dialog) {
            return dialog.isShowing();
        }
        return false;
    }

    public void setCancelable(boolean isCancelable) {
        if (null != dialog) {
            dialog.setCancelable(isCancelable);
        }
    }

    public void setMessageHtml(String html) {
        if (null != dialog) {
            TextView messageTextView = dialog.findViewById(R.id.tv_message);
            if (!TextUtils.isEmpty(html)) {
                messageTextView.setText(Html.fromHtml(html));
            } else {
                messageTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setLeftButtonText(String text) {
        if (null != dialog) {
            TextView leftBtn = dialog.findViewById(R.id.tv_left_btn);
            leftBtn.setText(text);
        }
    }

    public void setRightButtonText(String text) {
        if (null != dialog) {
            TextView rightBtn = dialog.findViewById(R.id.tv_right_btn);
            rightBtn.setText(text);
        }
    }

    public void setTitleText(String text) {
        if (null != dialog) {
            TextView titleTextView = dialog.findViewById(R.id.tv_title);
            // Non-empty text also hides the icon view; an empty string hides the title but leaves
            // the icon as it was, which is how the presets passing an empty string drop the title.
            if (!TextUtils.isEmpty(text)) {
                titleTextView.setText(text);
                dialog.findViewById(R.id.iv_icon).setVisibility(View.GONE);
            } else {
                titleTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setRightButtonTextColor(int color) {
        if (null != dialog) {
            TextView rightBtn = dialog.findViewById(R.id.tv_right_btn);
            rightBtn.setTextColor(color);
        }
    }

    public void dismiss() {
        if (null != dialog) {
            // Uses cancel() rather than dismiss(); the ConfirmDialogListener is not told, since
            // only the back key reaches its onCancel.
            dialog.cancel();
        }
    }

    public void setRightButtonTextResId(int resId) {
        if (null != dialog) {
            TextView rightBtn = dialog.findViewById(R.id.tv_right_btn);
            rightBtn.setText(resId);
        }
    }

    public void showDownloadPrompt() {
        // Blocks cancelling by back or outside touch, hides the title through the empty string,
        // and labels the single button with the close string.
        setCancelable(false);
        setCancelOnTouchOutside(false);
        setTitleText("");
        setMessageResId(R.string.download_prompt);
        setSingleButtonTextResId(R.string.action_close);
    }

    public void showOkPrompt() {
        // Needs a layout with tv_title, tv_message and tv_single_btn; the message is centered both
        // ways, unlike the retry prompt, which centers it only horizontally.
        setTitle(R.string.download_success);
        setMessageResId(R.string.download_new_version_appear);
        setSingleButtonText("确定");
        setMessageGravity(Gravity.CENTER);
    }

    public void setDownloadProgress(String progress) {
        // The text is built even when no dialog exists; for progress "45" it ends in "45%", and
        // the raw "45" is also stored as the view's tag.
        String message = "正在获取升级包..." + progress + "%";
        if (null != dialog) {
            TextView messageTextView = dialog.findViewById(R.id.tv_message);
            messageTextView.setTag(progress);
            messageTextView.setText(message);
        }
    }

    public void setSingleButtonText(String text) {
        if (null != dialog) {
            TextView singleBtn = dialog.findViewById(R.id.tv_single_btn);
            singleBtn.setText(text);
        }
    }

    public void setMessageText(String text) {
        if (null != dialog) {
            TextView messageTextView = dialog.findViewById(R.id.tv_message);
            // Same empty-hides rule as setTitleHtml: empty text makes the message GONE, and
            // nothing here shows it again.
            if (!TextUtils.isEmpty(text)) {
                messageTextView.setText(text);
            } else {
                messageTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setMessageResId(int resId) {
        if (null != dialog) {
            TextView messageTextView = dialog.findViewById(R.id.tv_message);
            messageTextView.setText(resId);
        }
    }

    public void showContinueDownload() {
        // Leaves the title hidden and fills both side buttons, so the action's layout must provide
        // tv_left_btn and tv_right_btn.
        setTitleText("");
        setMessageResId(R.string.download_continue_download_prompt);
        setLeftButtonText("继续下载");
        setRightButtonTextResId(R.string.action_close);
    }

    public void setSingleButtonTextResId(int resId) {
        if (null != dialog) {
            TextView single = dialog.findViewById(R.id.tv_single_btn);
            single.setText(resId);
        }
    }

    public void showRetryPrompt() {
        // Keeps whatever title the layout has and only replaces the message and the single-button
        // text.
        setMessageResId(R.string.download_network_error_retry);
        setSingleButtonTextResId(R.string.action_retry);
        setMessageGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void showMessageDialog(String message) {
        // The left label comes from the int overload of setLeftButtonText and the right label from
        // setRightButtonTextResId; an empty message hides the message view.
        setTitleText("");
        setMessageText(message);
        setLeftButtonText(R.string.feedback_back);
        setRightButtonTextResId(R.string.feedback_edit);
    }

    public void setSingleButtonTextColor(int color) {
        if (null != dialog) {
            TextView singleBtn = dialog.findViewById(R.id.tv_single_btn);
            singleBtn.setTextColor(color);
        }
    }
}
