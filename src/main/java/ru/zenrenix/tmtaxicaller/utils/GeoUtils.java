/*
 * Static helpers for map points, distances and address text. CommonGeoPoint carries coordinates,
 * and the distance functions compare those points. The sorting helpers use either distance to a
 * point or the service's priority-city list to order address suggestions in place.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Точки на карте, расстояния между ними и сборка текста адреса.
 */
public class GeoUtils {

	// средний радиус Земли в километрах
	private static final double EARTH_RADIUS_IN_KM = 6371.0;

	/**
	 * Точка с широтой и долготой; 0,0 означает, что точка не задана.
	 */
	public static class CommonGeoPoint {
		/**
		 * The coordinates are final, so a point never changes after construction.
		 */
		private final double mLatitude;
		private final double mLongitude;

		public CommonGeoPoint(double latitude, double longitude) {
			mLatitude = latitude;
			mLongitude = longitude;
		}

		public double getLatitude() {
			return mLatitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		public boolean isDefined() {
			// Only the exact pair 0,0 counts as undefined, so a real point at zero latitude and
			// zero longitude also reads as not set.
			return mLatitude != 0 || mLongitude != 0;
		}

		public JSONObject toJSON() {
			JSONObject result = new JSONObject();
			try {
				result.put("latitude", mLatitude);
				result.put("longitude", mLongitude);
			} catch (JSONException e) {
				// JSONObject.put rejects NaN and infinite doubles. In that case the error is
				// printed and a partly filled object is still returned.
				e.printStackTrace();
			}
			return result;
		}
	}

	public interface SuggestItemListener<T> {
		void onResult(List<T> items);
	}

	public static boolean isEmpty(CommonGeoPoint point) {
		// Null-safe: a null point and an undefined point are both treated as empty.
		return point == null || !point.isDefined();
	}

	// расстояние по дуге большого круга
	public static double getDistanceInKm(double latitude1, double longitude1, double latitude2, double longitude2) {
		// This is the haversine formula, using atan2 rather than asin so that a tiny rounding
		// excess in a does not leave the domain. For example, from 0,0 to 0,1 the angle is about
		// 0.008727 rad, so the distance is about 111.2 km.
		double dLat = Math.toRadians(latitude2 - latitude1);
		double dLon = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_IN_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static double getDistanceInKm(CommonGeoPoint point1, CommonGeoPoint point2) {
		// Both points must be non-null. An undefined 0,0 point is measured as a real location.
		return getDistanceInKm(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude());
	}

	// "улица, дом, город" без пустых частей
	public static String makeFullAddress(String street, String house, String city) {
		StringBuilder result = new StringBuilder();
		// Each non-empty part is trimmed and joined with a comma. For example, " Lenina ", "5",
		// null gives "Lenina, 5", and all-empty parts give "".
		for (String part : new String[]{street, house, city}) {
			if (!StringUtils.isEmpty(part)) {
				if (result.length() > 0)
					result.append(", ");
				result.append(part.trim());
			}
		}
		return result.toString();
	}

	// ближние к точке первыми
	public static void sortByDistances(List<DbAndTMAddresses.AddressItem> addresses, final CommonGeoPoint point) {
		// Sorts the list in place. The distance of each item is recomputed on every comparison.
		Collections.sort(addresses, new Comparator<DbAndTMAddresses.AddressItem>() {
			@Override
			public int compare(DbAndTMAddresses.AddressItem first, DbAndTMAddresses.AddressItem second) {
				return Double.compare(getDistanceInKm(first.getGeoPoint(), point), getDistanceInKm(second.getGeoPoint(), point));
			}
		});
	}

	public static void sortAddressItemList(Context context, List<DbAndTMAddresses.AddressItem> addresses) {
		sortByPriorityCities(addresses);
	}

	public static void sortGeoInfoList(List<SuggestItem> items) {
		sortByPriorityCities(items);
	}

	// города из списка приоритетных первыми, в порядке списка; остальной порядок не меняется
	private static void sortByPriorityCities(List<? extends SuggestItem> items) {
		// The city list is read once per sort, not once per comparison.
		final List<String> cities = Customization.getPriorityCityList();
		// Collections.sort is stable, so items with equal priority, including all non-priority
		// cities, keep their earlier relative order.
		Collections.sort(items, new Comparator<SuggestItem>() {
			@Override
			public int compare(SuggestItem first, SuggestItem second) {
				return Integer.compare(getPriority(cities, first), getPriority(cities, second));
			}
		});
	}

	private static int getPriority(List<String> cities, SuggestItem item) {
		int index = cities.indexOf(item.getCity());
		// With cities [A, B], an item in A scores 0, in B scores 1, and in any other city scores
		// 2.
		return index < 0 ? cities.size() : index;
	}
}
