/*
 * Keeps one shared instance that decides which program key (taxi service) the app works with. In
 * single-service mode the key comes from resources. Otherwise the provider loads a service list
 * from the web platform, with the cities of each service, and narrows the choice: it reuses the
 * last key if it is still listed, or picks by the number of services, then cities, then services
 * in the chosen city. ListActivity pickers open whenever more than one choice is left. Each
 * request started by getCurrentService ends in one ProgramKeyListener call. A request made before
 * the list arrives is parked and completed inside the load callback.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.api.ImageDownloader;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;

public class ServiceListProvider {

	public static final String SELECTED_CITY = "selected_city";
	public static final String SELECTED_SERVICE = "selected_service";
	// Program key of the demo service, excluded from the loaded list
	public static final String APPLE_DEMO_KEY = "DEMO_PROGRAM_KEY_PLACEHOLDER";

	/**
	 * Published by setup rather than by the constructor, so a second initializeTaxiService call
	 * reuses this object.
	 */
	private static volatile ServiceListProvider mInstance = null;

	private Context mContext;
	/**
	 * Null while loading. A new list is created only when a 200 response arrives.
	 */
	private volatile List<ServiceInfo> mList = null;
	/**
	 * Holds an error that had no listener to receive it. getCurrentService replays it, and only
	 * loadList resets it.
	 */
	private volatile ErrorType mLastError = null;
	/**
	 * One-shot: cleared after onSuccess or onError, so later results with no new request are
	 * dropped or stored.
	 */
	private ProgramKeyListener mListener;
	private TaxiCallerActivity mParentActivity;

	private String mProgramKey = null;
	/**
	 * Set when getCurrentService arrives before the list. The load callback then runs
	 * selectProgramKey with mParentActivity.
	 */
	private volatile boolean mNeedSelectAfterLoad = false;
	/** The useLastKey of that caller. */
	private volatile boolean mUseLastKeyAfterLoad;

	private boolean mCanSelectService;
	private boolean mCanSelectCity;

	public enum ErrorType {
		DataIntegrityError,
		ConnectionError
	}

	/**
	 * Re-initialising resets any parked request and, in multi-service mode, reloads the list.
	 */
	public static void initializeTaxiService(Context context) {
		synchronized(ServiceListProvider.class) {
			if(mInstance==null) {
				new ServiceListProvider(context);
			} else {
				mInstance.setup(context);
			}
		}
	}

	public static void initializeTaxiServiceIfNeeded(Context context) {
		synchronized (ServiceListProvider.class) {
			if (mInstance == null) {
				initializeTaxiService(context);
			}
		}
	}

	/**
	 * The assert only runs with assertions enabled; otherwise this returns null before
	 * initialisation.
	 */
	public static ServiceListProvider instance() {
		assert mInstance!=null : "invalid initialize";
		return mInstance;
	}

	private ServiceListProvider(Context context) {
		setup(context);
	}

	private void setup(Context context) {
		mInstance = this;
		mContext = context;
		mNeedSelectAfterLoad = false;
		checkListMode();
	}

	public boolean isSingleServiceMode() {
		return mContext.getResources().getBoolean(R.bool.singleService);
	}

	/**
	 * The stored key is restored before loading, so a later useLastKey request can accept it once
	 * the list confirms it.
	 */
	private void checkListMode() {
		if(isSingleServiceMode()) {
			setProgramKey(mContext.getString(R.string.program_key));
		} else {
			SettingsProvider settings = new SettingsProvider(mContext);
			String lastProgramKey = settings.getLastProgramKey();
			if(!StringUtils.isEmpty(lastProgramKey)) {
				setProgramKey(lastProgramKey);
			}
			loadList();
		}
	}

	/**
	 * The value must be non-null. When it differs from the stored key, push registration and
	 * office info are cleared before the new key is saved.
	 */
	private void setProgramKey(String value) {
		SettingsProvider settings = new SettingsProvider(mContext);
		String oldProgramKey = settings.getLastProgramKey();

		if(!value.equals(oldProgramKey)) {
			PushRegistrationProvider.instance(mContext).clearPushRegistrationIfNeeded();
			clearOfficeInfo();
		}
		mProgramKey = value;
		settings.setLastProgramKey(value);
		TimeUtils.init(mContext);
	}

	private void clearOfficeInfo() {
		new SettingsProvider(mContext).setOfficeInfo(null);
		OfficeInfoCache.instance(mContext).clear();
	}

	/**
	 * Runs asynchronously. Both a non-200 status and malformed JSON are reported as
	 * ConnectionError.
	 */
	private void loadList() {
		mLastError = null;
		mList = null;
		WebPlatformApi.getVirtualServiceList(
				mContext,
				mContext.getString(R.string.virtual_services_list_key),
				mContext.getResources().getInteger(R.integer.check_connection_timeout),
				new ApiCaller.ResultListener() {
						@Override
						public void onResult(int statusCode, JSONObject result) {
							if(statusCode == HttpStatus.SC_OK) {
								// Locks the same monitor as getCurrentService, so a request cannot
								// test mList and park itself while this callback is filling the
								// list.
								synchronized (ServiceListProvider.this) {
									mList = new ArrayList<ServiceInfo>();

									try {
										JSONArray jsonList = result.getJSONObject("data").getJSONObject("group").getJSONArray("tm_keys");
										fillListFromJson(jsonList);
										// Counts services after the demo key was filtered out.
										mCanSelectService = mList.size() > 1;

										if(mNeedSelectAfterLoad) {
											selectProgramKey(mParentActivity, mUseLastKeyAfterLoad);
										}
									} catch (JSONException e) {
										setError(ErrorType.ConnectionError);
										e.printStackTrace();
									}
								}
							} else {
								setError(ErrorType.ConnectionError);
							}
						}
				});

	}

	/**
	 * Each entry requires tm_key, title, icons_path and geo_objects, or a JSONException is thrown.
	 * City coordinates and radius default to 0, and visible defaults to false.
	 */
	private void fillListFromJson(JSONArray jsonList) throws JSONException {
		for(int i=0; i<jsonList.length(); i++) {
			JSONObject jsonObject = jsonList.getJSONObject(i);
			String programKey = jsonObject.getString("tm_key");
			if(!APPLE_DEMO_KEY.equals(programKey)) {
				ServiceInfo info = new ServiceInfo(
						jsonObject.getString("title"),
						programKey,
						jsonObject.getString("icons_path"));

				JSONArray jsonCities = jsonObject.getJSONArray("geo_objects");
				for (int k = 0; k < jsonCities.length(); k++) {
					JSONObject jsonCity = jsonCities.getJSONObject(k);

					// Visible cities can be selected, the others are only shown
					(jsonCity.optBoolean("visible", false) ?
							info.getCitiesForSelect() :
							info.getCitiesForShow()).add(
							new CityInfo(
									jsonCity.getString("name"),
									jsonCity.optDouble("latitude", 0.0),
									jsonCity.optDouble("longitude", 0.0),
									jsonCity.optInt("radius", 0)
							)
					);
				}

				mList.add(info);
			}
		}
	}

	/**
	 * Branch order matters: single-service mode succeeds at once with mProgramKey, a stored error
	 * wins over a loaded list, and an unloaded list parks the request.
	 */
	public void getCurrentService(TaxiCallerActivity activity, ProgramKeyListener listener, boolean useLastKey) {
		mNeedSelectAfterLoad = false;
		mParentActivity = activity;
		synchronized (this) {
			mListener = listener;

			if (isSingleServiceMode()) {
				callListenerOnSuccess();
			} else if (mLastError != null) {
				setError(mLastError);
			} else if (mList != null) {
				selectProgramKey(activity, useLastKey);
			} else {
				// The flag is saved before mNeedSelectAfterLoad is raised, both under the lock, so
				// the callback never sees the request without its flag.
				mUseLastKeyAfterLoad = useLastKey;
				mNeedSelectAfterLoad = true;
			}
		}
	}

	/**
	 * Example: useLastKey is true and the stored key is in the list, so getCities is called only
	 * to refresh mCanSelectCity, and the stored key is reported. Otherwise 0 services give
	 * DataIntegrityError, 1 is chosen directly, and more go to city selection.
	 */
	private void selectProgramKey(TaxiCallerActivity activity, boolean useLastKey) {
		if(useLastKey && mProgramKey!=null && isProgramKeyValid()) {
			TimeUtils.init(mContext);
			getCities();
			callListenerOnSuccess();
		} else {
			switch (mList.size()) {
				case 0:
					setError(ErrorType.DataIntegrityError);
					break;
				case 1:
					setSelectedService(mList.get(0).getKey());
					break;
				default:
					selectCity();
					break;
			}
		}
	}

	/**
	 * Linear scan by key. It returns false while the list is not loaded.
	 */
	private boolean isProgramKeyValid() {
		if(mList!=null) {
			for(ServiceInfo service : mList) {
				if(service.getKey().equals(mProgramKey)) {
					return true;
				}
			}
		}
		return false;
	}

	public void setSelectedService(String programKey) {
		setProgramKey(programKey);
		callListenerOnSuccess();
	}

	/**
	 * Does nothing when no listener is set, which makes repeated success calls harmless.
	 */
	private void callListenerOnSuccess() {
		if(this.mListener !=null) {
			this.mListener.onSuccess(mProgramKey);
			this.mListener = null;
		}
	}

	/**
	 * Locks the provider, so delivery and storing cannot interleave with getCurrentService.
	 */
	private void setError(ErrorType errorType) {
		synchronized (this) {
			if(mListener !=null) {
				this.mListener.onError(errorType);
				this.mListener = null;
			} else {
				this.mLastError = errorType;
			}
		}
	}

	/**
	 * Cities are merged by name across services. With none selectable, the user chooses among all
	 * services. A single city is chosen by its name.
	 */
	public void selectCity() {
		List<CityInfo> citiesList = getCities();
		switch (citiesList.size()) {
			case 0:
				selectService(mList);
				break;
			case 1:
				onSelectCity(citiesList.get(0).toString());
				break;
			default:
				ListActivity.selectCities(mParentActivity, citiesList);
				break;
		}
	}

	/**
	 * Matches only selectable cities. The break adds each service once, even if it lists the name
	 * twice.
	 */
	private List<ServiceInfo> getBySelectedCity(String name) {
		List<ServiceInfo> result = new ArrayList<ServiceInfo>();

		for(ServiceInfo service : mList) {
			for(CityInfo cityInfo : service.mCitiesForSelect) {
				if(cityInfo.getName().equals(name)) {
					result.add(service);
					break;
				}
			}
		}
		return result;
	}

	private void selectService(List<ServiceInfo> companies) {
		switch (companies.size()) {
			case 0:
				setError(ErrorType.DataIntegrityError);
				break;
			case 1:
				setSelectedService(companies.get(0).getKey());
				// A no-op after setSelectedService, because that call already notified and cleared
				// the listener.
				callListenerOnSuccess();
				break;
			default:
				ListActivity.selectServices(mParentActivity, companies);
				break;
		}
	}

	/**
	 * contains uses CityInfo.equals, which compares names only, so the first service's coordinates
	 * are kept for a shared city name. Also updates mCanSelectCity as a side effect.
	 */
	private List<CityInfo> getCities() {
		List<CityInfo> result = new ArrayList<CityInfo>();
		for(ServiceInfo service : mList) {
			for(CityInfo city : service.getCitiesForSelect()) {
				if(!result.contains(city)) {
					result.add(city);
				}
			}
		}

		mCanSelectCity = result.size() > 1;
		return result;
	}

	/**
	 * False until getCities has run for the current list.
	 */
	public boolean canSelectCity() {
		return mCanSelectCity;
	}

	/**
	 * False until a list has loaded.
	 */
	public boolean canSelectService() {
		return mCanSelectService;
	}

	public void onSelectCity(String name) {
		List<ServiceInfo> companies = getBySelectedCity(name);
		selectService(companies);
	}

	/**
	 * The in-memory key. It stays null in multi-service mode until a key is restored or selected.
	 */
	public String getLastProgramKey() {
		return mProgramKey;
	}

	/**
	 * An inner class that reads the outer mContext. Its constructor starts the icon download at
	 * once.
	 */
	public class ServiceInfo {

		private String mName;
		private String mKey;
		private List<CityInfo> mCitiesForSelect;
		private List<CityInfo> mCitiesForShow;
		/**
		 * Null until the download callback delivers a bitmap.
		 */
		private volatile Bitmap mIcon;
		private LoadIconListener mListener;

		public ServiceInfo(String name, String programKey, String iconsPath) {
			mName = name;
			mKey = programKey;
			mCitiesForSelect = new ArrayList<CityInfo>();
			mCitiesForShow = new ArrayList<CityInfo>();
			loadIcon(iconsPath);
		}

		private void loadIcon(String iconsPath) {
			int iconSize = mContext.getResources().getInteger(R.integer.company_icon_size);
			// %2$d reuses the second argument. For example, path a/b and size 48 give
			// a/b/48x48.png.
			String iconPath = String.format("%1s/%2dx%2$d.png", iconsPath, iconSize);
			ImageDownloader.loadImage(iconPath, new ImageDownloader.ImageListener() {
				@Override
				public void onResult(Bitmap bitmap) {
					setIcon(bitmap);
				}
			});
		}

		public String getName() {
			return mName;
		}

		public String getKey() {
			return mKey;
		}

		public List<CityInfo> getCitiesForSelect() {
			return mCitiesForSelect;
		}

		public List<CityInfo> getCitiesForShow()  { return mCitiesForShow; }

		public Bitmap getIcon() {
			return mIcon;
		}

		/**
		 * Shares the monitor with setListener, so a listener registered during delivery is either
		 * notified here or sees the icon already set.
		 */
		public void setIcon(Bitmap icon) {
			synchronized (this) {
				this.mIcon = icon;
				if (mListener != null) {
					mListener.onLoad();
				}
			}
		}

		public LoadIconListener getListener() {
			return mListener;
		}

		/**
		 * Registering does not call onLoad for an icon that has already loaded, so callers also
		 * check getIcon.
		 */
		public void setListener(LoadIconListener listener) {
			synchronized (this) {
				this.mListener = listener;
			}
		}

	}

	/**
	 * Equality is by name alone, which lets cities from different services merge.
	 */
	public class CityInfo {

		private String mName;
		private final double mLatitude;
		private final double mLongitude;
		private final int mRadius;

		public CityInfo(String name, double latitude, double longitude, int radius) {
			mName = name;
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
		}

		public String getName() {
			return mName;
		}

		@Override
		public String toString() {
			return mName;
		}

		@Override
		public boolean equals(Object o) {
			return  o instanceof CityInfo &&
					mName.equals(((CityInfo) o).getName());
		}

		/**
		 * The radius is divided by 1000 before comparing with the distance in km. Example: radius
		 * 25000 gives a 25.0 limit, so a point 10 km away is within. A radius of 0 (the default)
		 * never matches.
		 */
		public boolean isWithin(double latitude, double longitude) {
			return mRadius > 0 &&
					GeoUtils.getDistanceInKm(latitude, longitude, mLatitude, mLongitude) < ((double)mRadius) / 1000;
		}

	}

	/**
	 * Each request receives at most one of these calls.
	 */
	public interface ProgramKeyListener {

		void onSuccess(String programKey);

		void onError(ServiceListProvider.ErrorType  errorType);

	}

	public interface LoadIconListener {

		void onLoad();

	}

}
