/*
 * Caches the taxi-service info. The JSON is kept in settings and the logo bitmap only in memory.
 * Results reach the listener on the main thread: once right away with the current logo, and again
 * after a missing logo is downloaded.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ImageDownloader;

/**
 * Сведения о службе такси (get_taxi_info): хранятся в настройках, логотип - в памяти. Слушатель
 * вызывается в потоке интерфейса, ещё раз - когда загрузится логотип.
 */
public class OfficeInfoCache {

	private static OfficeInfoCache mInstance;

	private final Context mContext;
	/**
	 * The in-memory logo is reset by clear and by each reload, so the next result downloads it
	 * again.
	 */
	private Bitmap mLogo;

	private OfficeInfoCache(Context context) {
		mContext = context;
	}

	public static synchronized OfficeInfoCache instance(Context context) {
		if (mInstance == null)
			mInstance = new OfficeInfoCache(context.getApplicationContext());
		return mInstance;
	}

	public void refresh() {
		load(null);
	}

	public void clear() {
		mLogo = null;
	}

	/**
	 * The server is asked only when a refresh is requested or nothing is stored yet. Otherwise the
	 * stored info is delivered.
	 */
	public void get(boolean needRefresh, ApiWrapper.OfficeInfoListener listener) {
		JSONObject info = new SettingsProvider(mContext).getOfficeInfo();
		if (needRefresh || info == null)
			load(listener);
		else
			onResult(info, listener);
	}

	private void load(final ApiWrapper.OfficeInfoListener listener) {
		ApiWrapper.getOfficeInfo(mContext, new ApiWrapper.SimpleDataListener() {
			@Override
			public void onResult(JSONObject data) {
				// The new info is saved and the old logo dropped before notifying, so the listener
				// never sees the new info paired with the previous logo.
				new SettingsProvider(mContext).setOfficeInfo(data);
				mLogo = null;
				if (listener != null)
					OfficeInfoCache.this.onResult(data, listener);
			}
		});
	}

	private void onResult(final JSONObject info, final ApiWrapper.OfficeInfoListener listener) {
		// The first delivery happens immediately, possibly with a null logo, so the listener can
		// be called twice for one request.
		post(info, listener);
		// A download starts only when no logo is held and the info has a non-empty logo URL.
		if (mLogo == null && info.optString("logo").length() != 0)
			ImageDownloader.loadImage(info.optString("logo"), new ImageDownloader.ImageListener() {
				@Override
				public void onResult(Bitmap bitmap) {
					mLogo = bitmap;
					post(info, listener);
				}
			});
	}

	private void post(final JSONObject info, final ApiWrapper.OfficeInfoListener listener) {
		// The logo is captured before posting, so the Runnable shows the value current at post
		// time.
		final Bitmap logo = mLogo;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// optString gives an empty string for any missing field, so the listener never
				// receives null text.
				listener.onResult(info.optString("name"), info.optString("phone"), info.optString("url"),
						info.optString("email"), info.optString("descr"), info.optString("tariffs"), logo);
			}
		});
	}
}
