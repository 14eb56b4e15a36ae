package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

/**
 * Базовый экран приложения: окно диалога, меню, местоположение и переходы между экранами.
 */
public class TaxiCallerActivity extends Activity {

	protected ActionBar mActionBar;
	protected Location mLastLocation;

	// диалог, который показан сейчас
	private DialogFragment mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar = getActionBar();

		// без загруженных настроек службы приложение запускается заново
		if (needCustomizationForStart() && !Customization.isLoaded()) {
			ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());
			ExistingOrdersActivity.setFirstCall(true);
			startActivity(new Intent(this, ExistingOrdersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
	}

	protected boolean needCustomizationForStart() {
		return true;
	}

	protected int getIgnoredMenuItemId() {
		return 0;
	}

	protected boolean isNavigationDrawerEnabled() {
		return true;
	}

	public boolean isNavigationDrawerOpened() {
		return false;
	}

	public boolean isSupportingActivity() {
		return false;
	}

	public void showDialog(DialogFragment dialog) {
		dismissDialog();
		mDialog = dialog;
		dialog.show(getFragmentManager(), null);
	}

	public void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismissAllowingStateLoss();
			mDialog = null;
		}
	}

	public void onExit() {
	}

	public void finishApp() {
		finish();
	}

	public void finishAllActivities() {
		finish();
	}

	public void startExistingOrdersActivity() {
		startActivity(new Intent(this, ExistingOrdersActivity.class));
	}

	public void startExistingOrdersActivityWithoutDialog() {
		startExistingOrdersActivity();
	}

	public void afterSuccessAuth(boolean isLogin) {
		finish();
	}

	public void showDeprecatedVersionDialog() {
	}

	public void showServiceUnavailableDialog(Customization.ServiceStatus status, SelectNewServiceListener listener) {
	}

	public void selectOffice() {
	}

	public void registerPushNotifications(ToolsLoader.ContinueProcess continueProcess) {
		continueProcess.onContinue();
	}

	protected void buildGoogleApiClient() {
	}

	protected void setupLocation() {
	}
}
