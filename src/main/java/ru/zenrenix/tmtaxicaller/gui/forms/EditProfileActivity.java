/*
 * Lets the user enter or change the name and phone number used for taxi orders, then authenticates
 * them with those values. onCreate reads the launch flags and the stored profile, then runs setup
 * immediately or after ToolsLoader loads customization. confirmChangeProfile saves the fields,
 * clears the auth token and tries fastAuth. If that fails, it requests an SMS code and opens
 * ConfirmAuthActivity, whose successful result closes this screen. The back and exit handlers
 * compare the fields with the stored settings and with the values read at creation. They decide
 * whether to warn about lost data or authentication and whether to restore the old values.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.gui.misc.PhoneNumberWatcher;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.PushRegistrationProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class EditProfileActivity extends TaxiCallerActivity
{
	private boolean isAuthRequest;
	private boolean isAuthRequestFromLogin;
	private boolean isLogin;
	private ClearableAutoCompleteTextView mPhoneNumberEdit;
	private ClearableAutoCompleteTextView mUserNameEdit;
	/**
	 * Static, so a true value set by one instance after a successful code request is still seen by
	 * later instances of this screen.
	 */
	private static boolean mIsAuthRequested = false;
	/**
	 * Snapshot of the stored profile taken in onCreate; revertFields writes it back, and the
	 * change checks compare against it.
	 */
	private String oldPhoneNumber;
	private String oldUserName;
	/**
	 * Read by onLeaveActivity to decide whether to report PHONE_CHANGED_CODE as the result.
	 */
	private boolean mPhoneModified = false;

	public static void show(Activity context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		context.startActivityForResult(intent, ActivityUtils.PROFILE_EDIT_REQUEST);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());

		Intent myIntent = getIntent();
		isLogin = myIntent.getBooleanExtra(ActivityUtils.DO_LOGIN, false);
		isAuthRequest = myIntent.getBooleanExtra(ActivityUtils.DO_AUTH_REQUEST, false);
		String orderId = myIntent.getStringExtra("order_id");

		// Must run before the next lines, because isAuthRequestFromLogin depends on the stored
		// name and phone being non-empty.
		readData();

		// Any non-null order_id counts as an auth request; its value is not used.
		isAuthRequest = isAuthRequest || (orderId != null);
		isAuthRequestFromLogin = isLogin && !StringUtils.isEmpty(oldPhoneNumber) && !StringUtils.isEmpty(oldUserName);

		//initCustomization
		if (Customization.isLoaded()) {
			setup();
		} else {
			// Every listener callback hops to the UI thread, because setup inflates views and the
			// other outcomes close or warn through the UI.
			ToolsLoader.loadCurrentSystem(this, new ToolsLoader.LoadListener() {
				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setup();
						}
					});
				}

				@Override
				public void onServiceDisabled(final Customization.ServiceStatus serviceStatus) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishApp();
						}
					});
				}

				@Override
				public void onDeprecatedVersion() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDeprecatedVersionDialog();
						}
					});
				}

				@Override
				public void onError(ServiceListProvider.ErrorType errorType) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							finishApp();
						}
					});
				}
			});
		}
	}

	@Override
	protected boolean needCustomizationForStart() {
		// onCreate loads customization itself when Customization.isLoaded() is false.
		return false;
	}

	private void setup() {
		// The layout must be set before setupControls looks up the edit fields.
		setContentView(R.layout.activity_edit_profile);

		// For an auth request, or a login with a saved profile, the user is asked up front to
		// confirm and re-authenticate with the prefilled values.
		if (isAuthRequest || isAuthRequestFromLogin) {
			SimpleConfirmationDialog.show(this,
					new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
						@Override
						public void onConfirm(DialogFragment dialog) {
							confirmChangeProfile();
							dismissDialog();
						}
					}, R.string.authRequestMessage, R.string.continueButton);
		}

		if (isLogin) {
			mActionBar.setTitle(R.string.title_activity_login);
		}

		setupControls();
	}

	private void readData() {
		SettingsProvider settingsProvider = new SettingsProvider(this);

		oldUserName = settingsProvider.getUserName();
		oldPhoneNumber = settingsProvider.getPhoneNumber();
	}

	private void setupControls() {
		mUserNameEdit = (ClearableAutoCompleteTextView) findViewById(R.id.userNameEdit);
		mUserNameEdit.setText(oldUserName);
		ViewUtils.clearErrorOnEdit(mUserNameEdit);

		mPhoneNumberEdit = (ClearableAutoCompleteTextView) findViewById(R.id.phoneNumberEdit);
		mPhoneNumberEdit.setText(oldPhoneNumber);
		mPhoneNumberEdit.setHint(Customization.getPhoneHint());
		PhoneNumberWatcher.setupPhoneEdit(mPhoneNumberEdit);

		mUserNameEdit.requestFocus();
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuEditProfile;
	}

	/**
	 * Compares the on-screen fields with the currently stored settings, not with the snapshot.
	 * Phones are compared after cleanPhoneNumber, so formatting differences that function strips
	 * are not a change. Names must match exactly.
	 */
	private boolean isDataChanged() {
		SettingsProvider settingsProvider = new SettingsProvider(this);

		String newUserName = mUserNameEdit.getEditableText().toString();
		String newPhoneNumber = mPhoneNumberEdit.getEditableText().toString();

		return !StringUtils.cleanPhoneNumber(newPhoneNumber).equals(StringUtils.cleanPhoneNumber(settingsProvider.getPhoneNumber()))
				|| !newUserName.equals(settingsProvider.getUserName());
	}

	/**
	 * True when a change has already been saved but nothing further is pending on screen. Example:
	 * the snapshot name is "Ann", confirm stored "Bob", and the field still reads "Bob"; the
	 * stored value differs from the snapshot and isDataChanged is false, so the result is true.
	 */
	private boolean isDataChangedAndCommitted() {
		SettingsProvider settingsProvider = new SettingsProvider(this);

		boolean uncommittedChanges = isDataChanged();

		return (!oldUserName.equals(settingsProvider.getUserName())
				|| !oldPhoneNumber.equals(settingsProvider.getPhoneNumber())) && !uncommittedChanges;
	}

    private boolean isPhoneNumberChanged(){
        return !StringUtils.cleanPhoneNumber(oldPhoneNumber).equals(StringUtils.cleanPhoneNumber(mPhoneNumberEdit.getText().toString()));
    }

	public void handleSendCode(View view) {
		// An extra warning is shown only to an already-authorized user with active orders who is
		// changing the phone outside login.
		if (ApiWrapper.isTokenPresent(this) && OrderList.hasActiveOrders() && !isLogin && isPhoneNumberChanged()) {

			SimpleConfirmationDialog.show(this,
					new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
						@Override
						public void onConfirm(DialogFragment dialog) {
							dismissDialog();
							confirmChangeProfile();
						}
					}, R.string.confirmChangePhoneNumber);
		} else {
			confirmChangeProfile();
		}
	}

	/**
	 * Runs only when both required fields pass validation. The profile is saved and the token
	 * cleared before fastAuth, so authentication uses the new values.
	 */
	public void confirmChangeProfile() {
		if (ViewUtils.checkRequiredEdit(this, mUserNameEdit,
				R.string.errorNeedSetUserName)
				&& ViewUtils.checkRequiredEdit(this, mPhoneNumberEdit,
				R.string.errorNeedSetPhoneNumber)) {

			SettingsProvider settingsProvider = new SettingsProvider(this);

			String newUserName = mUserNameEdit.getEditableText().toString();
			String newPhoneNumber = mPhoneNumberEdit.getEditableText().toString();

			settingsProvider.setUserName(newUserName);
			settingsProvider.setPhoneNumber(newPhoneNumber);

			settingsProvider.setAuthToken("");
			PushRegistrationProvider.instance(this).clearPushRegistrationIfNeeded();

			ApiWrapper.fastAuth(this, new ApiWrapper.FinishAuthListener() {
				@Override
				public void onBeforeUpdateToken() {
				}

				@Override
				public void onSuccess() {
					afterSuccessAuth(isLogin);
				}

				@Override
				public boolean onError(int ignoreCode) {
					boolean result = true;

					if (!ApiWrapper.checkRequestSmsTime(EditProfileActivity.this, true)) {
						result = false;
					} else {
						callStartAuth();
					}
					return result;
				}
			});
		}
	}

	private void callStartAuth() {
		ApiWrapper.startAuth(this, new ApiWrapper.StartAuthListener() {
			@Override
			public boolean onSuccess() {
				// Makes later back and exit handling treat the session as mid-authentication.
				mIsAuthRequested = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(EditProfileActivity.this, ConfirmAuthActivity.class);
						intent.putExtra(ActivityUtils.DO_LOGIN, isLogin);

						startActivityForResult(intent, ActivityUtils.CONFIRM_AUTH_REQUEST);
					}
				});

				MessageProvider.showMessage(EditProfileActivity.this,
						R.string.codeRequestedSuccessfully);

				return true;
			}

			@Override
			public void onTooOftenSmsQuery() {
			}
		});
	}

	/**
	 * Restores only the stored name and phone from the snapshot; the cleared auth token is not
	 * restored.
	 */
	public void revertFields() {
		SettingsProvider settingsProvider = new SettingsProvider(this);

		settingsProvider.setUserName(oldUserName);
		settingsProvider.setPhoneNumber(oldPhoneNumber);
	}

	protected void onLeaveActivity() {
		if (isPhoneModified()) {
			// PHONE_CHANGED_CODE is set only when mPhoneModified is true. Nothing here sets it,
			// so it stays false.
			setResult(ActivityUtils.PHONE_CHANGED_CODE);
		}

	}

	private boolean isPhoneModified() {
		return mPhoneModified;
	}

	/**
	 * Three cases. If unsaved edits are on screen, ask before discarding them. If nothing was
	 * saved and no code was requested, revert and leave quietly. Otherwise, ask the server whether
	 * the saved profile is still authorized.
	 */
	private void handleBackButton() {
		final SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel onConfirmDialog =
				new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
					@Override
					public void onConfirm(DialogFragment dialog) {
						dismissDialog();
						revertFields();

						onLeaveActivity();
						finish();
					}
				};

		if (isDataChanged()) {
			SimpleConfirmationDialog.show(this, onConfirmDialog, R.string.confirmLossProfileData);
		} else if (!isDataChangedAndCommitted() && !isAuthRequested()) {
			revertFields();
			onLeaveActivity();

			// When opened as an auth request, leaving goes to the existing orders screen instead
			// of simply closing.
			if (isAuthRequest)
				startExistingOrdersActivityWithoutDialog();
			else
				finish();
		} else {
			ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
				@Override
				public void onResult(boolean result) {
					// Not authorized means the saved change would lose authentication, so the user
					// must confirm. Authorized, the saved profile stays.
					if (!result) {
						SimpleConfirmationDialog.show(EditProfileActivity.this, onConfirmDialog,
								R.string.confirmLossAuthentication);
					} else {
						onLeaveActivity();

						finish();
					}
				}
			});
		}

		// Runs in every case, right away, before any dialog choice or the asynchronous
		// isAuthorized answer arrives.
		if (ApiWrapper.isTokenPresent(this)) {
			ExistingOrdersActivity.setNeedGoToOrderList(true);
		}
	}

	private boolean isAuthRequested() {
		return mIsAuthRequested;
	}

	@Override
	public void onBackPressed() {
		// An open navigation drawer takes the back press first; the profile checks run only when
		// it is closed.
		if (isNavigationDrawerOpened()) {
			super.onBackPressed();
			return;
		}

		handleBackButton();
	}

	@Override
	public void onExit() {
		// Both unsaved and saved-but-unconfirmed changes get the lost-data warning. Confirming
		// reverts the stored profile before all activities are closed.
		if (isDataChanged() || isDataChangedAndCommitted()) {
			SimpleConfirmationDialog.show(this,
					new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
						@Override
						public void onConfirm(DialogFragment dialog) {
							dismissDialog();
							revertFields();
							finishAllActivities();
						}
					}, R.string.confirmLossProfileDataOnExit);
		} else if (isAuthRequested()) {
			SimpleConfirmationDialog.show(this,
					new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
						@Override
						public void onConfirm(DialogFragment dialog) {
							dismissDialog();
							revertFields();
							finishAllActivities();
						}
					}, R.string.confirmLossAuthenticationOnExit);
		} else {

			showDialog(new ConfirmCloseApplicationDialogOnEdit(this, R.string.confirmCloseApplicationMessage));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful ConfirmAuthActivity closes this screen. Other results
		// return to editing.
		if (requestCode == ActivityUtils.CONFIRM_AUTH_REQUEST &&
				resultCode == RESULT_OK
				) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
