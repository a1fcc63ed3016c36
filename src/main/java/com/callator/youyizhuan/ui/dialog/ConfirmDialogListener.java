package com.callator.youyizhuan.ui.dialog;

/**
 * Every callback is an empty no-op, so subclasses override only what they need.
 */
public class ConfirmDialogListener {
    public void onCancel() {

    }

    public void onAction() {
    }

    public void onLeftClick() {
    }

    public void onRightClick() {
    }
}
