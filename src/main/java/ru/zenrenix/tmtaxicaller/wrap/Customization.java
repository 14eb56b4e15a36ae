/*
 * Holds the service's customization JSON, loaded through ApiWrapper, and exposes each setting as a
 * typed static getter. load() creates the singleton and then reuses the held data unless none
 * exists yet, TimeUtils asks for a refresh, or ServiceListProvider's last program key differs from
 * the remembered one. In any of those cases it fetches the JSON and replaces the data. Getters
 * read through opt* calls with fixed defaults, so a missing key yields null, 0.0, 0, false or an
 * empty list. Enumerated settings are stored as ordinal indexes. Getters need a completed load,
 * since they read mData directly.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.utils.TimeUtils;

public class Customization {

    public static class GeoCoding {
        public enum Source {
            Yandex, Local, ZenreNix, LocalThanYandex, ZenreNixThanYandex, LocalAndYandex, ZenreNixAndYandex
        }

        public static Source getSource() {
            // The setting is an ordinal into Source: 3 gives LocalThanYandex, and a missing key
            // gives 0, Yandex.
            return Source.values()[getGeoCodingSourceIndex()];
        }

        public static boolean useLocal() {
            Source source = getSource();
            // ZenreNix-based sources never count as local. A plain ZenreNix source makes both
            // useLocal and useYandex false.
            return source == Source.Local || source == Source.LocalThanYandex || source == Source.LocalAndYandex;
        }

        public static boolean useYandex() {
            Source source = getSource();
            return source == Source.Yandex || source == Source.LocalThanYandex || source == Source.ZenreNixThanYandex
                    || source == Source.LocalAndYandex || source == Source.ZenreNixAndYandex;
        }
    }

    public interface LoadListener {
        /**
         * loadedFromCache is true when the held data was reused without a request.
         */
        void onSuccess(boolean loadedFromCache);
        void onError();
    }

    public enum MapType {
        No, Yandex, Peoples, OSM, Custom
    }

    public enum ServiceStatus {
        /**
         * The order of these constants matters, because the server sends the status as an index
         * into them.
         */
        OK, TemporarilyUnavailable, Closed, Nonpayment, AbandonedApplication
    }

    /**
     * Each constant is the JSON key that the matching getter reads from mData.
     */
    private static final String PHONE_MASK = "phone_mask";
    private static final String PHONE_HINT = "phone_hint";
    private static final String MAP_LATITUDE = "map_latitude";
    private static final String MAP_LONGITUDE = "map_longitude";
    private static final String MAP_ZOOM = "map_zoom";
    private static final String GEOCODING_SOURCE = "geocoding_source";
    private static final String CUSTOM_MAP_SOURCE = "custom_map_source";
    private static final String YANDEX_LATITUDE_OFFSET = "yandex_search_lat_offset";
    private static final String YANDEX_LONGITUDE_OFFSET = "yandex_search_lon_offset";
    private static final String USE_CITY_FOR_GEOCODING = "use_city_for_geocoding";
    private static final String CURRENCY_FORMAT = "currency_format";
    private static final String ESTIMATE_IS_FINAL = "estimate_is_final";
    private static final String MIN_CHARS_FOR_SEARCH = "min_chars_for_search";
    private static final String MAX_SEARCHED_ITEMS_COUNT = "max_searched_items_count";
    private static final String MIN_SEARCHING_METERS = "min_searching_meters";
    private static final String MAX_SEARCHING_METERS = "max_searching_meters";
    private static final String ALLOW_EMPTY_REQUIRED_ADDRESSES = "allow_empty_required_addresses";
    private static final String ALLOW_UNRECOGNIZED_REQUIRED_ADDRESSES = "allow_unrecognized_required_addresses";
    private static final String ALLOW_UNRECOGNIZED_OPTIONAL_ADDRESSES = "allow_unrecognized_optional_addresses";
    private static final String MAP_TYPE = "map_type";
    private static final String PRIORITY_CITY_LIST = "priority_city_list";
    private static final String NOTIFY_SOURCE_ADDRESS_NOT_RECOGNIZED = "notify_source_address_not_recognized";
    private static final String USE_DESTINATION = "use_destination";
    private static final String DESTINATION_REQUIRED = "destination_required";
    private static final String PRELIMINARY_ORDER_DAYS_BEFORE_LIMIT = "prior_order_days_before_limit";
    private static final String USE_COST_ESTIMATION = "use_calc_order_cost";
    private static final String USE_APARTMENT = "use_flat";
    private static final String USE_ENTRANCE = "use_entrance";
    private static final String USE_ORDER_COMMENT = "use_order_comment";
    private static final String USE_PRELIMINARY_ORDERS = "use_prior_orders";
    private static final String USE_STOPS = "use_stops";
    private static final String SERVICE_STATUS = "work_status";
    private static final String REQUIRED_APP_VERSION = "min_android_version";

    /**
     * Replaced as a whole by load's callback. volatile makes the new object visible to every
     * getter.
     */
    private volatile JSONObject mData;

    private static volatile Customization mInstance;
    /**
     * Null at start, so the first comparison in wasProgramKeyChanged reports a change.
     */
    private static String mProgramKey = null;

    public static Customization instance() {
        // Java assert only runs when assertions are enabled. Otherwise a null instance is
        // returned, and getters then fail with NullPointerException when they dereference it.
        assert mInstance != null : "Invalid Customization initialization";
        return mInstance;
    }

    public static void load(final Context context, final LoadListener listener) {
        if (mInstance == null) {
            synchronized (Customization.class) {
                if (mInstance == null) {
                    mInstance = new Customization();
                }
            }
        }
        // The conditions short-circuit, so wasProgramKeyChanged, and with it the update of the
        // remembered key, runs only when data exists and no refresh is due.
        if (mInstance.mData != null && !TimeUtils.needRefresh() && !wasProgramKeyChanged()) {
            listener.onSuccess(true);
            return;
        }
        ApiWrapper.getCustomization(context, new ApiWrapper.DataListener() {
            @Override
            public void onResult(JSONObject data) {
                // On error the previously held data stays in place.
                mInstance.mData = data;
                listener.onSuccess(false);
            }

            @Override
            public void onError() {
                listener.onError();
            }
        });
    }

    public static boolean isLoaded() {
        return mInstance != null && mInstance.mData != null;
    }

    private Customization() {
    }

    // Remembers the current program key, so a change is reported only once
    private static boolean wasProgramKeyChanged() {
        String newProgramKey = ServiceListProvider.instance().getLastProgramKey();
        if (!newProgramKey.equals(mProgramKey)) {
            mProgramKey = newProgramKey;
            return true;
        }
        return false;
    }

    private static String getString(String id) {
        // A missing key yields null, not an empty string.
        return instance().mData.optString(id, null);
    }

    private static double getDouble(String id) {
        return instance().mData.optDouble(id, 0.0);
    }

    private static int getInteger(String id) {
        return instance().mData.optInt(id, 0);
    }

    private static boolean getBoolean(String id) {
        return instance().mData.optBoolean(id, false);
    }

    /**
     * A missing or non-array value gives an empty list. Each element is turned into a string
     * through optString.
     */
    private static List<String> getStringList(String id) {
        List<String> result = new ArrayList<String>();
        JSONArray listData = instance().mData.optJSONArray(id);
        if (listData != null) {
            for (int i = 0; i < listData.length(); i++) {
                result.add(listData.optString(i));
            }
        }
        return result;
    }

    public static String getPhoneMask() { return getString(PHONE_MASK); }
    public static String getPhoneHint() { return getString(PHONE_HINT); }
    public static double getMapLatitude() { return getDouble(MAP_LATITUDE); }
    public static double getMapLongitude() { return getDouble(MAP_LONGITUDE); }
    public static double getMapZoom() { return getDouble(MAP_ZOOM); }

    private static int getGeoCodingSourceIndex() { return getInteger(GEOCODING_SOURCE); }
    public static String getCustomMapSource() { return getString(CUSTOM_MAP_SOURCE); }

    public static double getYandexLatitudeOffset() { return getDouble(YANDEX_LATITUDE_OFFSET); }
    public static double getYandexLongitudeOffset() { return getDouble(YANDEX_LONGITUDE_OFFSET); }

    public static Boolean useCityForGeoCoding() {
        return getBoolean(USE_CITY_FOR_GEOCODING);
    }

    public static String getCurrencyFormat() { return getString(CURRENCY_FORMAT); }

    public static boolean isEstimateFinal() { return getBoolean(ESTIMATE_IS_FINAL); }

    public static int getMinCharsForSearch() { return getInteger(MIN_CHARS_FOR_SEARCH); }
    public static int getMaxSearchedItemsCount() { return getInteger(MAX_SEARCHED_ITEMS_COUNT); }
    /**
     * Both distances are read through getInteger, so a fractional JSON value loses its fraction
     * before being widened to double, for example 150.7 becomes 150.0.
     */
    public static double getMinSearchingMeters() { return getInteger(MIN_SEARCHING_METERS); }
    public static double getMaxSearchingMeters() { return getInteger(MAX_SEARCHING_METERS); }

    public static boolean getAllowEmptyRequiredAddressesSetting() { return getBoolean(ALLOW_EMPTY_REQUIRED_ADDRESSES); }
    public static boolean getAllowUnrecognizedRequiredAddressesSetting() { return getBoolean(ALLOW_UNRECOGNIZED_REQUIRED_ADDRESSES); }
    public static boolean getAllowUnrecognizedOptionalAddressesSetting() { return getBoolean(ALLOW_UNRECOGNIZED_OPTIONAL_ADDRESSES); }

    /**
     * A missing key gives index 0, MapType.No, which makes isMapEnabled false.
     */
    public static MapType getMapType() { return MapType.values()[getInteger(MAP_TYPE)]; }
    public static boolean isMapEnabled() { return getMapType() != MapType.No; }

    public static List<String> getPriorityCityList() { return getStringList(PRIORITY_CITY_LIST); }

    public static boolean needNotifySourceAddressNotRecognized() { return getBoolean(NOTIFY_SOURCE_ADDRESS_NOT_RECOGNIZED); }

    public static boolean canUseDestination() { return getBoolean(USE_DESTINATION); }
    public static boolean isDestinationRequired() { return getBoolean(DESTINATION_REQUIRED); }

    public static int getPreliminaryOrderDaysBeforeLimit() { return getInteger(PRELIMINARY_ORDER_DAYS_BEFORE_LIMIT); }
    public static boolean needUseCostEstimation() { return getBoolean(USE_COST_ESTIMATION); }

    public static boolean canUseApartment() { return getBoolean(USE_APARTMENT); }
    public static boolean canUseEntrance() { return getBoolean(USE_ENTRANCE); }
    public static boolean canUseOrderComment() { return getBoolean(USE_ORDER_COMMENT); }

    /**
     * True when any one of apartment, entrance or order comment is allowed.
     */
    public static boolean canUseAddressDetails() {
        return canUseApartment() || canUseEntrance() || canUseOrderComment();
    }

    public static boolean canUsePreliminaryOrders() { return getBoolean(USE_PRELIMINARY_ORDERS); }

    public static boolean canUseStops() { return getBoolean(USE_STOPS); }

    /**
     * True only when every flag is off and the crew cache has neither groups nor services.
     * CrewCache is created from this context if it does not exist yet.
     */
    public static boolean areAllOrderWishesHidden(Context context) {
        return !canUseStops()
                && !canUseDestination()
                && !canUseAddressDetails()
                && !canUsePreliminaryOrders()
                && !needUseCostEstimation()
                && CrewCache.instance(context).isAllHidden();
    }

    public static ServiceStatus getServiceStatus() {
        // A missing work_status key gives index 0, so the service is treated as OK.
        return ServiceStatus.values()[getInteger(SERVICE_STATUS)];
    }

    public static int getRequiredAppVersion() {
        // Defaults to 0 when absent, so isAppVersionActual accepts any installed version.
        return getInteger(REQUIRED_APP_VERSION);
    }
}
