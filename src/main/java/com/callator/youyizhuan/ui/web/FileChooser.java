/*
 * Lets a web page's file input receive an image that is picked from the gallery and then cropped.
 * openFileChooser or openFileChooserAboveL stores one callback, clears the other, and opens a
 * gallery chooser. The host must pass its activity results to onActivityResult. That method sends
 * a picked image URI to a crop screen and then delivers the crop's returned URI to whichever
 * callback is stored. A non-OK result, or a missing intent or URI after either step, goes through
 * notifyCancelled instead.
 */
package com.callator.youyizhuan.ui.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.callator.youyizhuan.base.BaseActivity;
import com.callator.youyizhuan.ui.crop.ImgCutActivity;
import com.callator.youyizhuan.ui.toast.ToastHelper;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import common.core.lib.media.ImageLoader;

public class FileChooser {

    /**
     * These request codes keep the two result kinds apart in onActivityResult, which ignores any
     * other code.
     */
    private static final int REQUEST_PICK_IMAGE = 113456;
    private static final int REQUEST_CROP = 213456;

    private BaseActivity activity;
    private ValueCallback<Uri> uploadCallback;
    /**
     * Only one of the two callbacks is set at a time, because each open method nulls the other; a
     * result therefore reaches one receiver.
     */
    private ValueCallback<Uri[]> uploadCallbackAboveL;

    /**
     * This path is fixed when the chooser is built, so every crop started by one FileChooser is
     * given the same output file.
     */
    private String tempImagePath;

    FileChooser(BaseActivity activity) {
        this.activity = activity;
        this.tempImagePath = ImageLoader.getTempDir() + "/temp_" + generateImageName();
    }

    /**
     * 生成图片名称
     */
    private String generateImageName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted TMPIMG is a literal prefix and the rest is the current date and time to the
        // second; .jpg is added after it.
        SimpleDateFormat format = new SimpleDateFormat("'TMPIMG'_yyyyMMdd_HHmmss");
        return format.format(date) + ".jpg";
    }

    /**
     * 打开相册选择图片
     */
    private void openImagePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");

            // The gallery result comes back under REQUEST_PICK_IMAGE. onActivityResult sends that
            // code to handlePickResult.
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException anfe) {
            ToastHelper.getInstance().show("很抱歉，无法打开相册", Toast.LENGTH_SHORT);
        }
    }

    /**
     * 打开文件选择器（回调返回单个URI对象）
     */
    void openFileChooser(ValueCallback<Uri> uploadCallback) {
        this.uploadCallback = uploadCallback;
        // Clearing the array-style callback makes notifyCancelled and handleCropResult answer this
        // single-URI one.
        this.uploadCallbackAboveL = null;

        openImagePicker();
    }

    /**
     * 打开文件选择器（回调返回URI数组）
     */
    void openFileChooserAboveL(ValueCallback<Uri[]> uploadCallbackAboveL) {

        this.uploadCallbackAboveL = uploadCallbackAboveL;
        this.uploadCallback = null;

        openImagePicker();
    }

    /**
     * 选择图片完成回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                handlePickResult(data);
            } else {
                notifyCancelled();
            }
        } else if (requestCode == REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                handleCropResult(data);
            } else {
                notifyCancelled();
            }
        }
    }

    /**
     * 选择图片完毕
     */
    private void handlePickResult(Intent data) {
        // A missing intent or URI is handled like a cancel, so the page's callback still gets an
        // answer.
        if (data == null) {
            notifyCancelled();
            return;
        }
        Uri uri = data.getData();

        if (uri != null) {
            startCrop(uri, tempImagePath);
        } else {
            notifyCancelled();
        }
    }

    /**
     * 开始裁剪
     */
    private void startCrop(Uri uri, String tempImagePath) {
        Intent intent = new Intent();
        // The crop screen gets the source URI under resdata and a file URI for tempImagePath under
        // output, with 120 and 120 as outputX and outputY.
        Uri output = Uri.fromFile(new File(tempImagePath));

        intent.setClass(activity, ImgCutActivity.class);
        intent.putExtra("outputX", 120);
        intent.putExtra("outputY", 120);
        intent.putExtra("resdata", uri);
        intent.putExtra("output", output);

        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * 选择取消
     */
    private void notifyCancelled() {
        // The single-URI callback is given null, while the array-style one is given an empty
        // array.
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
        } else if (uploadCallbackAboveL != null) {
            uploadCallbackAboveL.onReceiveValue(new Uri[0]);
        }
    }

    /**
     * 裁剪完毕
     */
    private void handleCropResult(Intent data) {
        if (data == null) {
            notifyCancelled();
            return;
        }

        // The delivered URI is whatever the crop screen put in its result intent; the array
        // callback gets it wrapped in a one-element array.
        Uri uri = data.getData();

        if (uri == null) {
            notifyCancelled();
        } else if (uploadCallback != null) {
            uploadCallback.onReceiveValue(uri);
        } else if (uploadCallbackAboveL != null) {
            uploadCallbackAboveL.onReceiveValue(new Uri[]{uri});
        }
    }
}
