package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

public class OfficeInfoCache {

	private static OfficeInfoCache mInstance;

	public static synchronized OfficeInfoCache instance(Context context) {
		if (mInstance == null)
			mInstance = new OfficeInfoCache();
		return mInstance;
	}

	public void refresh() {
	}

	public void clear() {
	}

	public void get(boolean needRefresh, ApiWrapper.OfficeInfoListener listener) {
	}
}
