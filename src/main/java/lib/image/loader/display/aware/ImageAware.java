/*
 * Wraps the view a load draws into, held only weakly so a pending load never keeps a discarded
 * view alive, and derives an id that groups loads by target.
 */
package lib.image.loader.display.aware;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * The target of a load: a view held weakly, or no view at all for prefetching to the disk cache.
 */
public class ImageAware {

	private final Reference<View> viewRef;

	public ImageAware(View view) {
		this.viewRef = new WeakReference<View>(view);
	}

	/**
	 * Without a view: never collected.
	 */
	public ImageAware() {
		this.viewRef = null;
	}

	public View getWrappedView() {
		return viewRef == null ? null : viewRef.get();
	}

	public boolean isCollected() {
		return viewRef != null && viewRef.get() == null;
	}

	/**
	 * Loads for the same view share an id, so a newer load replaces the older one.
	 */
	public int getId() {
		View view = getWrappedView();
		// Without a live view the id falls back to this wrapper's own identity hash, so view-less
		// targets get ids of their own.
		return view == null ? super.hashCode() : view.hashCode();
	}
}
