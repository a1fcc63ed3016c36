/*
 * Toast subclass that inflates a caller-chosen layout as its view and fills it with an
 * HTML-formatted message and an optional icon. configure must run before show, because the
 * constructor sets only the gravity.
 */
package com.callator.youyizhuan.ui.toast;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callator.youyizhuan.R;

class IconToast extends Toast {

    private Context context;

    IconToast(Context context) {
        super(context);
        this.context = context;
        // Stretches the toast horizontally across the screen with no offset.
        setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
    }

    /**
     * @param layoutResId 布局的id
     * @param iconResId   图片的id
     */
    void configure(String message, int layoutResId, int iconResId) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null, false);
        setView(view);
        if (null == view) {
            return;
        }
        // Layouts other than the two handled here are set as the view but left unfilled.
        switch (layoutResId) {
            case R.layout.toast_simple:
                TextView titleTextView = view.findViewById(R.id.toast_title);
                titleTextView.setText(Html.fromHtml(message));
                break;
            case R.layout.toast_with_icon:
                titleTextView = view.findViewById(R.id.toast_title);
                titleTextView.setText(Html.fromHtml(message));
                ImageView iconImageView = view.findViewById(R.id.toast_icon);
                // Resource id 0 means no icon; INVISIBLE keeps the icon's space, so the text does
                // not shift.
                if (0 != iconResId) {
                    iconImageView.setVisibility(View.VISIBLE);
                    iconImageView.setBackgroundResource(iconResId);
                } else {
                    iconImageView.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

}
