/*
 * Tells the user an address was not recognised; OK passes the choice to the hosting activity, and
 * Cancel only closes the dialog.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Адрес не распознан: заказать всё равно или вернуться к адресу.
 */
public class ConfirmUnknownAddressDialog extends DialogFragment {

	private final String mMessage;

	public ConfirmUnknownAddressDialog(String message) {
		mMessage = message;
	}

	public ConfirmUnknownAddressDialog(Activity activity, int messageId) {
		// The text is resolved from the resource when the dialog is built, not when it is shown.
		this(activity.getString(messageId));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(mMessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((ConfirmUnknownAddressListener) getActivity()).confirmUnknownAddress();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
