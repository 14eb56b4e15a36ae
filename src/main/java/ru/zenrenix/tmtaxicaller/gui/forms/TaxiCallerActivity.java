package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.PushRegistrationProvider;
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
		startActivity(new Intent(this, ExistingOrdersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	// без запроса авторизации при ошибке загрузки заказов
	public void startExistingOrdersActivityWithoutDialog() {
		startActivity(new Intent(this, ExistingOrdersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra(ExistingOrdersActivity.AUTH_REQUEST_ENABLED_EXTRA, false));
	}

	/**
	 * Вход завершён: устройство регистрируется для push-уведомлений. После входа при создании заказа
	 * экран, которому нужна была авторизация, повторяет запрос сам; после запроса авторизации или
	 * смены профиля заказы нового телефона загружаются на экране текущих заказов.
	 */
	public void afterSuccessAuth(final boolean isLogin) {
		registerPushNotifications(new ToolsLoader.ContinueProcess() {
			@Override
			public void onContinue() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isLogin)
							startExistingOrdersActivity();
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		});
	}

	public void showDeprecatedVersionDialog() {
		showDialogOnUiThread(new ServiceUnavailableDialog(getString(R.string.deprecatedVersionMessage), null));
	}

	// другую службу можно выбрать, только если их несколько
	public void showServiceUnavailableDialog(Customization.ServiceStatus status, SelectNewServiceListener listener) {
		String message = getResources().getStringArray(R.array.serviceStatusMessages)[status.ordinal()];
		showDialogOnUiThread(new ServiceUnavailableDialog(message,
				ServiceListProvider.instance().canSelectService() ? listener : null));
	}

	private void showDialogOnUiThread(final DialogFragment dialog) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(dialog);
			}
		});
	}

	// новый выбор города и службы; выбранная служба загружается с экрана текущих заказов
	public void selectOffice() {
		ServiceListProvider.instance().getCurrentService(this, new ServiceListProvider.ProgramKeyListener() {
			@Override
			public void onSuccess(String programKey) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ExistingOrdersActivity.setFirstCall(true);
						startExistingOrdersActivityWithoutDialog();
					}
				});
			}

			@Override
			public void onError(ServiceListProvider.ErrorType errorType) {
				MessageProvider.showError(TaxiCallerActivity.this, ApiConst.NETWORK_ERROR, null);
			}
		}, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode != ActivityUtils.SELECT_CITY_REQUEST && requestCode != ActivityUtils.SELECT_SERVICE_REQUEST)
			return;

		ServiceListProvider provider = ServiceListProvider.instance();
		if (resultCode == RESULT_OK) {
			if (requestCode == ActivityUtils.SELECT_CITY_REQUEST)
				provider.onSelectCity(data.getStringExtra(ServiceListProvider.SELECTED_CITY));
			else
				provider.setSelectedService(data.getStringExtra(ServiceListProvider.SELECTED_SERVICE));
		} else if (requestCode == ActivityUtils.SELECT_SERVICE_REQUEST && provider.canSelectCity()) {
			// отказ от выбора службы возвращает к выбору города
			provider.selectCity();
		}
	}

	public void registerPushNotifications(ToolsLoader.ContinueProcess continueProcess) {
		PushRegistrationProvider.instance(this).register(continueProcess);
	}

	/**
	 * Последнее известное местоположение устройства; когда оно есть, вызывается setupLocation.
	 * Как и подключение к службе местоположения, это происходит после onCreate.
	 */
	protected void buildGoogleApiClient() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				try {
					for (String provider : locationManager.getProviders(true)) {
						Location location = locationManager.getLastKnownLocation(provider);
						if (location != null && (mLastLocation == null || location.getTime() > mLastLocation.getTime()))
							mLastLocation = location;
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				if (mLastLocation != null && !isFinishing())
					setupLocation();
			}
		});
	}

	protected void setupLocation() {
	}
}
