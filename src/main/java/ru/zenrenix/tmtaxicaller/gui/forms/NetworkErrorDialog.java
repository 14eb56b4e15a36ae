/*
 * Reports that the taxi service could not be loaded, with a message chosen by error type. Retry
 * reloads the service list and restarts the activity's network check, and the other button closes
 * the app. Back and outside taps cannot dismiss it, so the user must pick one of the two.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

/**
 * Сервис недоступен: повторить загрузку или выйти.
 */
public class NetworkErrorDialog extends DialogFragment {

	private final ExistingOrdersActivity mActivity;
	private final ServiceListProvider.ErrorType mErrorType;

	public NetworkErrorDialog(ExistingOrdersActivity activity, ServiceListProvider.ErrorType errorType) {
		mActivity = activity;
		mErrorType = errorType;
		// Without cancelling, only the two buttons can close the dialog.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(mActivity)
				.setMessage(mErrorType == ServiceListProvider.ErrorType.DataIntegrityError ? R.string.dataIntegrityErrorMessage : R.string.networkErrorMessage)
				.setPositiveButton(R.string.retryButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// список служб загружается заново, иначе он вернёт прежнюю ошибку
						ServiceListProvider.initializeTaxiService(mActivity.getApplicationContext());
						// The in-progress flag is cleared before the new check is started.
						mActivity.clearNetworkErrorCheckInProgressFlag();
						mActivity.initNetworkErrorCheck(true);
					}
				})
				.setNegativeButton(R.string.closeApplication, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing hands off to the activity, which ends the app.
						mActivity.finishApp();
					}
				})
				.create();
	}
}
