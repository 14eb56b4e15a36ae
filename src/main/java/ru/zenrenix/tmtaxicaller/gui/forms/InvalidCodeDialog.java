/*
 * Shown after a wrong confirmation code. Its message says how long to wait before a new code can
 * be asked for, or gives the plain invalid-code text when there is no wait, and the positive
 * button asks the activity for a new code.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

/**
 * Неверный код подтверждения: предлагает запросить новый и говорит, сколько до этого ждать.
 */
public class InvalidCodeDialog extends DialogFragment {

	private final ConfirmAuthActivity mActivity;

	public InvalidCodeDialog(ConfirmAuthActivity activity) {
		mActivity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// без ожидания новый код можно запросить сразу
		String waitMessage = ApiWrapper.getRequestSmsTimeString(mActivity);
		return new AlertDialog.Builder(mActivity)
				.setMessage(waitMessage != null ? waitMessage : getString(R.string.errorInvalidAuthCode))
				.setPositiveButton(R.string.sendCodeButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Calls the activity even when a wait message is shown; the dialog itself
						// does not hold the button back.
						mActivity.requestNewCode();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
