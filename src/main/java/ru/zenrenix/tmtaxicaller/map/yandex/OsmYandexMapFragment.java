package ru.zenrenix.tmtaxicaller.map.yandex;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class OsmYandexMapFragment extends OsmMapFragment {

	public OsmYandexMapFragment(boolean isOrderInfo) {
		super(isOrderInfo);
	}

	public OsmYandexMapFragment() {
		this(false);
	}
}
