/*
 * Base activity for the app's screens. It restarts the app through ExistingOrdersActivity when
 * settings are not loaded. It wraps each screen's layout with a side menu panel that the home
 * button and the back key toggle. It tracks one shown dialog and closes it before showing the
 * next. It also builds the intents that return to or exit through ExistingOrdersActivity, routes
 * city and service selection results to ServiceListProvider, and reads the last known location for
 * subclasses that override setupLocation.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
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

	/**
	 * Can be null; setContentView checks it before use.
	 */
	protected ActionBar mActionBar;
	/**
	 * The newest fix from the enabled providers, filled in by loadLastLocation.
	 */
	protected Location mLastLocation;

	// диалог, который показан сейчас
	private DialogFragment mDialog;

	// боковое меню: панель поверх содержимого, открывается кнопкой в заголовке
	private ListView mDrawer;
	private ArrayAdapter<CommonMenuHandler.CommonMenuItem> mDrawerItems;
	private CommonMenuHandler mMenuHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar = getActionBar();

		// без загруженных настроек службы приложение запускается заново
		if (needCustomizationForStart() && !Customization.isLoaded()) {
			ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());
			ExistingOrdersActivity.setFirstCall(true);
			startExistingOrdersActivity();
			// onCreate still returns normally after finish, so subclasses must check isFinishing
			// before setting up views, as SelectAddressActivity does.
			finish();
		}
	}

	/**
	 * Returning false lets a screen open even when settings are not loaded.
	 */
	protected boolean needCustomizationForStart() {
		return true;
	}

	/**
	 * Passed to CommonMenuHandler when the side menu is built.
	 */
	protected int getIgnoredMenuItemId() {
		return 0;
	}

	protected boolean isNavigationDrawerEnabled() {
		return true;
	}

	public boolean isNavigationDrawerOpened() {
		// The panel counts as open only while it is visible; it is hidden with GONE and never
		// removed.
		return mDrawer != null && mDrawer.getVisibility() == View.VISIBLE;
	}

	// содержимое экрана помещается под боковое меню, если экран его показывает
	@Override
	public void setContentView(int layoutResID) {
		// Screens without the menu get their layout as is and leave mDrawer null. In that case
		// onOptionsItemSelected and the open check fall through.
		if (!isNavigationDrawerEnabled()) {
			super.setContentView(layoutResID);
			return;
		}
		super.setContentView(R.layout.navigation_drawer);
		// The screen's own layout is attached inside the menu layout's content area.
		getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.drawerContent));
		mMenuHandler = new CommonMenuHandler(this, getIgnoredMenuItemId());
		mDrawer = (ListView) findViewById(R.id.drawerList);
		// Each row is the simple list text view, filled with the item's title and with its icon on
		// the left.
		mDrawerItems = new ArrayAdapter<CommonMenuHandler.CommonMenuItem>(this, R.layout.list_item_simple) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getItem(position).getTitle());
				view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).getIconId(), 0, 0, 0);
				return view;
			}
		};
		mDrawer.setAdapter(mDrawerItems);
		mDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The panel is hidden before the item is handled, so it is already closed whatever
				// the handler opens.
				mDrawer.setVisibility(View.GONE);
				mMenuHandler.handle(mDrawerItems.getItem(position));
			}
		});
		if (mActionBar != null)
			mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button on a screen with the side menu toggles the menu; every other item
		// goes to the default handling.
		if (mDrawer == null || item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);
		if (isNavigationDrawerOpened())
			mDrawer.setVisibility(View.GONE);
		else
			openNavigationDrawer();
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open menu first; only the next press leaves the screen.
		if (isNavigationDrawerOpened())
			mDrawer.setVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	// пункт баланса виден, когда служба ответит, что клиенту доступны бонусы или безналичная оплата
	private void openNavigationDrawer() {
		// The menu is filled and shown at once. When the balance check answers, the list is
		// rebuilt on the UI thread so that the balance item reflects the answer.
		mMenuHandler.checkBalanceItem(new CommonMenuHandler.ResultListener() {
			@Override
			public void onResult(CommonMenuHandler.CommonMenuItem item) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshNavigationDrawer();
					}
				});
			}
		});
		refreshNavigationDrawer();
		mDrawer.setVisibility(View.VISIBLE);
	}

	private void refreshNavigationDrawer() {
		// Menu order is main items, service selection items, the profile item, then exit items;
		// hidden items are skipped.
		mDrawerItems.clear();
		List<CommonMenuHandler.CommonMenuItem> items = new ArrayList<>(mMenuHandler.getMainItems());
		items.addAll(mMenuHandler.getSelectServiceItems());
		items.add(mMenuHandler.getProfileItem());
		items.addAll(mMenuHandler.getExitItems());
		for (CommonMenuHandler.CommonMenuItem item : items)
			if (item.isVisible())
				mDrawerItems.add(item);
	}

	public boolean isSupportingActivity() {
		return false;
	}

	public void showDialog(DialogFragment dialog) {
		// Closing the previous tracked dialog first leaves one open at a time.
		// dismissAllowingStateLoss also works after the activity state has been saved.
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
		SimpleConfirmationDialog.show(this, new SimpleConfirmationDialog.DefaultOnConfirmDialogWithCancel() {
			@Override
			public void onConfirm(DialogFragment dialog) {
				dismissDialog();
				// Both the confirmation dialog and every activity are closed, while the process
				// keeps running.
				finishAllActivities();
			}
		}, R.string.confirmCloseApplicationMessage);
	}

	// экран текущих заказов, открытый поверх остальных, закрывает их все и завершает процесс
	public void finishApp() {
		startActivity(getExitIntent());
	}

	// то же, но процесс остаётся
	public void finishAllActivities() {
		startActivity(getExitIntent().putExtra(ExistingOrdersActivity.PERFORM_KILL_EXTRA, false));
	}

	private Intent getExitIntent() {
		return getExistingOrdersIntent().putExtra(ExistingOrdersActivity.EXIT_EXTRA, true);
	}

	// экран текущих заказов, открытый поверх остальных
	private Intent getExistingOrdersIntent() {
		// With CLEAR_TOP, activities above an existing orders screen in the task are finished, and
		// that screen receives the intent.
		return new Intent(this, ExistingOrdersActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public void startExistingOrdersActivity() {
		startActivity(getExistingOrdersIntent());
	}

	// без запроса авторизации при ошибке загрузки заказов
	public void startExistingOrdersActivityWithoutDialog() {
		startActivity(getExistingOrdersIntent().putExtra(ExistingOrdersActivity.AUTH_REQUEST_ENABLED_EXTRA, false));
	}

	/**
	 * Вход завершён: устройство регистрируется для push-уведомлений. После входа при создании заказа
	 * экран, которому нужна была авторизация, повторяет запрос сам; после запроса авторизации или
	 * смены профиля заказы нового телефона загружаются на экране текущих заказов.
	 */
	public void afterSuccessAuth(final boolean isLogin) {
		// The OK result and finish happen only after push registration reports back through
		// ContinueProcess. When isLogin is false, the orders screen is opened first.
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
		// With no listener, the dialog offers only closing the application.
		showDialogOnUiThread(new ServiceUnavailableDialog(getString(R.string.deprecatedVersionMessage), null));
	}

	// другую службу можно выбрать, только если их несколько
	public void showServiceUnavailableDialog(Customization.ServiceStatus status, SelectNewServiceListener listener) {
		// The message is picked by the status ordinal, so serviceStatusMessages must hold one
		// message per ServiceStatus constant, in the same order.
		String message = getResources().getStringArray(R.array.serviceStatusMessages)[status.ordinal()];
		showDialogOnUiThread(new ServiceUnavailableDialog(message,
				ServiceListProvider.instance().canSelectService() ? listener : null));
	}

	private void showDialogOnUiThread(final DialogFragment dialog) {
		// Posting to the UI thread lets callers on other threads show dialogs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(dialog);
			}
		});
	}

	// новый выбор города и службы; выбранная служба загружается с экрана текущих заказов
	public void selectOffice() {
		// On success the orders screen restarts as a first call without the authorization prompt;
		// on failure a network error message is shown.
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

		// Other request codes are left to the subclasses that issued them.
		if (requestCode != ActivityUtils.SELECT_CITY_REQUEST && requestCode != ActivityUtils.SELECT_SERVICE_REQUEST)
			return;

		ServiceListProvider provider = ServiceListProvider.instance();
		// An OK result passes the chosen city or service to the provider.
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
	protected void loadLastLocation() {
		// The Handler is created on the calling thread, which therefore needs a Looper; the UI
		// thread has one.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				try {
					// Only enabled providers are asked, and the fix with the latest time wins. For
					// example, fixes at 10 s and 20 s leave the 20 s one. A missing location
					// permission throws SecurityException, which is logged and leaves
					// mLastLocation unchanged.
					for (String provider : locationManager.getProviders(true)) {
						Location location = locationManager.getLastKnownLocation(provider);
						if (location != null && (mLastLocation == null || location.getTime() > mLastLocation.getTime()))
							mLastLocation = location;
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				// No callback runs while the screen is finishing or when no fix was found.
				if (mLastLocation != null && !isFinishing())
					setupLocation();
			}
		});
	}

	/**
	 * Empty by default; subclasses override it to use mLastLocation.
	 */
	protected void setupLocation() {
	}
}
