/*
 * Shows one "key：value" row of account info in the floating window; tapping the value copies it
 * and asks the owning ViewFloatWindow for a confirmation popup.
 */
package com.callator.youyizhuan.floatassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fc.tjlib.common.SystemUtil;
import com.callator.youyizhuan.R;

public class ViewInfoItem extends LinearLayout {
    /**
     * 上下文
     */
    private Context context;

    /**
     * 控件
     */
    private TextView titleView;

    private TextView contentView;

    private ViewFloatWindow floatWindow;

    private String key;

    private String value;

    public ViewInfoItem(Context context) {
        this(context, null);
    }

    public ViewInfoItem(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewInfoItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * Has to run before the value can be tapped, since the click handler reads the floatWindow,
     * key and value stored here.
     */
    public void setData(ViewFloatWindow windowInstance, String tKey, String tValue) {
        floatWindow = windowInstance;
        key = tKey;
        value = tValue;
        titleView.setText(String.format("%s：", tKey));
        contentView.setText(tValue);
    }

    private void initView() {
        inflate(context, R.layout.item_view_info, this);

        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);

        // Only the value text is clickable. Type 0 picks the shorter 2 s display time in
        // showPopup.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemUtil.copyText(context, value);
                floatWindow.showPopup(String.format("%s复制成功", key), 0);
            }
        });
    }
}
