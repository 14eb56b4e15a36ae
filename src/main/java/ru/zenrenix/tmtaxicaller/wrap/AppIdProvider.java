/*
 * Returns a per-install identifier, creating a random UUID and saving it on the first call when
 * none is stored.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.UUID;

import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Идентификатор установки приложения: создаётся один раз и хранится в настройках.
 */
public class AppIdProvider {

	/**
	 * Synchronized so that two simultaneous first calls cannot each generate and save a different
	 * id.
	 */
	public static synchronized String getAppId(Context context) {
		SettingsProvider settings = new SettingsProvider(context);
		String appId = settings.getAppId();
		if (StringUtils.isEmpty(appId)) {
			appId = UUID.randomUUID().toString();
			settings.setAppId(appId);
		}
		return appId;
	}
}
