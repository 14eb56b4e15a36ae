package ru.zenrenix.tmtaxicaller.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalDb {

	private static LocalDb mInstance;

	public static synchronized LocalDb instance(Context context) {
		if (mInstance == null)
			mInstance = new LocalDb();
		return mInstance;
	}

	public static void checkLoad(Context context) {
	}

	public List<DbAndTMAddresses.AddressItem> getNearest(double latitude, double longitude, double distance, int maxCount) {
		return new ArrayList<>();
	}
}
