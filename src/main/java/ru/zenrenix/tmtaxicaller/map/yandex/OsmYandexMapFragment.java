/*
 * Map fragment that pulls raster tiles from an online template, filled with a layer name and tile
 * coordinates. It picks a tile size matching screen density. Subclasses can change the layer by
 * overriding getLayerName.
 */
package ru.zenrenix.tmtaxicaller.map.yandex;

import android.util.DisplayMetrics;

import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

/**
 * Карта osmdroid с тайлами Яндекса.
 */
public class OsmYandexMapFragment extends OsmMapFragment {

	/**
	 * The placeholders take, in order, the layer name, x, y and zoom.
	 */
	private static final String TILES_URL = "https://core-renderer-tiles.maps.yandex.net/tiles?l=%s&x=%d&y=%d&z=%d&lang=ru_RU";

	public OsmYandexMapFragment(boolean isOrderInfo) {
		super(isOrderInfo);
	}

	public OsmYandexMapFragment() {
		this(false);
	}

	// слой карты Яндекса
	protected String getLayerName() {
		// This value is both the layer parameter in the URL and part of the tile source's name.
		return "map";
	}

	@Override
	protected void setTileSource() {
		// размер тайла тот же, что у самой карты
		int tileSize = mMetrics.densityDpi > DisplayMetrics.DENSITY_DEFAULT ? 768 * mMetrics.densityDpi / DisplayMetrics.DENSITY_XXHIGH : 256;
		mMapView.setTileSource(new OnlineTileSourceBase("Yandex-" + getLayerName(), ResourceProxy.string.unknown, MIN_ZOOM_LEVEL, MAX_ZOOM_LEVEL, tileSize, ".png",
				new String[]{TILES_URL}) {
			@Override
			public String getTileURLString(MapTile tile) {
				// Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale is.
				// getBaseUrl yields the single template passed above.
				return String.format(Locale.ENGLISH, getBaseUrl(), getLayerName(), tile.getX(), tile.getY(), tile.getZoomLevel());
			}
		});
	}
}
