/*
 * Shows the map screen where a new taxi order starts. The user picks a pickup address on the map
 * or through an address-selection screen, and the order is then either sent at once or handed to a
 * details form. The pickup address, coordinates, suggest item, entrance, apartment and comment are
 * kept in fields that onActivityResult fills and createOrderObject copies into an Order. Before an
 * order is sent, ApiWrapper is asked whether the user is authorized and whether orders already
 * exist. If orders exist, the user is sent to the existing-orders list. If the immediate path
 * finds no authorization, a flag makes onResume repeat the check and send the stored order.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.DateTimeUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Форма карты для создания нового заказа
 */
public class NewOrderMapActivity extends CustomMapActivity {
    /**
     * Delay in milliseconds before the map is moved to a newly chosen suggest item in
     * onActivityResult.
     */
    public static final int MOVE_MAP_DELAY = 50;

    /**
     * Stops immediatelyCommitNewOrder from starting a second submission while its authorization
     * and existing-order checks are still pending. It is cleared when those checks finish and on
     * every resume.
     */
    private boolean mIsOrderInProcess = false;
    /**
     * Set when an immediate submission found the user unauthorized. onResume consumes it once and
     * retries with the already built mOrder.
     */
    private boolean mNeedCreateOrderIfAuthorized = false;

    /**
     * Built by createOrderObject and reused by the onResume retry, so it holds the pickup data as
     * it was when submission started.
     */
    private Order mOrder;
    /**
     * Shared by both submission paths: it opens the order details screen for the new id and closes
     * this map.
     */
    private ApiWrapper.CreateOrderListener mCreateNewOrderListener;

    private String mFromEntrance;
    private String mFromApartment;
    private String mOrderComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup is skipped when the base class has already started finishing this activity during
        // its own onCreate.
        if (!isFinishing()) {
            CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);

            setupFindAddress();

            mCreateNewOrderListener = new ApiWrapper.CreateOrderListener() {
                @Override
                public void onResult(int orderId) {
                    Intent orderIntent = new Intent(NewOrderMapActivity.this, OrderInfoActivity.class);
                    Bundle orderBundle = new Bundle();
                    // The numeric id is passed as a string under "order_id", so 42 is sent as
                    // "42".
                    orderBundle.putString("order_id", Integer.valueOf(orderId).toString());
                    orderIntent.putExtras(orderBundle);

                    startActivityForResult(orderIntent, ActivityUtils.ORDER_INFO_REQUEST);
                    // Finishing here removes the map from the back stack, so leaving the order
                    // screen does not return to it.
                    finish();
                }
            };
        }
    }

    private void setupFindAddress() {
        // Tapping the address card opens the address-selection screen instead of editing the
        // address in place.
        findViewById(R.id.card_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findAddress();
            }
        });

        findViewById(R.id.expandAddress).setVisibility(View.VISIBLE);
    }

    protected void findAddress() {
        // FROM_ADDRESS_REQUEST matches the branch in onActivityResult that reads the selected address
        // back.
        Intent it = ActivityUtils.getSelectAddressFromNewOrderMapIntent(SelectAddressActivity.class, NewOrderMapActivity.this, mOrderAddress, mOrderLatitude, mOrderLongitude, getString(R.string.fromAddressTitle), mSuggestItem, -1, ActivityUtils.FROM_ADDRESS_REQUEST);
        startActivityForResult(it, ActivityUtils.FROM_ADDRESS_REQUEST);
    }

    @Override
    protected void setupMap() {
        super.setupMap();
        mMapFragment.setAllowAutoChangeMyLocation();

        // After DateTimeUtils.MSECS_PER_SECOND milliseconds, the current map center is reported as
        // a position change. Only then is this activity registered as the map location listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onPositionChange(mMapFragment.getMapCenter(), true);
                setMapLocationListenerToThis();
            }
        }, DateTimeUtils.MSECS_PER_SECOND);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TimeUtils.checkCacheRefreshByTime(this);
        if (ExistingOrdersActivity.needGoToOrderList()) {
            finish();
        }

        // Reset on every resume, so a submission interrupted by leaving the screen does not block
        // the next attempt.
        mIsOrderInProcess = false;
        // Retry path after ApiWrapper.checkAuth. The flag is cleared first so the retry runs at
        // most once per request, and the screen finishes if the user is still unauthorized.
        if (mNeedCreateOrderIfAuthorized) {
            mNeedCreateOrderIfAuthorized = false;

            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value) {
                        ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    startExistingOrdersActivity();
                                } else {
                                    ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
                                }
                            }
                        });
                    } else {
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open navigation drawer through the base class; otherwise it calls
        // finishApp instead of the default back handling.
        if (isNavigationDrawerOpened()) {
            super.onBackPressed();
        } else {
            finishApp();
        }
    }

    @Override
    protected boolean onCheckAddress() {
        boolean result = false;
        boolean allowEmpty = Customization.getAllowEmptyRequiredAddressesSetting();
        boolean allowUnrecognized = Customization.getAllowUnrecognizedRequiredAddressesSetting();

        if (!allowEmpty && (mOrderAddressText == null || mOrderAddressText.getText().toString().trim().length() == 0)) {
            showDialog(new WarningDialog(this, R.string.notRecognizedOrEmptyAddressesAlert, getString(R.string.fromAddressTitle)));
        } else {
            if (!allowUnrecognized && mOrderLatitude == 0.0 && mOrderLongitude == 0.0 && !StringUtils.isTextViewEmpty(mOrderAddressText)) {
                showDialog(new WarningDialog(this, R.string.notRecognizedOrEmptyAddressesAlert, getString(R.string.fromAddressTitle)));
            } else {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuCreateNewOrder;
    }

    @Override
    protected void createNewOrder() {
        ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
            @Override
            public void onResult(boolean isAuthorized) {
                if (isAuthorized) {
                    ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
                        @Override
                        public void onResult(boolean hasExistingOrders) {
                            if (hasExistingOrders) {
                                startExistingOrdersActivity();
                            } else {
                                internalCreateNewOrder();
                            }
                        }
                    });
                } else {
                    internalCreateNewOrder();
                }
            }
        });
    }

    private void internalCreateNewOrder() {
        // When every order wish is hidden, the order is submitted directly; otherwise the pickup
        // data is handed to NewOrderInfoActivity.
        if (Customization.areAllOrderWishesHidden(this)) {
            immediatelyCommitNewOrder();
        } else {
            NewOrderInfoActivity.createOrder(this, mOrderAddress, mSuggestItem, mFromEntrance, mFromApartment, mOrderComment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful address selection is handled here; all other results go to the base
        // class. Missing coordinates default to 0.0, which onCheckAddress treats as an
        // unrecognized address.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == ActivityUtils.FROM_ADDRESS_REQUEST)) {
            mOrderAddress = data.getStringExtra(ActivityUtils.SOURCE_PARAM);
            mOrderLatitude = data.getDoubleExtra(ActivityUtils.LATITUDE_PARAM, 0.0d);
            mOrderLongitude = data.getDoubleExtra(ActivityUtils.LONGITUDE_PARAM, 0.0d);

            String suggestItemJSONString = data.getStringExtra(ActivityUtils.SUGGEST_ITEM_PARAM);
            // An empty suggest string clears the previous suggest item, so an old map point is not
            // sent with the new address. If JSON parsing fails, the previous mSuggestItem stays
            // unchanged.
            if (!StringUtils.isEmpty(suggestItemJSONString)) {
                try {
                    JSONObject suggestItemJSONObject = new JSONObject(suggestItemJSONString);
                    mSuggestItem = SuggestItemBuilder.getSuggestItemFromJSON(NewOrderMapActivity.this, suggestItemJSONObject);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mMapFragment.setMyLocationPosition(mSuggestItem.getGeoPoint(), false);
                        }
                    }, MOVE_MAP_DELAY);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                mSuggestItem = null;
            }

            // Entrance, apartment and comment are replaced on every selection and become null when
            // the result does not carry them.
            mFromEntrance = data.getStringExtra(ActivityUtils.ENTRANCE_PARAM);
            mFromApartment = data.getStringExtra(ActivityUtils.APARTMENT_PARAM);
            mOrderComment = data.getStringExtra(ActivityUtils.COMMENT_PARAM);

            mOrderAddressText.setText(mOrderAddress);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void immediatelyCommitNewOrder() {
        if (!mIsOrderInProcess) {
            mIsOrderInProcess = true;
            // The Order is built before the asynchronous checks, so later field changes do not
            // affect this submission or its retry in onResume.
            createOrderObject();
            ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
                @Override
                public void onResult(boolean value) {
                    if (value) {
                        ApiWrapper.checkExistingOrders(NewOrderMapActivity.this, new ApiWrapper.BooleanListener() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    startExistingOrdersActivity();
                                } else {
                                    ApiWrapper.createNewOrder(NewOrderMapActivity.this, mOrder, mCreateNewOrderListener);
                                }
                                mIsOrderInProcess = false;
                            }
                        });
                    } else {
                        // The in-process guard is cleared and the onResume retry is armed before
                        // ApiWrapper.checkAuth is called.
                        mIsOrderInProcess = false;
                        mNeedCreateOrderIfAuthorized = true;
                        ApiWrapper.checkAuth(NewOrderMapActivity.this);
                    }
                }
            });
        }
    }

    private void createOrderObject() {
        mOrder = new Order(this);
        mOrder.getFrom().setSource(mOrderAddress);
        // Without a suggest item, only the address text is set on the pickup point.
        if (mSuggestItem != null) {
            mOrder.getFrom().setSuggestItem(mSuggestItem);
        }
        mOrder.getFrom().setEntrance(mFromEntrance);
        mOrder.getFrom().setApartment(mFromApartment);
        mOrder.getFrom().setComment(mOrderComment);
    }

    @Override
    protected void setupLocation() {
        super.setupLocation();
        // mLastLocation is dereferenced here, so super.setupLocation is expected to leave it
        // non-null.
        GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        mMapFragment.setMyLocationPosition(location, true);
    }
}
