/*
 * Full-screen loading overlay with a spinning image, layered over an activity's content. The view
 * is inflated and added on the first show only, then toggled between VISIBLE and INVISIBLE;
 * calling hide before any show just resets the flags. The animating flag keeps repeated show calls
 * from restarting the spin, and touchBlocked decides whether the overlay swallows touches.
 */
package com.callator.youyizhuan.ui.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callator.youyizhuan.R;
import com.callator.youyizhuan.base.BaseActivity;

public class LoadingOverlay {

    private BaseActivity activity;
    private ImageView spinner;
    private RelativeLayout container;
    private RotateAnimation rotateAnimation;
    private boolean animating;
    private boolean inflated;
    private boolean touchBlocked;
    private boolean dismissible;

    public LoadingOverlay(BaseActivity activity) {
        this.activity = activity;
    }

    private void inflateOverlay() {
        View view = View.inflate(activity, R.layout.view_loading, null);
        spinner = view.findViewById(R.id.iv_overlay_spinner);
        container = view.findViewById(R.id.rl_overlay_container);
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so views beneath the overlay do not get it;
                // false lets it pass through.
                return touchBlocked;
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(view, params);
        inflated = true;
        // The anim resource must have a rotate root element, or this cast throws
        // ClassCastException.
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.rotation);
    }

    public void hide() {
        touchBlocked = false;
        dismissible = false;
        if (animating) {
            animating = false;
            if (null != spinner)
                spinner.clearAnimation();
        }
        if (null != container)
            container.setVisibility(View.INVISIBLE);
    }

    public void show(boolean touchBlocked, boolean dismissible) {
        if (!inflated)
            inflateOverlay();
        this.touchBlocked = touchBlocked;
        // Only stored for isDismissible; nothing in this class acts on it.
        this.dismissible = dismissible;
        container.setVisibility(View.VISIBLE);
        if (!animating) {
            animating = true;
            spinner.startAnimation(rotateAnimation);
        }
    }

    public boolean isDismissible() {
        return dismissible;
    }
}
