package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

public class PushRegistrationProvider {

	private static PushRegistrationProvider mInstance;

	public static synchronized PushRegistrationProvider instance(Context context) {
		if (mInstance == null)
			mInstance = new PushRegistrationProvider();
		return mInstance;
	}

	public void clearPushRegistrationIfNeeded() {
	}
}
