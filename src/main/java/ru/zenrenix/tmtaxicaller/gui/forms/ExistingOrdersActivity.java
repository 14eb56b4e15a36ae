/*
 * Chooses the first screen the user sees by loading service settings when needed, checking
 * authorization and fetching the user's current orders. It then opens the single in-process order,
 * starts a new order, or shows a list of orders to pick from. The main path is onResume, then
 * initNetworkErrorCheck (through ToolsLoader) or onDefaultResume, then callLoadOrders, an
 * OrdersLoader callback, processOrders and setupView. A shared wait dialog is shown at the start
 * of the path and closed by closeDialog, and mNetworkErrorCheckInProgress stops a second settings
 * load from starting while one is running. Load failures go through processLoadOrdersError, which
 * asks for an auth code or starts a new order. Started with EXIT_EXTRA, the activity only finishes
 * and can kill its process in onDestroy.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.OrdersLoader;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class ExistingOrdersActivity extends TaxiCallerActivity {
    /**
     * When this extra is false, a failed order load never leads to an auth code request; it
     * defaults to true.
     */
    public static final String AUTH_REQUEST_ENABLED_EXTRA = "authRequestEnabled";
    public static final String EXIT_EXTRA = "exitExtra";
    /**
     * Read only on the exit path, where it defaults to true.
     */
    public static final String PERFORM_KILL_EXTRA = "perform_kill_extra";
    private Order[] mOrders;
    /**
     * Static and volatile, so it is shared by every instance and read across threads; each default
     * resume clears it.
     */
    private static volatile boolean mNeedGoToOrderList = false;
    /**
     * Static flag: while true, onResume reloads all systems first; setFirstCall sets it from
     * outside, and every load attempt clears it.
     */
    private static boolean mFirstCall = false;
    /**
     * Non-null while the wait dialog is shown; closeDialog uses null to avoid dismissing twice.
     */
    private WaitForOrdersDialog mProgressDialog = null;
    private RelativeLayout mLayout;
    private boolean performKill = false;
    /**
     * Guards createNewOrder, so the empty-list, error and single-order paths start only one
     * new-order screen per resume; onDefaultResume resets it.
     */
    private boolean mNewOrderCreated;
    /**
     * True from the start of a ToolsLoader run until it succeeds or a new service is picked; while
     * it is set, onResume starts nothing.
     */
    private boolean mNetworkErrorCheckInProgress = false;
    private boolean mAuthRequestEnabled = true;

    //++ Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuthRequestEnabled = getIntent().getBooleanExtra(AUTH_REQUEST_ENABLED_EXTRA, true);
        // Calling finish() inside onCreate makes Android skip onStart and onResume and go to
        // onDestroy, so the null mLayout is never used and performKill takes effect there.
        if (getIntent().getBooleanExtra(EXIT_EXTRA, false)) {
            finish();
            performKill = getIntent().getBooleanExtra(PERFORM_KILL_EXTRA, true);
        } else {
            setContentView(R.layout.activity_existing_orders);
            mLayout = (RelativeLayout) findViewById(R.id.existingOrdersLayout);
        }
    }

    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    /**
     * Runs only when no check is in progress. useLastKey is passed to ToolsLoader. On success it
     * clears the flag and goes on to onDefaultResume(false), because the dialog is already shown.
     * When the service is disabled, the user picks another service and the check restarts with
     * useLastKey false. A deprecated version or an error closes the dialog and shows its own
     * dialog, and the flag is left set here.
     */
    public void initNetworkErrorCheck(final boolean useLastKey) {
        if (!mNetworkErrorCheckInProgress) {
            mProgressDialog = new WaitForOrdersDialog();
            showDialog(mProgressDialog);
            mNetworkErrorCheckInProgress = true;
            ToolsLoader.loadAllSystems(ExistingOrdersActivity.this, useLastKey, new ToolsLoader.LoadListener() {
                @Override
                public void onSuccess() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearNetworkErrorCheckInProgressFlag();
                            onDefaultResume(false);
                        }
                    });
                }

                @Override
                public void onServiceDisabled(Customization.ServiceStatus status) {
                    showServiceUnavailableDialog(status, new SelectNewServiceListener() {
                        @Override
                        public void onSelect() {
                            // Posting runs the reset and restart on the looper of the calling
                            // thread, after the selection callback has returned.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    mNetworkErrorCheckInProgress = false;
                                    dismissDialog();
                                    initNetworkErrorCheck(false);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onDeprecatedVersion() {
                    closeDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDeprecatedVersionDialog();
                        }
                    });
                }

                @Override
                public void onError(final ServiceListProvider.ErrorType errorType) {
                    closeDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDialog(new NetworkErrorDialog(ExistingOrdersActivity.this, errorType));
                        }
                    });
                }
            });
        }
    }

    /**
     * Pass false when the caller already shows a wait dialog. The new-order guard and the
     * go-to-list flag are reset before loading.
     */
    private void onDefaultResume(boolean needShowDialog) {
        if (needShowDialog) {
            mProgressDialog = new WaitForOrdersDialog();
            showDialog(mProgressDialog);
        }

        mNewOrderCreated = false;

        setNeedGoToOrderList(false);
        callLoadOrders();
        mFirstCall = false;
    }

    /**
     * Runs a silent auth check. On success mFirstCall picks the first-time load or the normal
     * load; on failure the error code goes to processLoadOrdersError.
     */
    private void callLoadOrders() {
        ApiWrapper.silentCheckAuth(this, new ApiWrapper.CheckAuthListener() {
            @Override
            public void onSuccess() {
                if (mFirstCall)
                    loadExistingOrdersAtFirstTime();
                else
                    loadExistingOrders();
                mFirstCall = false;
            }

            @Override
            public void onError(int errorCode) {
                processLoadOrdersError(errorCode);
                mFirstCall = false;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout stays hidden until setupView finds orders to show, so it is never seen when
        // the flow moves straight to another screen.
        mLayout.setVisibility(View.INVISIBLE);
        if (!mNetworkErrorCheckInProgress) {
            // Systems are reloaded when this is the first call or the customization is not loaded
            // yet; otherwise orders load directly with a fresh dialog.
            if (mFirstCall || !Customization.isLoaded()) {
                initNetworkErrorCheck(true);
            } else {
                onDefaultResume(true);
                TimeUtils.init(this);
            }
        }
    }
    //-- Lifecycle

    //++ User interface actions
    private void setupView() {
        // Runs on the UI thread: list, query text, controls, then the layout is revealed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupOrderList();
                setupOrdersQuery();
                setupControls();
                mLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupControls() {
        // With exactly one order, an in-process order is opened; any other state starts a new
        // order. With more than one order the user picks from the list, and with none
        // setupOrdersQuery has already started a new order.
        final boolean singleOrder = mOrders.length == 1;
        if (singleOrder) {
            if (mOrders[0].getState().isInProcess())
                openOrder(0);
            else
                createNewOrder();
        }
    }

    /**
     * With zero or one order the query text is hidden. With no order a new order is requested;
     * with one, setupControls chooses the screen.
     */
    private void setupOrdersQuery() {
        TextView orderInfo = (TextView) findViewById(R.id.existingOrdersInfo);
        switch (mOrders.length) {
            case 1:
            case 0:
                orderInfo.setVisibility(View.INVISIBLE);
                if (mOrders.length == 0)
                    createNewOrder();
                break;
            default:
                orderInfo.setText(getString(R.string.existingManyOrdersQuery, mOrders.length,
                        StringUtils.getWordByCount(mOrders.length, getResources().getStringArray(R.array.current)),
                        StringUtils.getWordByCount(mOrders.length, getResources().getStringArray(R.array.order))));
                orderInfo.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void handleCreateNewOrder(View sender) {
        createNewOrder();
    }

    /**
     * With the map enabled, the map screen is opened and its result is awaited as
     * NEW_ORDER_REQUEST; otherwise NewOrderInfoActivity.createOrder is called with no address.
     */
    public void createNewOrder() {
        if(!mNewOrderCreated) {
            mNewOrderCreated = true;
            if (Customization.isMapEnabled()) {
                final Intent intent = new Intent(this, NewOrderMapActivity.class);
                startActivityForResult(intent, ActivityUtils.NEW_ORDER_REQUEST);
            } else
                NewOrderInfoActivity.createOrder(this, null, null);
        }
    }

    private void setupOrderList() {
        ListView ordersListView = (ListView) findViewById(R.id.ordersListView);
        // Visible only with two or more orders. ArrayAdapter writes each Order's toString() into
        // the orderTitle view, and the list is then sized to its content width.
        ordersListView.setVisibility(mOrders.length > 1 ? View.VISIBLE : View.INVISIBLE);
        ordersListView.setAdapter(new ArrayAdapter(this, R.layout.list_item_existing_order_info, R.id.orderTitle, mOrders));
        ViewUtils.setListViewWidthByContent(ordersListView);
        ordersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                openOrder(position);
            }
        });
    }

    /**
     * Passes the order id under "order_id" and waits for the result as ORDER_INFO_REQUEST.
     */
    private void openOrder(int position) {
        final Intent intent = new Intent(this, OrderInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("order_id", mOrders[position].getId());
        intent.putExtras(bundle);
        startActivityForResult(intent, ActivityUtils.ORDER_INFO_REQUEST);
    }
    //-- User interface actions

    //++ Model manipulation
    private void loadExistingOrdersAtFirstTime() {
        mFirstCall = false;
        OrdersLoader.instance(this).load();
        OrdersLoader.instance(this).getResult(new OrdersLoader.FinishLoad() {

            @Override
            public void onSuccessful() {
                // The orders are read from the loader's instance, and the dialog is closed before
                // processOrders decides the screen.
                mOrders = OrdersLoader.instance(ExistingOrdersActivity.this).getOrders();
                closeDialog();
                processOrders();
            }

            @Override
            public void onError(int errorCode) {
                processLoadOrdersError(errorCode);
            }
        });
    }

    protected void processLoadOrdersError(int errorCode) {
        closeDialog();
        // The auth code is requested only if there is a stored phone number or name, requests are
        // enabled, and errorCode is not NETWORK_ERROR. In every other case the user goes on to a new order.
        if (isProfileDataPresent() && isAuthRequestEnabled() && errorCode != ApiConst.NETWORK_ERROR)
            ApiWrapper.requestAuthCode(this);
        else
            createNewOrder();
    }

    /**
     * Asks isAuthorized first; an unauthorized user goes straight to a new order without passing
     * through processLoadOrdersError.
     */
    private void loadExistingOrders() {
        ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    OrdersLoader.instance(ExistingOrdersActivity.this).load();
                    OrdersLoader.instance(ExistingOrdersActivity.this).getResult(new OrdersLoader.FinishLoad() {
                        @Override
                        public void onSuccessful() {
                            mOrders = OrdersLoader.instance(ExistingOrdersActivity.this).getOrders();
                            closeDialog();
                            processOrders();
                        }

                        @Override
                        public void onError(int errorCode) {
                            processLoadOrdersError(errorCode);
                        }
                    });
                } else {
                    createNewOrder();
                }
            }
        });
    }

    private boolean isAuthRequestEnabled() {
        return mAuthRequestEnabled;
    }

    /**
     * A phone number counts only if it is non-empty after cleanPhoneNumber, and a name only if it
     * is non-empty after trim; for example, a name of two spaces and a null phone number gives
     * false.
     */
    private boolean isProfileDataPresent() {
        SettingsProvider sp = new SettingsProvider(this);
        return (sp.getPhoneNumber() != null && StringUtils.cleanPhoneNumber(sp.getPhoneNumber()).length() != 0)
                || (sp.getUserName() != null && sp.getUserName().trim().length() != 0);
    }

    /**
     * Posts to the UI thread, so loader callbacks on other threads can call it. Dismiss exceptions
     * are printed and ignored, and clearing the reference makes a second call do nothing.
     */
    private void closeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    try {
                        dismissDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * A null or empty order array starts a new order; otherwise setupView builds the screen.
     */
    private void processOrders() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mOrders != null) && (mOrders.length > 0)) {
                    setupView();
                } else {
                    createNewOrder();
                }
            }
        });
    }
    //-- Model manipulation

    public static boolean needGoToOrderList() {
        return mNeedGoToOrderList;
    }

    public static void setNeedGoToOrderList(boolean needGoToOrderList) {
        mNeedGoToOrderList = needGoToOrderList;
    }

    public static void setFirstCall(boolean value) { mFirstCall = value;}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After the exit path, the app's own process is killed once destruction finishes.
        if (performKill) {
            final int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * Public, so code outside this class can clear the flag and let the next onResume start a new
     * check.
     */
    public void clearNetworkErrorCheckInProgressFlag() {
        mNetworkErrorCheckInProgress = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from SELECT_CITY_REQUEST finishes this screen. A cancel from SELECT_SERVICE_REQUEST
        // does so only when no city can be selected. Every other result goes to the base class.
        if (resultCode == RESULT_CANCELED && isOfficeSelectionCancelled(requestCode)) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * canSelectCity is checked only for the service request.
     */
    private boolean isOfficeSelectionCancelled(int requestCode) {
        return requestCode == ActivityUtils.SELECT_CITY_REQUEST ||
                (requestCode == ActivityUtils.SELECT_SERVICE_REQUEST &&
                !ServiceListProvider.instance().canSelectCity());
    }
}
