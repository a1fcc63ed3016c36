/*
 * Builds a dialog whose layout and button wiring both come from one integer action code, and
 * forwards button clicks and the back key to a ConfirmDialogListener. Actions 1, 5 and 11 wire one
 * button to onAction, action 2 wires left and right buttons to onLeftClick and onRightClick, and
 * any other code gets no click handlers.
 */
package com.callator.youyizhuan.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.callator.youyizhuan.R;

public class ConfirmDialog extends Dialog {

    /**
     * May be null; every callback checks it before calling, so a null listener makes the buttons
     * and the back key do nothing.
     */
    private ConfirmDialogListener listener;

    ConfirmDialog(Context context, int theme, int action, ConfirmDialogListener listener) {
        super(context, theme);
        this.listener = listener;
        // Must come before setupButtons: findViewById returns null until the content view is set,
        // and binding would then throw.
        setContentView(getLayoutResId(action));
        setupButtons(action);
    }

    // Actions 0 and 7 have no buttons bound
    private void setupButtons(int action) {
        switch (action) {
            case 1:
            case 5:
            case 11:
                bindButtons(1);
                break;
            case 2:
                bindButtons(2);
                break;
        }
    }

    /**
     * Count 1 needs tv_single_btn in the layout, and count 2 needs tv_left_btn and tv_right_btn; a
     * missing id gives null, and setting the listener throws.
     */
    private void bindButtons(int count) {
        switch (count) {
            case 1:
                findViewById(R.id.tv_single_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAction();
                        }
                    }
                });
                break;
            case 2:
                TextView leftBtn = findViewById(R.id.tv_left_btn);
                TextView rightBtn = findViewById(R.id.tv_right_btn);
                leftBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onLeftClick();
                        }
                    }
                });
                rightBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRightClick();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The key is consumed without calling super, so the default back handling never runs and
        // the listener's onCancel is the only reaction; with no listener the key does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != listener) listener.onCancel();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private int getLayoutResId(int action) {
        // Codes not listed fall back to dialog_confirm; for example, action 7 selects
        // dialog_download while action 3 keeps this default.
        int resId = R.layout.dialog_confirm;
        switch (action) {
            case 1:
                resId = R.layout.dialog_retry;
                break;
            case 2:
                resId = R.layout.dialog_ok;
                break;
            case 5:
                resId = R.layout.dialog_continue_download;
                break;
            case 7:
                resId = R.layout.dialog_download;
                break;
            case 11:
                resId = R.layout.dialog_message;
                break;
        }
        return resId;
    }
}
