/*
 * Screen that builds a new taxi order and submits it. onCreate copies a starting address from the
 * intent extras (written by the static createOrder helpers) into the order held by
 * NewOrderFragment, and may add a cost-estimation fragment. A commit runs the checks in
 * OrderChecksManager and then an async chain: isAuthorized, checkExistingOrders, createNewOrder,
 * and on success opens OrderInfoActivity and finishes. If the user is not authorized, checkAuth is
 * started and mNeedCreateOrderIfAuthorized makes the next onResume retry the chain.
 * mIsOrderInProcess, mFirstCall and mOldAuthToken carry state between onCreate, onResume and
 * onPause.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.misc.AddressRequirementsCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.NonStrictOrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.OrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.StrictOrderCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.TimeBeforeNowCheck;
import ru.zenrenix.tmtaxicaller.gui.misc.UnrecognizedAddressesCheck;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class NewOrderInfoActivity extends TaxiCallerActivity
                                  implements ConfirmUnknownAddressListener {
    /**
     * Travels through the intent extras as its ordinal, so reordering the constants changes which
     * address a given extra selects.
     */
    public static enum StartingAddressType {From, To};

    /**
     * Used both when adding the cost fragment and when looking it up in getCostEstimationFragment.
     */
    private static final String COST_ESTIMATION_FRAGMENT_TAG = "COST_ESTIMATION_FRAGMENT_TAG";

    /**
     * Taken from NewOrderFragment in onCreate; every later step reads and edits the order through
     * this reference.
     */
    private Order mOrder;
    private ScrollView mInfoScroll;

    /**
     * Token snapshot taken in onCreate and onPause and compared in onResume to spot a login change
     * while the screen was hidden.
     */
    private String mOldAuthToken;
    /**
     * Set when a commit finds the user unauthorized; the next onResume clears it and repeats the
     * order chain.
     */
    private boolean mNeedCreateOrderIfAuthorized = false;
    /**
     * True from onCreate until the end of the first onResume, so that first resume sets up the
     * view and keeps the in-process flag.
     */
    private boolean mFirstCall = false;

    /**
     * Guards internalCommitNewOrder against starting a second request chain while one is pending.
     */
    private volatile boolean mIsOrderInProcess = false;

    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;

    /**
     * Read once in onCreate; it decides the onBackPressed behaviour.
     */
    private boolean mMapEnabled;

    /**
     * Collects the pickup, destination and every stop, and keeps an address if it is empty but
     * required, or filled in but without a location (&& binds tighter than ||). Example: an empty
     * optional destination is skipped, while a typed pickup with no coordinates is returned.
     */
    public List<Address> getUnrecognizedAddresses() {
        List<Address> allAddresses = new ArrayList<Address>();

        allAddresses.add(mOrder.getFrom());
        allAddresses.add(mOrder.getTo());
        allAddresses.addAll(mOrder.getStopOver().getStops());

        List<Address> result = new ArrayList<Address>();

        for (Address address : allAddresses) {
            if (address.isEmpty() && address.isRequired() || !address.isEmpty() && !address.isLocationDefined()) {
                result.add(address);
            }
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing at this point, the rest of the setup is skipped.
        if (isFinishing())
            return;

        setContentView(getActivityLayout());

        CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);

        mMapEnabled = Customization.isMapEnabled();

        // The fragment is found by id in the layout set above, so setContentView must come first.
        mOrder = getOrderFragment().getOrder();

	    Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // A missing extra reads as 0 and selects From; an int beyond the enum's range would
            // throw here.
            StartingAddressType addressType = StartingAddressType.values()[bundle.getInt(ActivityUtils.ADDRESS_TYPE_PARAM)];

            Address address;

            if (addressType == StartingAddressType.To)
                address = mOrder.getTo();
            else
                address = mOrder.getFrom();

            address.setSource(bundle.getString(ActivityUtils.SOURCE_PARAM));

            // Malformed JSON is only logged and leaves the address without a suggest item.
            String geoInfoJSONString = bundle.getString(ActivityUtils.SUGGEST_ITEM_PARAM);
            if (geoInfoJSONString != null) {
                try {
                    JSONObject json = new JSONObject(geoInfoJSONString);
                    address.setSuggestItem(SuggestItemBuilder.getSuggestItemFromJSON(NewOrderInfoActivity.this, json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Entrance, apartment and comment apply only to the pickup; absent extras become empty
            // strings.
            if (addressType == StartingAddressType.From) {
                mOrder.getFrom().setEntrance(bundle.getString(ActivityUtils.ENTRANCE_PARAM, ""));
                mOrder.getFrom().setApartment(bundle.getString(ActivityUtils.APARTMENT_PARAM, ""));
                mOrder.getFrom().setComment(bundle.getString(ActivityUtils.COMMENT_PARAM, ""));
            }
        }

        // On success the new id is passed as a string under "order_id" and this screen finishes,
        // so back does not return to the draft.
        mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
            @Override
            public void onResult(int orderId) {
                Intent intent = new Intent(NewOrderInfoActivity.this, OrderInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("order_id", Integer.valueOf(orderId).toString());
                intent.putExtras(bundle);
                NewOrderInfoActivity.this.startActivityForResult(intent, ActivityUtils.ORDER_INFO_REQUEST);
                finish();
            }
        };

        // Baseline for the first isAuthTokenChanged call in onResume.
        mOldAuthToken = new SettingsProvider(this).getAuthToken();

        mFirstCall = true;

        mInfoScroll = (ScrollView) findViewById(R.id.infoScroll);

        // Runs before the auto-commit below, so the cost fragment exists even when the order is
        // committed at once.
        insertCostEstimationFragment();

        // Nothing for the user to fill in: commit the order right away
        if (!hasContentToShow())
            internalCommitNewOrder();
    }

    /**
     * True as soon as one part is visible; an order with zero parts counts as empty and is
     * committed at once by onCreate.
     */
    private boolean hasContentToShow() {
        boolean hasContent = false;
        for (int i = 0; i < mOrder.getPartCount(); i++) {
            OrderPart orderPart = mOrder.getPart(i);
            if (orderPart.isVisible()) {
                hasContent = true;
                break;
            }
        }

        return hasContent;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuCreateNewOrder;
    }

    private int getActivityLayout() {
        return R.layout.activity_new_order_info;
    }

    /**
     * The fragment is added only when the layout lacks costEstimationGroup;
     * executePendingTransactions makes it findable by tag right away.
     */
    private void insertCostEstimationFragment() {
        if (Customization.needUseCostEstimation()) {
            View hostView = findViewById(R.id.costEstimationGroup);

            if (hostView == null) {
                getFragmentManager()
                        .beginTransaction()
                        .add(R.id.costEstimationContainer, new CostEstimationFragment(), COST_ESTIMATION_FRAGMENT_TAG)
                        .commit();
            }

            getFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // isAuthTokenChanged also stores the new token, so the cost is refreshed once per change.
        if (isAuthTokenChanged())
            updateEstimatedCost();

        // Any commit still marked in progress is cleared on return, so a flow interrupted by
        // leaving the screen cannot block the next commit attempt. The first resume is no return:
        // a commit that onCreate started is still running.
        if (!mFirstCall)
            mIsOrderInProcess = false;

        // The flag is cleared before the async call so a later resume does not launch the chain
        // again. Unlike internalCommitNewOrder, this path rejects a past order time with a warning
        // before creating the order.
        if (mNeedCreateOrderIfAuthorized) {
            mNeedCreateOrderIfAuthorized = false;

            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value) {
                        ApiWrapper.checkExistingOrders(NewOrderInfoActivity.this, new ApiWrapper.BooleanListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    startExistingOrdersActivity();
                                } else {
                                    if (isOrderTimeBeforeNow(mOrder)) {
                                        WarningDialog.showAlertDialog(NewOrderInfoActivity.this, (R.string.errorInvalidDate));
                                    }
                                    else {
                                        ApiWrapper.createNewOrder(NewOrderInfoActivity.this, mOrder, mCreateNewOrderListener);
                                    }
                                }
                            }
                        });
                    } else {
                        // Not authorized and no wishes to show leaves nothing to do on this
                        // screen, so it closes.
                        if (Customization.areAllOrderWishesHidden(NewOrderInfoActivity.this))
                            finish();
                    }
                }
            });
        } else {
            // With every wish hidden there is nothing to edit, so each ordinary resume runs the
            // checks and commits.
            if (Customization.areAllOrderWishesHidden(this)) {
                onCommitNewOrder();
            }
        }

        // setupView runs on the first resume only.
        if (mFirstCall) {
            getOrderFragment().setupView();
            mFirstCall = false;
        }
    }

    /**
     * Click handler signature; the view argument is ignored.
     */
    public void handleCommitNewOrder(View view) {
        onCommitNewOrder();
    }

    /**
     * internalCommitNewOrder runs only when OrderChecksManager reports that every active check
     * passed or was confirmed.
     */
    private void onCommitNewOrder() {
        OrderChecksManagerCallback orderChecksCallback = new OrderChecksManagerCallback() {
            @Override
            public void onResult(boolean passed) {
                if (passed) {
                    internalCommitNewOrder();
                }
            }
        };

        OrderChecksManager orderChecksManager = new OrderChecksManager(orderChecksCallback);

        orderChecksManager.run();
    }

    /**
     * An order with no time counts as not in the past; the comparison uses the clock at the moment
     * of the call.
     */
    public boolean isOrderTimeBeforeNow(Order order) {
        Date curTime = new Date();
        return order.getTime() != null && order.getTime().getValue().before(curTime);
    }

    /**
     * Callers reach this from onCreate, from the checks and from confirmUnknownAddress; a repeat
     * call while the flag is set does nothing.
     */
    private void internalCommitNewOrder() {
        if (!mIsOrderInProcess) {
            mIsOrderInProcess = true;
            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value) {
                        ApiWrapper.checkExistingOrders(NewOrderInfoActivity.this, new ApiWrapper.BooleanListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result)
                                    startExistingOrdersActivity();
                                else
                                    ApiWrapper.createNewOrder(NewOrderInfoActivity.this, mOrder, mCreateNewOrderListener);

                                // Cleared as soon as createNewOrder is called, not when its result
                                // arrives.
                                mIsOrderInProcess = false;
                            }
                        });
                    } else {
                        mIsOrderInProcess = false;
                        // The flag lets onResume, after the login screen returns, repeat the chain
                        // without the user pressing commit again.
                        mNeedCreateOrderIfAuthorized = true;

                        ApiWrapper.checkAuth(NewOrderInfoActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Returns null if the layout has no fragment with that id; the cast assumes it is a
     * NewOrderFragment.
     */
    public NewOrderFragment getOrderFragment() {
        return (NewOrderFragment) getFragmentManager().findFragmentById(R.id.newOrderFragment);
    }

    /**
     * Always starts from the pickup address; null details are left out so onCreate falls back to
     * empty strings.
     */
    public static void createOrder(Activity context, String orderAddress, SuggestItem suggestItem, String entrance,
                                   String apartment, String comment) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);
        Bundle bundle = prepareData(orderAddress, suggestItem, StartingAddressType.From);
        addIfNotNull(bundle, entrance, ActivityUtils.ENTRANCE_PARAM);
        addIfNotNull(bundle, apartment, ActivityUtils.APARTMENT_PARAM);
        addIfNotNull(bundle, comment, ActivityUtils.COMMENT_PARAM);
        intent.putExtras(bundle);
        context.startActivityForResult(intent, ActivityUtils.NEW_ORDER_REQUEST);
    }

    /**
     * Defaults the starting address to the pickup.
     */
    public static void createOrder(Activity context, String orderAddress, SuggestItem suggestItem) {
        createOrder(context, orderAddress, suggestItem, StartingAddressType.From);
    }

    public static void createOrder(Activity context, String orderAddress, SuggestItem suggestItem, StartingAddressType startingAddressType) {
        Intent intent = new Intent(context, NewOrderInfoActivity.class);
        intent.putExtras(prepareData(orderAddress, suggestItem, startingAddressType));
        context.startActivityForResult(intent, ActivityUtils.NEW_ORDER_REQUEST);
    }

    /**
     * The suggest item is stored as a JSON string and parsed back by onCreate; without one only
     * the source text and address type are passed.
     */
    private static Bundle prepareData(String orderAddress, SuggestItem suggestItem,
                                      StartingAddressType startingAddressType) {
        Bundle bundle = new Bundle();
        bundle.putString(ActivityUtils.SOURCE_PARAM, orderAddress);
        bundle.putInt(ActivityUtils.ADDRESS_TYPE_PARAM, startingAddressType.ordinal());

        if (suggestItem != null)
            bundle.putString(ActivityUtils.SUGGEST_ITEM_PARAM, suggestItem.toJSON().toString());
        return bundle;
    }

    private static void addIfNotNull(Bundle bundle, String data, String name) {
        if (data != null)
            bundle.putString(name, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            case RESULT_OK:
                Address targetAddress = null;

                // The request code chooses which address the returned data fills.
                switch (requestCode) {
                    case ActivityUtils.FROM_ADDRESS_REQUEST:
                        targetAddress = mOrder.getFrom();
                        break;
                    case ActivityUtils.TO_ADDRESS_REQUEST:
                        targetAddress = mOrder.getTo();
                        break;
                    case ActivityUtils.STOP_ADDRESS_REQUEST:
                        // A missing index gives -1, which leaves targetAddress null so nothing is
                        // updated.
                        int stopIndex = data.getIntExtra(ActivityUtils.STOP_INDEX_PARAM, -1);

                        if (stopIndex >= 0)
                            targetAddress = mOrder.getStopOver().getStops().get(stopIndex);
                        break;
                    // FROM_ADDRESS_DETAILS_REQUEST fills only the entrance and other details of the
                    // pickup address, so it returns early and skips notifyChange.
                    case ActivityUtils.FROM_ADDRESS_DETAILS_REQUEST:
                        ActivityUtils.fillFromAddressDetailsFromIntent(getOrderFragment().getOrder().getFrom(),
                                data);

                        getOrderFragment().refreshView();
                        scrollTo(getOrderFragment().getOrder().getFrom());
                        return;
                    default:
                        // Unknown request codes go to the base class and leave targetAddress null,
                        // so the block below is skipped.
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }

                // The address is filled, the view refreshed, listeners notified, then the changed
                // card scrolled into view.
                if (targetAddress != null) {
                    ActivityUtils.fillFromIntent(this, targetAddress, data);

                    getOrderFragment().refreshView();

                    mOrder.notifyChange();

                    scrollTo(targetAddress);
                }

                break;
            // PHONE_CHANGED_CODE refreshes the cost and then falls through on purpose to the default
            // handling.
            case ActivityUtils.PHONE_CHANGED_CODE:
                updateEstimatedCost();
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Posted so the measurement runs after pending layout. A card whose bottom lies below the
     * scroll view's height is scrolled to its top; otherwise it scrolls only if the card starts
     * above the scroll view on screen. Example: top 900, bottom 1100, height 800 scrolls to 900.
     */
    public void scrollTo(final OrderPart orderPart) {
        final Handler scrollHandler = new Handler();

        scrollHandler.post(new Runnable() {
            @Override
            public void run() {
                View partView = orderPart.getCardView();

                int[] partViewCorner = new int[2];
                int[] scrollViewCorner = new int[2];

                partView.getLocationOnScreen(partViewCorner);
                mInfoScroll.getLocationOnScreen(scrollViewCorner);

                // getBottom and getTop are relative to the card's parent, not to the current
                // scroll offset.
                if (partView.getBottom() > mInfoScroll.getHeight()) {
                    internalScrollTo(partView.getTop());
                } else {
                    if (partViewCorner[1] < scrollViewCorner[1]) {
                        internalScrollTo(partView.getTop());
                    }
                }
            }
        });
    }

    /**
     * A second post delays the scroll by one more message-queue pass after the measurement.
     */
    private void internalScrollTo(final int height) {
        final Handler scrollHandler = new Handler();

        scrollHandler.post(new Runnable() {
            @Override
            public void run() {
                mInfoScroll.scrollTo(0, height);
            }
        });
    }

    /**
     * Does nothing when no cost fragment was added.
     */
    private void updateEstimatedCost() {
        CostEstimationFragment costEstimationFragment = getCostEstimationFragment();

        if (costEstimationFragment != null)
            costEstimationFragment.updateCostValueAndVisibility();
    }

    /**
     * Compares against the snapshot and replaces it, so a second call with no new change returns
     * false.
     */
    private boolean isAuthTokenChanged() {
        String newAuthToken = new SettingsProvider(this).getAuthToken();

        boolean changed = !newAuthToken.equals(mOldAuthToken);

        mOldAuthToken = newAuthToken;

        return changed;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Refreshing here means a token changed while another screen is on top is seen as changed
        // by the next onResume.
        mOldAuthToken = new SettingsProvider(this).getAuthToken();
    }

    private CostEstimationFragment getCostEstimationFragment() {
        return (CostEstimationFragment)getFragmentManager().findFragmentByTag(COST_ESTIMATION_FRAGMENT_TAG);
    }

    /**
     * Called once the user confirms an unknown address; it commits directly without rerunning the
     * checks.
     */
    @Override
    public void confirmUnknownAddress() {
        internalCommitNewOrder();
    }

    private interface OrderChecksManagerCallback {
        public void onResult(boolean passed);
    }

    /**
     * Checks run in a fixed order: address requirements, unrecognized addresses, then time before
     * now. The callback is called once with true after the last check, or once with false when a
     * check stops the flow; a non-strict dialog left open without confirm or cancel never calls
     * it.
     */
    private class OrderChecksManager{
        private List<OrderCheck> mOrderChecks = new ArrayList<OrderCheck>();
        private OrderChecksManagerCallback mOrderCheckManagerCallback;

        public OrderChecksManager(OrderChecksManagerCallback callback) {
            mOrderCheckManagerCallback = callback;

            mOrderChecks.add(new AddressRequirementsCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new UnrecognizedAddressesCheck(NewOrderInfoActivity.this));
            mOrderChecks.add(new TimeBeforeNowCheck(NewOrderInfoActivity.this));
        }

        public void run() {
            runCheck(0);
        }

        /**
         * Recurses one index at a time; position equal to the list size means all checks are done.
         * Example: an inactive first check is skipped, a failed non-strict second one is
         * confirmed, the third passes, and position 3 reports true.
         */
        public void runCheck(final int position) {
            if (position == mOrderChecks.size()) {
                mOrderCheckManagerCallback.onResult(true);
            } else {
                OrderCheck orderCheck = mOrderChecks.get(position);

                if (!orderCheck.isActive()) {
                    runCheck(position + 1);
                } else {
                    if (orderCheck.check()) {
                        runCheck(position + 1);
                    } else {
                        if (orderCheck.isStrict()) {
                            // The cast assumes a strict check is a StrictOrderCheck; a failed
                            // strict check shows its dialog and stops the flow with false.
                            StrictOrderCheck strictCheck = (StrictOrderCheck) orderCheck;
                            strictCheck.showDialog();
                            mOrderCheckManagerCallback.onResult(false);
                        } else {
                            NonStrictOrderCheck nonStrictCheck = (NonStrictOrderCheck)orderCheck;

                            SimpleConfirmationDialog.OnConfirmDialogWithCancel onNonStrictCallback =
                                    new SimpleConfirmationDialog.OnConfirmDialogWithCancel() {
                                @Override
                                public void onConfirm(DialogFragment dlg) {
                                    // Confirming resumes the chain at the next check before the
                                    // dialog is dismissed.
                                    runCheck(position + 1);

                                    dlg.dismiss();
                                }

                                @Override
                                public void onCancel(DialogFragment dlg) {
                                    mOrderCheckManagerCallback.onResult(false);
                                }
                            };

                            nonStrictCheck.showConfirmDialog(onNonStrictCallback);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling applies when the drawer is open or the map is enabled; otherwise
        // back calls finishApp.
        if (isNavigationDrawerOpened() || mMapEnabled) {
            super.onBackPressed();
        } else {
            finishApp();
        }
    }
}
