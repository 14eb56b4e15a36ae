package ru.zenrenix.tmtaxicaller.map.yandex;

import java.util.Locale;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

/**
 * Карта osmdroid с тайлами Яндекса.
 */
public class OsmYandexMapFragment extends OsmMapFragment {

	private static final String TILES_URL = "https://core-renderer-tiles.maps.yandex.net/tiles?l=%s&x=%d&y=%d&z=%d&lang=ru_RU";

	public OsmYandexMapFragment(boolean isOrderInfo) {
		super(isOrderInfo);
	}

	public OsmYandexMapFragment() {
		this(false);
	}

	// слой карты Яндекса
	protected String getLayerName() {
		return "map";
	}

	@Override
	protected void setTileSource() {
		// размер тайла тот же, что у самой карты
		int tileSize = mMetrics.densityDpi > 160 ? 768 * mMetrics.densityDpi / 480 : 256;
		mMapView.setTileSource(new OnlineTileSourceBase("Yandex-" + getLayerName(), ResourceProxy.string.unknown, 1, 18, tileSize, ".png",
				new String[]{TILES_URL}) {
			@Override
			public String getTileURLString(MapTile tile) {
				return String.format(Locale.ENGLISH, getBaseUrl(), getLayerName(), tile.getX(), tile.getY(), tile.getZoomLevel());
			}
		});
	}
}
