/*
 * Shows user messages. Text messages become long toasts posted to the main thread. Server error
 * codes listed in the table get a toast, while unknown codes open an error screen showing the code
 * and any server description.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.widget.Toast;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.ErrorActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Сообщения пользователю: всплывающий текст в потоке интерфейса, а для ошибки сервера, которой
 * приложение не знает, - экран ошибки.
 */
public class MessageProvider {

	// тексты известных приложению кодов ошибок
	private static final SparseIntArray ERROR_MESSAGES = new SparseIntArray();

	static {
		// SparseIntArray.get returns 0 for a missing key, and showError relies on that to tell
		// known codes from unknown ones.
		ERROR_MESSAGES.put(ApiConst.NETWORK_ERROR, R.string.errorNetwork);
		ERROR_MESSAGES.put(ApiConst.AUTH_ERROR, R.string.errorAuth);
		ERROR_MESSAGES.put(ApiConst.INVALID_PHONE_NUMBER, R.string.errorInvalidPhoneNumber);
		ERROR_MESSAGES.put(ApiConst.INVALID_AUTH_CODE, R.string.errorInvalidAuthCode);
		ERROR_MESSAGES.put(ApiConst.TOO_OLD_AUTH_CODE, R.string.errorTooOldAuthCode);
		ERROR_MESSAGES.put(ApiConst.ORDER_NOT_FOUND, R.string.errorOrderNotFound);
		ERROR_MESSAGES.put(ApiConst.CLIENT_INFO_NOT_FOUND, R.string.errorClientInfoNotFound);
	}

	public static void showMessage(Context context, int messageId, Object... args) {
		// The extra arguments fill format placeholders in the resource string.
		showToast(context, context.getString(messageId, args));
	}

	public static void showError(Context context, int errorCode, JSONObject result) {
		// The description is null when the result is null or lacks the field.
		String description = result != null ? result.optString(ApiConst.DESCRIPTION_FIELD, null) : null;
		int messageId = ERROR_MESSAGES.get(errorCode);

		if (messageId != 0) {
			// For a known code, a non-empty server description wins over the built-in text for
			// that code.
			showToast(context, !StringUtils.isEmpty(description) ? description : context.getString(messageId));
		} else {
			// For an unknown code, a missing description becomes an empty string, so the format
			// still gets both its arguments.
			ErrorActivity.ShowError(context, context.getString(R.string.apiErrorFormat, errorCode, description != null ? description : ""));
		}
	}

	private static void showToast(final Context context, final String text) {
		// Posting to the main looper makes the toast safe to request from any thread. Even on the
		// main thread it appears on a later loop pass.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
