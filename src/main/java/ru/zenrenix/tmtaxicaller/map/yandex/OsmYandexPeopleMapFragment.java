package ru.zenrenix.tmtaxicaller.map.yandex;

import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;

public class OsmYandexPeopleMapFragment extends OsmMapFragment {

	public OsmYandexPeopleMapFragment(boolean isOrderInfo) {
		super(isOrderInfo);
	}

	public OsmYandexPeopleMapFragment() {
		this(false);
	}
}
