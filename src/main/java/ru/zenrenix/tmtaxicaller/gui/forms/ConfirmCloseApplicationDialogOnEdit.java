package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

public class ConfirmCloseApplicationDialogOnEdit extends DialogFragment {

	public ConfirmCloseApplicationDialogOnEdit(EditProfileActivity activity, int messageId) {
	}
}
