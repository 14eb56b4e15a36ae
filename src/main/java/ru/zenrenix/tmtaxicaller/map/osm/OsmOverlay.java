package ru.zenrenix.tmtaxicaller.map.osm;

import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OsmOverlay extends ItemizedIconOverlay<OverlayItem> {

	public interface OsmMapListener {
		void onOverlayTouchEvent();
	}

	public OsmOverlay(List<OverlayItem> items, Drawable marker, ResourceProxy resourceProxy, OsmMapListener listener) {
		super(items, marker, null, resourceProxy);
	}
}
