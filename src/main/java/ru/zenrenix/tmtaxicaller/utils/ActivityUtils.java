/*
 * Builds and reads the Intents that pass an address between screens. The getSelect...Intent
 * methods pack the source, the coordinates and an optional suggest item (as JSON text) into
 * extras. fillFromIntent unpacks those same keys back into an Address, so both sides must use the
 * key constants declared at the end of the class. The pickup, destination and stop variants add a
 * title and a request code on top of the common extras, and a separate pair of methods carries
 * entrance, apartment and comment details. call opens the phone dialer for a number.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.domain.ToAddress;
import ru.zenrenix.tmtaxicaller.gui.forms.FromAddressDetailsActivity;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

public class ActivityUtils {

	/**
	 * Writes only the shared extras: source, latitude, longitude and suggest item. The title and
	 * request code are added by the callers below. A null suggest item leaves its extra out, which
	 * fillFromIntent reads as clearing the item.
	 */
	public static Intent getSelectAddressIntent(Class<?> activitySelectionClass,
												Activity context, Address address) {
		Intent result = new Intent(context, activitySelectionClass);
		result.putExtra(SOURCE_PARAM, address.getSource());
		result.putExtra(LATITUDE_PARAM, address.getLatitude());
		result.putExtra(LONGITUDE_PARAM, address.getLongitude());

		SuggestItem item = address.getSuggestItem();
		if (item != null)
			result.putExtra(SUGGEST_ITEM_PARAM, item.toJSON().toString());

		return result;
	}

	/**
	 * Unlike the Address overload, this takes the values one by one and also sets title, request
	 * code and stop index. The argument order puts the suggest item between latitude and
	 * longitude, so callers must pass the values in that order.
	 */
	public static Intent getSelectAddressIntent(Class<?> activitySelectionClass, Activity context, String source, double latitude,
			SuggestItem item, double longitude, String title, int stopIndex, int request) {
		Intent result = new Intent(context, activitySelectionClass);
		result.putExtra(SOURCE_PARAM, source);
		result.putExtra(LATITUDE_PARAM, latitude);
		result.putExtra(LONGITUDE_PARAM, longitude);
		if (item != null)
			result.putExtra(SUGGEST_ITEM_PARAM, item.toJSON().toString());
		result.putExtra(TITLE_PARAM, title);
		result.putExtra(REQUEST_PARAM, request);
		result.putExtra(STOP_INDEX_PARAM, stopIndex);

		return result;
	}

	public static Intent getSelectAddressFromNewOrderMapIntent(Class<?> activitySelectionClass, Activity context, String source, double latitude,
												double longitude, String title, SuggestItem item, int stopIndex, int request) {
		Intent result = getSelectAddressIntent(activitySelectionClass, context, source, latitude, item,
				longitude, title, stopIndex, request);
		// Adds a flag on top of the plain overload, so the receiving screen can check this extra
		// to see that selection started from the new-order map.
		result.putExtra(FROM_NEW_ORDER_MAP_PARAM, true);
		return result;

	}

	public static Intent getSelectFromAddressIntent(Class<?> activitySelectionClass,
													Activity context, FromAddress address) {
		Intent result = getSelectAddressIntent(activitySelectionClass, context, address);
		// The title comes from a string resource. The code FROM_ADDRESS_REQUEST separates this
		// intent from the destination and stop variants, which write codes 2 and 3.
		result.putExtra(TITLE_PARAM, context.getString(R.string.fromAddressTitle));
		result.putExtra(REQUEST_PARAM, FROM_ADDRESS_REQUEST);
		return result;
	}

	public static void fillFromIntent(Context context, Address address, Intent intent) {
		address.setSource(intent.getStringExtra(SOURCE_PARAM));
		// Missing coordinate extras default to 0, so an intent without them yields a point at 0,0
		// rather than an error.
		address.setGeoPoint(new GeoUtils.CommonGeoPoint(intent.getDoubleExtra(
				LATITUDE_PARAM, 0), intent.getDoubleExtra(LONGITUDE_PARAM, 0)));

		String itemJson = intent.getStringExtra(SUGGEST_ITEM_PARAM);
		// The item travels as JSON text. A missing extra explicitly clears any suggest item the
		// address already had.
		if (itemJson != null) {
			try {
				JSONObject json = new JSONObject(itemJson);
				address.setSuggestItem(SuggestItemBuilder.getSuggestItemFromJSON(
						context, json));
			} catch (JSONException e) {
				// A malformed JSON string is only logged. The address keeps its previous suggest
				// item, while its source and point have already been overwritten above.
				e.printStackTrace();
			}
		} else {
			address.setSuggestItem(null);
		}
	}

	/**
	 * Reads back the three detail fields that getFromAddressDetailsIntent writes. Source is
	 * written there but not read here, and absent extras become null.
	 */
	public static void fillFromAddressDetailsFromIntent(FromAddress address, Intent intent) {
		address.setEntrance(intent.getStringExtra(ENTRANCE_PARAM));
		address.setApartment(intent.getStringExtra(APARTMENT_PARAM));
		address.setComment(intent.getStringExtra(COMMENT_PARAM));
	}

	public static Intent getSelectToAddressIntent(Class<?> activitySelectionClass,
											  Activity context, ToAddress address) {
		Intent result = getSelectAddressIntent(activitySelectionClass, context, address);
		result.putExtra(TITLE_PARAM, context.getString(R.string.toAddressTitle));
		result.putExtra(REQUEST_PARAM, TO_ADDRESS_REQUEST);
		return result;
	}

	public static Intent getSelectStopAddressIntent(Class<?> activitySelectionClass,
													Activity context, StopAddress address,
													int index) {
		Intent result = getSelectAddressIntent(activitySelectionClass, context, address);
		// The title shows the stop number one-based, so index 0 is formatted as 1, while
		// STOP_INDEX_PARAM keeps the zero-based index.
		result.putExtra(TITLE_PARAM, context.getString(R.string.stopTitle, index + 1));
		result.putExtra(REQUEST_PARAM, STOP_ADDRESS_REQUEST);
		result.putExtra(STOP_INDEX_PARAM, index);
		return result;
	}

	public static Intent getFromAddressDetailsIntent(Activity context, FromAddress address) {
		Intent result = new Intent(context, FromAddressDetailsActivity.class);
		result.putExtra(SOURCE_PARAM, address.getSource());
		result.putExtra(ENTRANCE_PARAM, address.getEntrance());
		result.putExtra(APARTMENT_PARAM, address.getApartment());
		result.putExtra(COMMENT_PARAM, address.getComment());
		return result;
	}

	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
	 * The number is concatenated into a tel: URI without further encoding.
	 */
	public static void call(Activity context, CharSequence number) {
		String scheme = "tel:" + number;
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(scheme));

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			MessageProvider.showMessage(context, R.string.errorNoPhoneClientFound);
		}
	}

	/**
	 * Integer codes. FROM, TO and STOP_ADDRESS_REQUEST are the values the builders above write
	 * into REQUEST_PARAM.
	 */
	public static final int FROM_ADDRESS_REQUEST = 1;

	public static final int TO_ADDRESS_REQUEST = 2;

	public static final int STOP_ADDRESS_REQUEST = 3;

	public static final int AUTH_REQUEST = 4;

	public static final int NEW_ORDER_REQUEST = 5;

	public static final int ORDER_INFO_REQUEST = 6;

	public static final int AUTH_ERROR_CODE = 7;

	public static final int PROFILE_EDIT_REQUEST = 8;

	public static final int PHONE_CHANGED_CODE = 9;

	public static final int SELECT_CITY_REQUEST = 9;

	public static final int SELECT_SERVICE_REQUEST = 10;

	public static final int FROM_ADDRESS_DETAILS_REQUEST = 11;

	public static final int CONFIRM_AUTH_REQUEST = 12;


	/**
	 * A result code, kept apart from the request codes above even though it shares the value 1.
	 */
	public static final int CLOSE_ACTIVITY_RESULT = 1;

	/**
	 * Extra keys. The writer and reader of an intent must use the same constant, because a
	 * mismatched key reads back as null or as the default value.
	 */
	public static final String TITLE_PARAM = "title";

	public static final String REQUEST_PARAM = "request";

	public static final String STOP_INDEX_PARAM = "stop_index";

	public static final String SOURCE_PARAM = "source";

	public static final String LATITUDE_PARAM = "latitude";

	public static final String LONGITUDE_PARAM = "longitude";

	public static final String DO_AUTH_REQUEST = "do_auth_request";

	public static final String DO_LOGIN = "do_login";

	public static final String EXIT_ACTION = "exit_action";

	public static final String KILL_ACTION = "kill_action";

	public static final String ENTRANCE_PARAM = "entrance";

	public static final String APARTMENT_PARAM = "apartment";

	public static final String COMMENT_PARAM = "comment";

	public static final String SUGGEST_ITEM_PARAM = "suggest_item_param";

	public static final String ADDRESS_TYPE_PARAM = "address_type";

	public static final String FROM_NEW_ORDER_MAP_PARAM = "from_new_order_map";

	public static final String CITY_PARAM = "city";

}
