package ru.zenrenix.tmtaxicaller.domain;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;

/**
 * Подсказка адреса: то, что можно выбрать при поиске и сохранить в истории.
 */
public interface SuggestItem {

	// порядковый номер вида сохраняется в JSON, порядок менять нельзя
	enum SuggestItemType {
		GEO_INFO_TYPE, ADDRESS_ITEM_TYPE
	}

	String getCity();

	GeoUtils.CommonGeoPoint getGeoPoint();

	void setGeoPoint(GeoUtils.CommonGeoPoint geoPoint);

	/**
	 * SuggestItemBuilder reads the result back and returns null unless suggest_item_type holds a
	 * SuggestItemType ordinal.
	 */
	JSONObject toJSON();

	DbAndTMAddresses.AddressType getType();
}
