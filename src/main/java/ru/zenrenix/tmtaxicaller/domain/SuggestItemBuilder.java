/*
 * Rebuilds a saved address suggestion from JSON, choosing the class by the stored
 * suggest_item_type ordinal.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

/**
 * Восстанавливает подсказку адреса из JSON по её виду (suggest_item_type).
 */
public class SuggestItemBuilder {

	public static SuggestItem getSuggestItemFromJSON(Context context, JSONObject json) {
		// A missing key gives -1, which matches no type, so the method returns null.
		int type = json.optInt("suggest_item_type", -1);
		if (type == SuggestItem.SuggestItemType.GEO_INFO_TYPE.ordinal())
			return ApiWrapper.GeoInfo.getGeoInfoFromJSON(context, json);
		if (type == SuggestItem.SuggestItemType.ADDRESS_ITEM_TYPE.ordinal())
			return DbAndTMAddresses.AddressItem.getAddressItemFromJSON(json);
		// An unknown type number also gives null, so callers must be ready for a null suggestion.
		return null;
	}
}
