package ru.zenrenix.tmtaxicaller.map.osm;

/**
 * Карта osmdroid с тайлами по адресу из настроек службы (Customization.getCustomMapSource);
 * источник ставит OsmMapFragment.setTileSource для карты вида Custom.
 */
public class CustomSourcedOsmMapFragment extends OsmMapFragment {

	public CustomSourcedOsmMapFragment(boolean isOrderInfo) {
		super(isOrderInfo);
	}

	/**
	 * Without arguments the fragment is not for order info.
	 */
	public CustomSourcedOsmMapFragment() {
		this(false);
	}
}
