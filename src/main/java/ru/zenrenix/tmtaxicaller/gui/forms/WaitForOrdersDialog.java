/*
 * Builds an indeterminate ProgressDialog with the wait message. It reports no progress and takes
 * no listener, so whoever shows it also has to close it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Окно ожидания на время запроса к сервису.
 */
public class WaitForOrdersDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.waitMessage));
		return dialog;
	}
}
