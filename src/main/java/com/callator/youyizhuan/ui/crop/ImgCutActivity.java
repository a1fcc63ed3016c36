/*
 * initData reads the source Uri, the output Uri and the output size from the intent and decodes
 * the picture. initView quits with a cancel if any of these is missing; otherwise it shows the
 * picture and wires the cancel and OK buttons. OK runs crop, which writes the JPEG and returns
 * RESULT_OK with the output Uri. Every other way out goes through exit.
 */
package com.callator.youyizhuan.ui.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.BaseActivity;

import java.io.InputStream;
import java.io.OutputStream;

import lib.image.loader.util.IoUtils;

/**
 * Shows the picked picture and crops its centre to outputX x outputY. The JPEG goes to the output
 * Uri, which comes back as the result's data.
 */
public class ImgCutActivity extends BaseActivity {

    private Bitmap bitmap;
    private Uri output;
    private int outputX;
    private int outputY;

    @Override
    public boolean hasLayout() {
        return true;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_img_cut);
        Intent intent = getIntent();
        // Missing extras read as 0 and null, and initView treats either as nothing to crop.
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        output = intent.getParcelableExtra("output");
        Uri source = intent.getParcelableExtra("resdata");
        InputStream in = null;
        // Any failure in opening or decoding leaves bitmap null, which initView turns into a
        // cancel.
        try {
            in = getContentResolver().openInputStream(source);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    @Override
    public void initView() {
        if (bitmap == null || output == null || outputX <= 0 || outputY <= 0) {
            exit();
            return;
        }
        ((ImageView) findViewById(R.id.iv_crop)).setImageBitmap(bitmap);
        findViewById(R.id.tv_crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        findViewById(R.id.tv_crop_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    private void crop() {
        // The largest centred region with the output's aspect ratio, scaled to the output size.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Example: a 1000x800 picture with a 100x100 output gives cw = min(1000, 800) = 800 and ch
        // = min(800, 1000) = 800, a centred 800x800 square starting at x 100, y 0.
        int cw = Math.min(w, h * outputX / outputY);
        int ch = Math.min(h, w * outputY / outputX);
        // Integer division can give 0 for extreme ratios, so each side is kept at least 1 pixel.
        Bitmap part = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, Math.max(cw, 1), Math.max(ch, 1));
        Bitmap result = Bitmap.createScaledBitmap(part, outputX, outputY, true);
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(output);
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write ends as a cancel, and the finally block still closes the stream.
            exit();
            return;
        } finally {
            IoUtils.closeSilently(out);
        }
        // The caller reads the picture from the Uri it passed in, which is also returned as the
        // data.
        setResult(RESULT_OK, new Intent().setData(output));
        finish();
    }

    /**
     * Closes without a picture: the chooser hears a cancel.
     */
    @Override
    public void exit() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        exit();
    }
}
