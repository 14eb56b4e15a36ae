/*
 * Builds a one-button alert whose text is resolved from a string resource in the constructor, so
 * onCreateDialog only reuses the stored message. The static helper lets any thread request the
 * alert by posting the work onto the activity's UI thread.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Предупреждение с одной кнопкой.
 */
public class WarningDialog extends DialogFragment {

	private final String mMessage;

	public WarningDialog(int messageId, Activity activity) {
		mMessage = activity.getString(messageId);
	}

	/**
	 * The single formatArg fills the placeholder in the resource string, for example an address
	 * caption.
	 */
	public WarningDialog(Activity activity, int messageId, String formatArg) {
		mMessage = activity.getString(messageId, formatArg);
	}

	// показывает предупреждение из любого потока
	public static void showAlertDialog(final Activity activity, final int messageId) {
		// The cast means showAlertDialog works only with a TaxiCallerActivity, whose showDialog
		// presents the fragment.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TaxiCallerActivity) activity).showDialog(new WarningDialog(messageId, activity));
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The positive button has a null listener, so pressing OK just dismisses the alert.
		return new AlertDialog.Builder(getActivity())
				.setMessage(mMessage)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
