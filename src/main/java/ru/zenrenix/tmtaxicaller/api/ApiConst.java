/*
 * Collects static constants for the API layer: numeric result codes, a timestamp pattern, request
 * parameter names, JSON keys, order state strings, and three arrays of geocoder precision and kind
 * values. Several constants share the same string on the wire even though their names differ.
 * Changing one of them does not change its twin.
 */
package ru.zenrenix.tmtaxicaller.api;

public class ApiConst {

    /**
     * GetPlatformApiTask in WebPlatformApi passes this as the code when it has no GetResult. It is
     * negative, so it cannot clash with an HTTP status or with the 100–110 codes below.
     */
    public static final int NETWORK_ERROR = -1;

    /**
     * Each letter run is one zero-padded field with no separators, so a formatted value is always
     * 14 digits: year, month (MM), day, 24-hour hour (HH), minute (mm), second. MM and mm are
     * different fields, so swapping their case silently changes the meaning.
     */
    public static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";


    /**
     * Numeric codes from 100 to 110. AUTH_ERROR (100) is declared last but is the lowest value,
     * and 105–109 have no constant here.
     */
    public static final int INVALID_PHONE_NUMBER = 101;
    public static final int INVALID_AUTH_CODE = 102;
    public static final int TOO_OLD_AUTH_CODE = 103;
    public static final int ORDER_NOT_FOUND = 104;
    public static final int CLIENT_INFO_NOT_FOUND = 110;
    public static final int AUTH_ERROR = 100;


    /**
     * Request parameter names. Some strings repeat among the response keys further down: "phone"
     * (PHONE_FIELD), "code" (CODE_FIELD), "order_id" (ORDER_ID_FIELD), "crew_group"
     * (CREW_GROUP_FIELD) and "name" (NAME_FIELD).
     */
    public static final String PHONE_PARAM = "phone";
    public static final String CODE_PARAM = "code";
    public static final String ADDRESS_PART_PARAM = "address_part";
    public static final String MAX_ADDRESSES_COUNT_PARAM = "max_addresses_count";
    public static final String USER_NAME_PARAM = "name";
    public static final String CREW_GROUP_PARAM = "crew_group";
    public static final String COMMENT_PARAM = "comment";
    public static final String RATING_PARAM = "rating";
    public static final String ORDER_ID_PARAM = "order_id";

    /**
     * JSON keys. Several wire values differ from the constant names, so search by the string when
     * matching server JSON. For example, DESCRIPTION_FIELD is "descr", SITE_FIELD is "url",
     * DISTANCE_FIELD is "radius", RATES_FIELD is "tariffs", ORDER_STATISTICS_OBJECT is "bill" and
     * TAX_FIELD is "sum".
     */
    public static final String AUTH_TOKEN_FIELD = "auth_token";
    public static final String ID_FIELD = "id";
    public static final String HEADER_FIELD = "header";
    public static final String DESCRIPTION_FIELD = "descr";
    public static final String SITE_FIELD = "url";
    public static final String EMAIL_FIELD = "email";
    public static final String PHONE_FIELD = "phone";
    public static final String VERSION_FIELD = "version";
    public static final String USE_APARTMENT_FIELD = "use_flat";
    public static final String USE_ENTRANCE_FIELD = "use_entrance";
    public static final String USE_DESTINATION_FIELD = "use_destination";
    public static final String DESTINATION_REQUIRED_FIELD = "destination_required";
    /**
     * These two keys, and USE_ORDER_COMMENT, lack the _FIELD suffix but are keys like their
     * neighbours. On the wire "preliminary" is spelled "prior".
     */
    public static final String USE_PRELIMINARY_ORDERS = "use_prior_orders";
    public static final String PRELIMINARY_ORDER_DAYS_BEFORE_LIMIT = "prior_order_days_before_limit";
    public static final String USE_COST_ESTIMATION_FIELD = "use_calc_order_cost";
    public static final String USE_STOPS_FIELD = "use_stops";
    public static final String USE_ORDER_COMMENT = "use_order_comment";
    public static final String USE_CASHLESS_BY_DEFAULT_FIELD = "use_cashless";
    public static final String USE_MINIMAL_CASHLESS_VALUE_FOR_START_FIELD = "use_min_balance_for_use_cashless";
    public static final String USE_MINIMAL_CASHLESS_VALUE_FIELD = "use_min_balance";
    public static final String USE_BONUS_FIELD = "can_use_bonus";
    public static final String USE_MINIMAL_BONUS_VALUE_FOR_START_FIELD = "use_min_balance_for_use_bonus";
    public static final String DISTANCE_FIELD = "radius";
    public static final String ICONS_PATH_FIELD = "icons_path";
    public static final String NEWS_ARRAY = "news";
    public static final String CREW_GROUPS_ARRAY = "crew_groups";
    public static final String NAME_FIELD = "name";
    public static final String CREW_PROPS_ARRAY = "crew_props";
    public static final String BODY_FIELD = "body";
    public static final String RATES_FIELD = "tariffs";
    public static final String MINIMAL_CASHLESS_VALUE_FIELD = "min_balance";
    public static final String MINIMAL_CASHLESS_VALUE_FOR_START_FIELD = "min_balance_for_use_cashless";
    public static final String MINIMAL_BONUS_VALUE_FOR_START_FIELD = "min_balance_for_use_bonus";

    /**
     * The constant names say ADDRESSES, but the first three wire strings end in the singular
     * "address".
     */
    public static final String ALLOW_EMPTY_REQUIRED_ADDRESSES_SETTING = "allow_empty_required_address";
    public static final String ALLOW_UNRECOGNIZED_REQUIRED_ADDRESSES_SETTING = "allow_unrecognized_required_address";
    public static final String ALLOW_UNRECOGNIZED_OPTIONAL_ADDRESSES_SETTING = "allow_unrecognized_optional_address";
    public static final String NOTIFY_SOURCE_ADDRESS_NOT_RECOGNIZED = "notify_source_address_not_recognized";

    public static final String CASHLESS_VALUE_FIELD = "balance";
    public static final String BONUS_VALUE_FIELD = "bonus_balance";

    /**
     * Order keys. Note that the wire name for the departure address is "source", and the order
     * time keys are "source_time" and "source_time_is_now".
     */
    public static final String IS_ORDER_PRELIMINARY_FIELD = "is_prior";
    public static final String ORDER_TIME_IS_NOW_FIELD = "source_time_is_now";
    public static final String ORDER_TIME_FIELD = "source_time";
    public static final String FROM_ADDRESS_FIELD = "source";
    public static final String ADDRESSES_ARRAY = "addresses";
    public static final String ALLOWED_ADDRESSES = "allowed_addresses";
    public static final String REQUIREMENTS_ARRAY = "requirements";
    public static final String ORDERS_ARRAY = "orders";

    public static final String ORDER_ID_FIELD = "order_id";
    public static final String ORDER_STATE_FIELD = "state";
    public static final String CREW_ID_FIELD = "crew_id";
    public static final String ORDER_ABORT_REASON_FIELD = "abort_reason";
    public static final String CAR_COLOR_FIELD = "car_color";
    public static final String CAR_MARK_FIELD = "car_mark";
    public static final String CAR_PHOTO_ALLOWED_FIELD = "car_photo_allowed";
    public static final String CAR_NUMBER_FIELD = "car_number";
    public static final String CAR_MODEL_FIELD = "car_model";
    public static final String DRIVER_PHONE_FIELD = "driver_phone";
    public static final String DRIVER_NAME_FIELD = "driver_name";
    public static final String CREW_INFO_OBJECT = "crew_info";
    /**
     * "bill" names an object, and the *_sum keys after it are its fields, split by payment kind.
     */
    public static final String ORDER_STATISTICS_OBJECT = "bill";
    public static final String TAX_FIELD = "sum";
    public static final String BONUS_TAX_FIELD = "bonus_sum";
    public static final String BANK_CARD_TAX_FIELD = "bank_card_sum";
    public static final String CASHLESS_TAX_FIELD = "cashless_sum";
    public static final String CASH_TAX_FIELD = "cash_sum";
    public static final String CREW_GROUP_FIELD = "crew_group";
    public static final String CREATE_TIME_FIELD = "create_time";
    public static final String TRIP_DISTANCE_FIELD = "trip_distance";
    public static final String TRIP_TIME_FIELD = "trip_time";

    public static final String SERVER_TIME_FIELD = "server_time";
    public static final String DATA_OBJECT = "data";

    public static final String CODE_FIELD = "code";

    /**
     * HOUSE_FIELD and ADDRESS_HOUSE_FIELD are both "house", and STREET_FIELD and
     * ADDRESS_STREET_FIELD are both "street". ADDRESS_POINT_FIELD is "point", the same string as
     * ADDRESS_KIND_POI.
     */
    public static final String ADDRESS_FIELD = "address";
    public static final String ADDRESS_POINT_FIELD = "point";
    public static final String HOUSE_FIELD = "house";
    public static final String STREET_FIELD = "street";
    public static final String ADDRESS_CITY_FIELD = "city";
    public static final String ADDRESS_HOUSE_FIELD = "house";
    public static final String ADDRESS_STREET_FIELD = "street";
    public static final String ADDRESS_KIND_FIELD = "kind";

    public static final String LATITUDE_FIELD = "lat";
    public static final String LONGITUDE_FIELD = "lon";

    public static final String COST_FIELD = "cost";

    /**
     * A value of the "kind" key, not a key itself, even though it equals ADDRESS_POINT_FIELD.
     */
    public static final String ADDRESS_KIND_POI = "point";

    /**
     * The eight order state strings as they appear on the wire.
     */
    public static final String NEW_ORDER_STATE = "new";
    public static final String NEW_STARTED_ORDER_STATE = "new_started";
    public static final String CREW_ASSIGNED_ORDER_STATE = "crew_assigned";
    public static final String CREW_AT_PLACE_ORDER_STATE = "crew_at_place";
    public static final String CLIENT_INSIDE_ORDER_STATE = "client_inside";
    public static final String CALC_COMPLETED_ORDER_STATE = "calc_completed";
    public static final String FINISHED_ORDER_STATE = "finished";
    public static final String ABORTED_ORDER_STATE = "aborted";

    /**
     * Plain string values. The two kind arrays share no entry. "street" appears both as a
     * precision and as an allowed kind.
     */
    public static final String[] ALLOWED_YANDEX_GEO_PRECISIONS = {"street", "exact", "other"};
    public static final String[] ALLOWED_YANDEX_GEO_KINDS = {"house", "street", "metro", "railway", "vegetation", "airport"};
    public static final String[] DISABLED_FOR_CITY_YANDEX_GEO_KINDS = {"locality", "area", "province", "country"};
}
