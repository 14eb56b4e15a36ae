package ru.zenrenix.tmtaxicaller.map.osm;

public class CustomSourcedOsmMapFragment extends OsmMapFragment {

	public CustomSourcedOsmMapFragment(boolean isOrderInfo) {
		super(isOrderInfo);
	}

	public CustomSourcedOsmMapFragment() {
		this(false);
	}
}
