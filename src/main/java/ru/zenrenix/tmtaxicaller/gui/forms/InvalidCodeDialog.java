package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

public class InvalidCodeDialog extends DialogFragment {

	public InvalidCodeDialog(ConfirmAuthActivity activity) {
	}
}
