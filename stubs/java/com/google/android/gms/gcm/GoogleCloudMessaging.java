// Stand-in for Google Play services' GoogleCloudMessaging (push service), which can't be had here:
// only register(), which gives a token made once per install and kept in the app's preferences
// instead of one issued by Google's servers.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * senderIds is ignored here, while the real call asks Google's servers and can fail with
	 * IOException.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences preferences = mContext.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String token = preferences.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			preferences.edit().putString("token", token).commit();
		}
		return token;
	}
}
