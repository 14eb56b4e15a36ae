/*
 * A non-cancelable message dialog. It always offers closing the application, and when a listener
 * is given it also offers choosing another service through that listener.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Служба не может обслужить приложение: выбрать другую службу, если это возможно, или выйти.
 */
public class ServiceUnavailableDialog extends DialogFragment {

	private final String mMessage;
	private final SelectNewServiceListener mListener;

	public ServiceUnavailableDialog(String message, SelectNewServiceListener listener) {
		mMessage = message;
		mListener = listener;
		// Back presses and outside taps do not dismiss it, so the user has to pick a button.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setMessage(mMessage)
				.setNegativeButton(R.string.closeApplication, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((TaxiCallerActivity) getActivity()).finishApp();
					}
				});
		// With a null listener, as for the outdated-version message, only the close button is
		// shown.
		if (mListener != null)
			builder.setPositiveButton(R.string.selectAnotherService, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mListener.onSelect();
				}
			});
		return builder.create();
	}
}
