package ru.zenrenix.tmtaxicaller.map.yandex;

/**
 * Карта osmdroid с тайлами Народной карты Яндекса.
 */
public class OsmYandexPeopleMapFragment extends OsmYandexMapFragment {

	public OsmYandexPeopleMapFragment(boolean isOrderInfo) {
		super(isOrderInfo);
	}

	public OsmYandexPeopleMapFragment() {
		this(false);
	}

	/**
	 * Same Yandex tile URL, with the pmap layer instead of map.
	 */
	@Override
	protected String getLayerName() {
		return "pmap";
	}
}
