/*
 * A yes-or-no dialog skeleton: subclasses give the message and button string resources and the
 * action for the positive button. The negative button only closes the dialog.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Вопрос, текст и кнопки которого задаёт наследник; согласие вызывает onContinue.
 */
public abstract class ConfirmationDialog extends DialogFragment {

	protected abstract int getMessageResource();

	protected abstract void onContinue();

	protected abstract int getPositiveButtonResource();

	protected abstract int getNegativeButtonResource();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getMessageResource())
				.setPositiveButton(getPositiveButtonResource(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button reaches onContinue; the negative button and a
						// dismissal do nothing more.
						onContinue();
					}
				})
				.setNegativeButton(getNegativeButtonResource(), null)
				.create();
	}
}
