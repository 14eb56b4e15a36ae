/*
 * Map overlay that draws marker items and tells a listener about every touch on the map, while
 * leaving all gesture handling to the base overlay.
 */
package ru.zenrenix.tmtaxicaller.map.osm;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Маркеры на карте; о каждом касании карты сообщает слушателю.
 */
public class OsmOverlay extends ItemizedIconOverlay<OverlayItem> {

	/**
	 * Callback fired for each touch event the overlay sees, whether or not it hits a marker.
	 */
	public interface OsmMapListener {
		void onOverlayTouchEvent();
	}

	private final OsmMapListener mListener;

	public OsmOverlay(List<OverlayItem> items, Drawable marker, ResourceProxy resourceProxy, OsmMapListener listener) {
		// нажатия на маркеры ничего не делают
		super(items, marker, new OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				// Returning false leaves the tap unconsumed, so the map and other overlays can
				// still react to it.
				return false;
			}

			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}
		}, resourceProxy);
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// The listener is optional and is notified before the base handling runs, so it is told
		// even about touches the base overlay consumes.
		if (mListener != null)
			mListener.onOverlayTouchEvent();
		// The base overlay's answer is returned unchanged, so this override never changes whether
		// a touch is consumed.
		return super.onTouchEvent(event, mapView);
	}
}
