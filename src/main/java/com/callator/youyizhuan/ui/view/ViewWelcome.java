/*
 * Compound view that inflates its welcome layout into itself and records whether the animation
 * view was tapped. playWelcomeAnimation resets that flag, shows the view and hands the animation
 * view to WelcomeUtil.showWelcome; callers poll isClicked afterwards.
 */
package com.callator.youyizhuan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.callator.youyizhuan.R;
import com.callator.youyizhuan.launch.WelcomeUtil;

public class ViewWelcome extends RelativeLayout {


    private LottieAnimationView animationView;

    public ViewWelcome(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_welcome, this);
        initView();
    }

    public ViewWelcome(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.view_welcome, this);
        initView();
    }

    /**
     * Set by a tap and cleared only when playWelcomeAnimation starts, so it reports taps since the
     * last play.
     */
    private boolean clicked;

    private void initView() {
        animationView = findViewById(R.id.animation_view);
        animationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
            }
        });
    }

    public boolean isClicked() {
        return clicked;
    }

    public void playWelcomeAnimation() {
        clicked = false;
        setVisibility(VISIBLE);
        WelcomeUtil.showWelcome(animationView);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        setVisibility(GONE);
    }
}
