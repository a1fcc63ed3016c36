/*
 * Draws a faint full ring as a track and a yellow arc over it whose sweep is progress/max of 360
 * degrees, redrawn whenever either value is set.
 */
package com.callator.youyizhuan.video.yl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress nears max.
 */
public class CircleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int max = 100;
    private int progress;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a twelfth of the width, and the oval is inset by half a stroke so the
        // stroke stays inside the view: 120 px wide gives a 10 px stroke and an oval from 5 to
        // 115.
        float stroke = getWidth() / 12f;
        paint.setStrokeWidth(stroke);
        rect.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);

        paint.setColor(0x33FFFFFF);
        canvas.drawArc(rect, 0, 360, false, paint);

        // Example: progress 25 of max 100 sweeps 90 degrees, from 12 to 3 o'clock. Progress above
        // max is capped at a full circle, and a max of 0 or less draws only the track, which
        // avoids a division by zero.
        if (max > 0) {
            paint.setColor(Color.parseColor("#FFD200"));
            canvas.drawArc(rect, -90, 360f * Math.min(progress, max) / max, false, paint);
        }
    }
}
