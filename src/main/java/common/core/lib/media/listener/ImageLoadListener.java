/*
 * Result of ImageLoader.loadImage: the decoded bitmap on success, or a text reason on failure.
 */
package common.core.lib.media.listener;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadListener {

    void onLoadComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadFailed(String imageUri, View view, String failReason);
}
