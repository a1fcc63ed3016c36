/*
 * Callbacks that report a load's outcome: the path it loaded, or why it failed.
 */
package lib.image.loader.display.listener;

import android.view.View;

public interface LoadingListener {

	void onLoadingComplete(String imageUri, View view, String loadedPath);

	void onLoadingFailed(String imageUri, View view, String failReason);
}
