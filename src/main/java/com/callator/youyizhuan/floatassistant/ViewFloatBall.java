/*
 * Inflates the float_ball layout into itself and turns its icon by a given angle in a 200 ms
 * linear animation. The animation listener sets animating, which makes rotate ignore calls while a
 * turn is running. stopAnimation clears the icon's animation and resets that flag.
 */
package com.callator.youyizhuan.floatassistant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callator.youyizhuan.R;

/**
 * 悬浮圆点 view
 */

public class ViewFloatBall extends RelativeLayout {

	private ImageView floatIcon;

	private Context context;

	/**
	 * Set when an animation starts and cleared when it ends or when stopAnimation runs.
	 */
	private boolean animating;

	public ViewFloatBall(Context context) {
		this(context,null);
	}

	public ViewFloatBall(Context context,AttributeSet attrs){
		this(context,attrs,0);
	}

	public ViewFloatBall(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Stored for initView, which the constructor calls after super.
		this.context = context;
		initView();
	}

	private void initView(){
		View.inflate(context, R.layout.float_ball,this);
		floatIcon = findViewById(R.id.float_icon_iv);
	}

	public void rotate(int degrees) {
		// A call made while a turn is running is dropped, not queued.
		if (animating) return;
		// The icon turns from 0 to the given degrees about its centre, and fillAfter keeps the end
		// angle. Each call starts from 0, so rotate(-90) then rotate(90) ends at 90, not 0.
		Animation rotateAnimation = new RotateAnimation(0,degrees,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setDuration(200);
		rotateAnimation.setRepeatCount(0);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		floatIcon.startAnimation(rotateAnimation);
	}

	public void stopAnimation(){
		// Removing the animation also drops the end angle that fillAfter held, so the icon is
		// drawn unrotated again.
		floatIcon.clearAnimation();
		animating = false;
	}
}
