/*
 * A yes/no confirmation dialog created through the static show methods. These methods fill the
 * fields directly and post the display to the UI thread through the activity's showDialog. Both
 * buttons pass the dialog itself to the listener. DefaultOnConfirmDialogWithCancel also receives a
 * reference to the dialog, so its onConfirm can close it with dismissDialog.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Вопрос с ответами "да" и "нет".
 */
public class SimpleConfirmationDialog extends DialogFragment {

	public interface OnConfirmDialogWithCancel {
		void onConfirm(DialogFragment dialog);

		void onCancel(DialogFragment dialog);
	}

	/**
	 * Отказ просто закрывает окно.
	 */
	public static abstract class DefaultOnConfirmDialogWithCancel implements OnConfirmDialogWithCancel {
		/**
		 * Set by show before the dialog is displayed; it stays null if the listener is used
		 * without show, and then dismissDialog does nothing.
		 */
		private DialogFragment mDialog;

		@Override
		public void onCancel(DialogFragment dialog) {
			// "No" only closes the window, with no other effect.
			dialog.dismiss();
		}

		public void dismissDialog() {
			if (mDialog != null)
				mDialog.dismiss();
		}
	}

	private OnConfirmDialogWithCancel mListener;
	private int mMessageId;
	private int mPositiveButtonId = R.string.yesButton;

	public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, int messageId) {
		show(activity, listener, messageId, R.string.yesButton);
	}

	/**
	 * The fields are set directly on the new instance; the shorter overload supplies yesButton as
	 * the positive label.
	 */
	public static void show(final TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, int messageId, int positiveButtonId) {
		final SimpleConfirmationDialog dialog = new SimpleConfirmationDialog();
		dialog.mListener = listener;
		dialog.mMessageId = messageId;
		dialog.mPositiveButtonId = positiveButtonId;
		if (listener instanceof DefaultOnConfirmDialogWithCancel)
			((DefaultOnConfirmDialogWithCancel) listener).mDialog = dialog;
		// Posting to the UI thread lets callers on other threads use show. showDialog also closes
		// whatever dialog the activity showed before.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showDialog(dialog);
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(mMessageId)
				.setPositiveButton(mPositiveButtonId, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onConfirm(SimpleConfirmationDialog.this);
					}
				})
				.setNegativeButton(R.string.noButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onCancel(SimpleConfirmationDialog.this);
					}
				})
				.create();
	}
}
