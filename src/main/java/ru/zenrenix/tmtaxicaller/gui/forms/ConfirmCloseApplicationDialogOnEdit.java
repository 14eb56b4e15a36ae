/*
 * Asks whether to close the app from the profile screen; on yes it closes the dialog, puts the
 * profile fields back to their earlier values and finishes all activities.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Закрытие приложения с экрана профиля: несохранённый профиль возвращается к прежнему.
 */
public class ConfirmCloseApplicationDialogOnEdit extends ConfirmationDialog {

	private final EditProfileActivity mActivity;
	private final int mMessageId;

	public ConfirmCloseApplicationDialogOnEdit(EditProfileActivity activity, int messageId) {
		mActivity = activity;
		mMessageId = messageId;
	}

	@Override
	protected int getMessageResource() {
		return mMessageId;
	}

	@Override
	protected void onContinue() {
		// Fields are reverted before the activities finish, so unsaved edits are dropped rather
		// than kept.
		mActivity.dismissDialog();
		mActivity.revertFields();
		mActivity.finishAllActivities();
	}

	@Override
	protected int getPositiveButtonResource() {
		return R.string.yesButton;
	}

	@Override
	protected int getNegativeButtonResource() {
		return R.string.noButton;
	}
}
