/*
 * Makes rounded-corner copies: it draws a rounded-rectangle mask, fills the unwanted corners back
 * in, then draws the source through the mask with SRC_IN.
 */
package core.common.lib.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class BitmapUtils {

    /**
     * Bit flags combined with |, e.g. CORNER_TOP_LEFT | CORNER_BOTTOM_RIGHT = 9 rounds only those
     * two corners.
     */
    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 2;
    public static final int CORNER_BOTTOM_LEFT = 4;
    public static final int CORNER_BOTTOM_RIGHT = 8;

    /**
     * A copy of bitmap with the corners named in the corners bits rounded by radius px
     * (3 = both top corners).
     */
    public static Bitmap roundCorner(Bitmap bitmap, int radius, int corners) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The paint's default opaque black matters only for its alpha, since it marks where the
        // source will be kept.
        canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
        // Square again the corners that stay sharp
        if ((corners & CORNER_TOP_LEFT) == 0) {
            // A radius-sized square covers the curve, e.g. radius 20 fills 0 to 20 on both axes.
            canvas.drawRect(0, 0, radius, radius, paint);
        }
        if ((corners & CORNER_TOP_RIGHT) == 0) {
            canvas.drawRect(w - radius, 0, w, radius, paint);
        }
        if ((corners & CORNER_BOTTOM_LEFT) == 0) {
            canvas.drawRect(0, h - radius, radius, h, paint);
        }
        if ((corners & CORNER_BOTTOM_RIGHT) == 0) {
            canvas.drawRect(w - radius, h - radius, w, h, paint);
        }
        // The mask must be complete before this point, because SRC_IN keeps source pixels only
        // where the mask drew and leaves the rest transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
