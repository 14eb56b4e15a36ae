/*
 * A geo info with coordinates only: city, address fields and name are all passed to the parent as
 * null.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

/**
 * Точка без адреса: только координаты.
 */
public class EmptyGeoInfo extends ApiWrapper.GeoInfo {

	public EmptyGeoInfo(Context context, GeoUtils.CommonGeoPoint geoPoint) {
		super(context, null, null, null, null, geoPoint);
	}
}
