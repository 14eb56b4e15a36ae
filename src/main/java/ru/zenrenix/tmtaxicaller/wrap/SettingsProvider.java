/*
 * Reads and writes app settings in the default SharedPreferences through typed accessors, one per
 * named key. An instance holds only its Context and fetches the preferences on every call, so many
 * short-lived instances can be created freely. Every write goes through commit, which finishes
 * before the setter returns. JSON values are stored as their string form, with an empty string
 * meaning absent. Missing values read as "" for strings, -1 for ints and longs, and false for
 * booleans. Per-order settings append the order id to a fixed prefix.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsProvider {

	/**
	 * These strings are the stored key names. Renaming one leaves existing data under the old
	 * name.
	 */
	private final String AUTH_TOKEN_SETTING = "AuthToken";
	private final String USER_NAME_SETTING = "UserName";
	private final String PHONE_NUMBER_SETTING = "PhoneNumber";
	private final String ADDRESSES_HISTORY_SETTING = "AddressesHistory";
	private final String OFFICE_INFO_SETTING = "OfficeInfo";
	private final String CREW_GROUPS_SETTING = "CrewGroups";
	private final String CREW_SERVICES_SETTING = "CrewServices";
    private final String NEWS_SETTING = "News";
    private final String NEWS_VERSION_SETTING = "NewsVersion";
	private final String OPTIONS_SETTING = "Options";
    private final String IS_EXIT_SETTING = "ExitSetting";
    private final String RATED_ORDERS_SETTING = "RatedOrders";
    private final String ORDER_RATING_SETTING = "OrderRating";
    private final String APP_VERSION = "AppVersion";
    private final String PUSH_REGISTRATION_ID = "PushRegistrationId";
	private final String LAST_SMS_REQUEST_TIME = "LastSmsRequestTime";
	private final String LAST_PROGRAM_KEY = "LastProgramKey";
	private final String APP_ID = "AppId";
	private final String LAST_MAP_TYPE = "LastMapType";

	private Context mContext;

	public SettingsProvider(Context context){
		mContext = context;
	}

	/**
	 * -1 is the "never stored" value from getLongSetting and becomes null.
	 */
	public Date getLastSmsRequestTime() {
		long time = getLongSetting(LAST_SMS_REQUEST_TIME);
		return time != -1 ? new Date(time) : null;
	}

	/**
	 * The date must be non-null. It is stored as epoch milliseconds.
	 */
	public void setLastSmsRequestTime(Date date) {
		long integerTime = date.getTime();
		setLongSetting(LAST_SMS_REQUEST_TIME, integerTime);
	}

	public String getAuthToken() {
		return getStringSetting(AUTH_TOKEN_SETTING);
	}

	/**
	 * Also marks the balance for refresh each time a token is saved.
	 */
	public void setAuthToken(String authToken){
		setStringSetting(AUTH_TOKEN_SETTING, authToken);
		BalanceProvider.instance().setNeedRefresh(true);
	}

	public String getUserName() {
		return getStringSetting(USER_NAME_SETTING);
	}

	public void setUserName(String userName) {
		setStringSetting(USER_NAME_SETTING, userName);
	}

	public String getPhoneNumber() {
		return getStringSetting(PHONE_NUMBER_SETTING);
	}

	public void setPhoneNumber(String phoneNumber) {
		setStringSetting(PHONE_NUMBER_SETTING, phoneNumber);
	}

	/**
	 * Never returns null. An absent, empty or unparsable value gives an empty array.
	 */
	public JSONArray getHistory(){

		String historyString = getStringSetting(ADDRESSES_HISTORY_SETTING);
		JSONArray history = null;

		try {
			if(historyString != null && historyString.length() != 0){
				history = new JSONArray(historyString);
			} else {
				history = new JSONArray();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			history = new JSONArray();
		}

		return history;
	}

	/**
	 * Null is stored as "", which getHistory reads back as an empty array.
	 */
	public void setHistory(JSONArray lastHistory){
		String historyString = lastHistory == null ? "" : lastHistory.toString();
		setStringSetting(ADDRESSES_HISTORY_SETTING, historyString);
	}

	/**
	 * Returns null both when nothing is stored and when the stored text is not valid JSON.
	 */
	private JSONObject getJsonObject(String settingName) {
		JSONObject obj = null;
		String data = getStringSetting(settingName);
		try {
			if(data != null && data.length() != 0){
				obj = new JSONObject(data);
			}

		} catch (JSONException e){
			e.printStackTrace();
		}
		return obj;
	}

	public JSONObject getOfficeInfo(){
		return getJsonObject(OFFICE_INFO_SETTING);
	}

	private void setJsonObject(String settingName, JSONObject obj) {
		String data = obj == null ? "" : obj.toString();
		setStringSetting(settingName, data);
	}

	public void setOfficeInfo(JSONObject officeInfo){
		setJsonObject(OFFICE_INFO_SETTING, officeInfo);
	}

	public JSONArray getCrewGroups() {
		return getCrewData(CREW_GROUPS_SETTING);
	}

	public JSONArray getCrewServices() {
		return getCrewData(CREW_SERVICES_SETTING);
	}

	/**
	 * Unlike getHistory, this returns null for absent or invalid data, so callers must check for
	 * null.
	 */
	private JSONArray getCrewData(String settingName) {
		JSONArray data = null;
		String dataString = getStringSetting(settingName);
		try {
			if(dataString != null && dataString.length() != 0){
				data = new JSONArray(dataString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	private void setCrewData(String settingName, JSONArray data) {
		String dataString = data == null ? "" : data.toString();
		setStringSetting(settingName, dataString);
	}

	public void setCrewGroups(JSONArray crewGroups){
		setCrewData(CREW_GROUPS_SETTING, crewGroups);
	}

	public void setCrewServices(JSONArray crewServices){
		setCrewData(CREW_SERVICES_SETTING, crewServices);
	}

	/**
	 * Null when absent or unparsable, like getCrewData.
	 */
	public JSONArray getNews() {
		JSONArray news = null;
		String newsString = getStringSetting(NEWS_SETTING);
		try {
			if(newsString != null && newsString.length() != 0){
				news = new JSONArray(newsString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return news;
	}

	/**
	 * Unlike the other JSON setters, this accepts no null: there is no "" fallback.
	 */
	public void setNews(JSONArray news) {
		setStringSetting(NEWS_SETTING, news.toString());
	}

    /**
     * -1 when no version was ever saved.
     */
    public int getNewsVersion() {
        return getIntSetting(NEWS_VERSION_SETTING);
    }

    public void setNewsVersion(int version) {
        setIntSetting(NEWS_VERSION_SETTING, version);
    }

	public String getStringSetting(String setting){
		SharedPreferences settings = getPreferences();
		return settings.getString(setting, "");
	}

    private int getIntSetting(String setting) {
        SharedPreferences settings = getPreferences();
        return settings.getInt(setting, -1);
    }

	private long getLongSetting(String setting) {
		SharedPreferences settings = getPreferences();
		return settings.getLong(setting, -1);
	}

    /**
     * Stored as a float, so about 7 significant digits survive. It pairs with setFloatSetting.
     */
    public double getDoubleSetting(String setting, double defaultValue) {
        SharedPreferences settings = getPreferences();
        return settings.getFloat(setting, (float) defaultValue);
    }

    public boolean getBooleanSetting(String setting) {
        SharedPreferences settings = getPreferences();
        return settings.getBoolean(setting, false);
    }

	/**
	 * commit writes synchronously on the calling thread, and its success flag is ignored.
	 */
	private void setStringSetting(String setting, String stringSetting) {

		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(setting, stringSetting);
		editor.commit();
	}

    private void setIntSetting(String setting, int intSetting) {

        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(setting, intSetting);
        editor.commit();
    }

	private void setLongSetting(String setting, long longSetting) {
		SharedPreferences settings = getPreferences();
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong(setting, longSetting);
		editor.commit();
	}

    public void setFloatSetting(String setting, float floatSetting) {

        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putFloat(setting, floatSetting);
        editor.commit();
    }

    public void setBooleanSetting(String setting, boolean booleanSetting) {

        SharedPreferences settings = getPreferences();
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(setting, booleanSetting);
        editor.commit();
    }

    /**
     * The app-wide default file, so any code using the default preferences shares these keys.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

	public JSONObject getOptions(){
		return getJsonObject(OPTIONS_SETTING);
	}

	public void setOptions(JSONObject options) {
		setJsonObject(OPTIONS_SETTING, options);
	}

    public void setExitSetting(boolean isExit) {
        setBooleanSetting(IS_EXIT_SETTING, isExit);
    }

    public boolean getExitSetting() {
        return getBooleanSetting(IS_EXIT_SETTING);
    }

    /**
     * For example, order id 42 uses the key RatedOrders42. Unrated orders read false.
     */
    public boolean isOrderRated(String orderId) {
        return getBooleanSetting(RATED_ORDERS_SETTING + orderId);
    }

    public void setIsOrderRated(String orderId, boolean isRated) {
        setBooleanSetting(RATED_ORDERS_SETTING + orderId, isRated);
    }

    /**
     * -1 when the order has no stored rating.
     */
    public int getOrderRating(String orderId) {
        return getIntSetting(ORDER_RATING_SETTING + orderId);
    }

    public void setOrderRating(String orderId, int rating) {
        setIntSetting(ORDER_RATING_SETTING + orderId, rating);
    }

    public int getAppVersion() {
        return getIntSetting(APP_VERSION);
    }

    public void setAppVersion(int version) {
        setIntSetting(APP_VERSION, version);
    }

    public String getPushRegistrationId() {
        return getStringSetting(PUSH_REGISTRATION_ID);
    }

    public void setPushRegistrationId(String pushRegistrationId) {
        setStringSetting(PUSH_REGISTRATION_ID, pushRegistrationId);
    }

	public String getLastProgramKey() {
		return getStringSetting(LAST_PROGRAM_KEY);
	}

	public void setLastProgramKey(String value) {
		setStringSetting(LAST_PROGRAM_KEY, value);
	}

	public String getAppId() {
		return getStringSetting(APP_ID);
	}

	public void setAppId(String appId) {
		setStringSetting(APP_ID, appId);
	}

	/**
	 * setLastMapType must have been called first: an unset value reads as -1, which is not a valid
	 * index.
	 */
	public Customization.MapType getLastMapType() {
		return Customization.MapType.values()[getIntSetting(LAST_MAP_TYPE)];
	}

	/**
	 * Stores the enum ordinal, so reordering MapType constants changes what stored values mean.
	 */
	public void setLastMapType(Customization.MapType type) {
		setIntSetting(LAST_MAP_TYPE, type.ordinal());
	}

}
