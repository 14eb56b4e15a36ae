package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.WebPlatformApi;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;

/**
 * Регистрация устройства для push-уведомлений службы: токен push-сервиса передаётся вместе с
 * токеном авторизации и хранится в настройках, пока регистрацию не снимет смена профиля или службы.
 */
public class PushRegistrationProvider {

	// номер отправителя в push-сервисе
	private static final String SENDER_ID = "PUSH_SENDER_ID_PLACEHOLDER";

	private static PushRegistrationProvider mInstance;

	private final Context mContext;

	/**
	 * Only the application context is kept, so the singleton holds no activity after it closes.
	 */
	public static synchronized PushRegistrationProvider instance(Context context) {
		if (mInstance == null)
			mInstance = new PushRegistrationProvider(context.getApplicationContext());
		return mInstance;
	}

	private PushRegistrationProvider(Context context) {
		mContext = context;
	}

	/**
	 * Регистрирует устройство у текущей службы; работа продолжается и тогда, когда регистрация не удалась.
	 */
	public void register(final ToolsLoader.ContinueProcess continueProcess) {
		// токен push-сервиса запрашивается по сети, поэтому не в потоке интерфейса
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String deviceId;
				// Getting the token goes over the network. On failure the process still continues,
				// with no registration stored.
				try {
					deviceId = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
				} catch (IOException e) {
					e.printStackTrace();
					continueProcess.onContinue();
					return;
				}
				Map<String, String> data = new HashMap<String, String>();
				data.put("device_id", deviceId);
				data.put("platform", "android");
				// continueProcess runs exactly once on every path, whether the token request
				// fails, the request fails or the server answers.
				WebPlatformApi.registerPush(mContext, new JSONObject(data), getTimeout(), new WebPlatformApi.SimpleResultListener() {
					@Override
					public void onError() {
						continueProcess.onContinue();
					}

					@Override
					public void onResult(int code) {
						// Any 2xx status counts, e.g. 201 / 100 == 2. Only an id the server
						// accepted is stored, so only such ids are later unregistered.
						if (code / 100 == 2)
							new SettingsProvider(mContext).setPushRegistrationId(deviceId);
						continueProcess.onContinue();
					}
				});
			}
		}).start();
	}

	/**
	 * Снимает регистрацию, если она есть, у службы, для которой она сделана (ключ службы ещё прежний).
	 */
	public void clearPushRegistrationIfNeeded() {
		SettingsProvider settings = new SettingsProvider(mContext);
		String deviceId = settings.getPushRegistrationId();
		if (StringUtils.isEmpty(deviceId))
			return;
		// The id is cleared before the request and whatever its outcome, so a failed
		// unregistration is not tried again.
		settings.setPushRegistrationId("");
		// The last program key still names the service the id was registered with.
		WebPlatformApi.unregisterPush(mContext, getTimeout(), deviceId, settings.getLastProgramKey(), new WebPlatformApi.SimpleResultListener() {
			@Override
			public void onError() {
			}

			@Override
			public void onResult(int code) {
			}
		});
	}

	private int getTimeout() {
		return mContext.getResources().getInteger(R.integer.check_connection_timeout);
	}
}
