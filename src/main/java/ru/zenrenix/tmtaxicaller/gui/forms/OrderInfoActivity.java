/*
 * Shows one existing taxi order and keeps its screen current. It reads the order id from the
 * intent and, once customization is loaded, may add a map fragment of the configured type. Orders
 * that are unknown or still active are polled through OrderInfoService; finished or aborted ones
 * are drawn once. Each updateOrderInfo call rebuilds the OrderPart rows when the state code
 * differs from mPrevOrderState, then moves the map pins and camera, sets the call and reject
 * buttons, and stores the new state. onPause stops the one-second mUiHandler loop and the checker;
 * later onResume calls restart both for in-process orders.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gc.materialdesign.views.ButtonFloat;

import ru.zenrenix.tmtaxicaller.OrderInfoService;
import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.domain.FinishedActions;
import ru.zenrenix.tmtaxicaller.domain.FinishedOrderInfo;
import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.domain.FromAndToAddresses;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.domain.StopOver;
import ru.zenrenix.tmtaxicaller.domain.TaxDetails;
import ru.zenrenix.tmtaxicaller.domain.TickingTimer;
import ru.zenrenix.tmtaxicaller.domain.ToAddress;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.gui.misc.ExpandablePanel;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.CustomSourcedOsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexPeopleMapFragment;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.DateTimeUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.ToolsLoader;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class OrderInfoActivity extends TaxiCallerActivity implements MapFragment.PositionChangeListener {
    /**
     * Delay in milliseconds before the delayed map moves to the crew or the pickup point.
     */
    public final static int MOVE_MAP_DELAY = 500;

    /**
     * Item limit passed to the expandable panel when the order's state code is "finished".
     */
    public final static int VISIBLE_PARTS_AT_FINISH = 3;

    /**
     * Set in updateOrderInfo for the crew_assigned, crew_at_place and client_inside states;
     * together with Car mode it makes each update re-centre the map on the crew.
     */
    private boolean mIsMapReadyToCarShowing = false;
    /**
     * True from onCreate so the first onResume skips the map reset and checker restart, because
     * internalStartShowOrderInfo does the initial start itself.
     */
    private boolean mFirstCall;
    /**
     * Guards the self-reposting runnable in setupTimers; once it is false, the next tick ends the
     * loop.
     */
    private boolean mIsRunning = false;

    private OrderInfoService mOrderChecker;
    private Order mOrder;
    private MapFragment mMapFragment;
    private String mOrderId;
    /**
     * State code saved at the end of the last updateOrderInfo; it is null before the first one, so
     * the first comparison always counts as a change.
     */
    private String mPrevOrderState;
    private ListView mOrderInfo;
    private View mContentArea;

    private final Handler mUiHandler =  new Handler();
    /**
     * Rows in display order, built by checkOrderParts; null until the first build.
     */
    private OrderPart[] mOrderParts = null;
    private TickingTimer mTimer;
    /**
     * Stops checkSetupTimers from starting a second loop; onPause clears it so the next resume can
     * start one again.
     */
    private boolean mIsTimersSetted = false;

    private ExpandablePanel mExpandablePanel;
    private ButtonFloat mCallButton;
    private ButtonFloat mRejectButton;

    /**
     * Point the map was last centred on; only Car makes later updates keep following the crew.
     */
    private PositioningMode mPositioningMode = PositioningMode.From;

    private ViewGroup mMapContainer;

    private boolean mMapEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.ExistingOrder);
        ServiceListProvider.initializeTaxiServiceIfNeeded(getApplicationContext());

        setContentView(R.layout.activity_order_info);

        mContentArea = findViewById(R.id.content);

        // Expects the intent to carry extras; the id may arrive as a String or as an int extra.
        mOrderId = getIntent().getExtras().getString("order_id");

        // Int fallback: an extra of 42 becomes "42"; with no int extra getInt gives 0, so the id
        // becomes "0".
        if(mOrderId == null)
            mOrderId = Integer.valueOf(getIntent().getExtras().getInt("order_id")).toString();

        mFirstCall = true;

        mOrderChecker = new OrderInfoService();

        // If customization is already loaded the order is shown at once; otherwise all systems are
        // loaded first and each outcome is handled on the UI thread, where a disabled service or
        // an error finishes the app.
        if (Customization.isLoaded()) {
            startShowOrderInfo();
        } else {

            ServiceListProvider.initializeTaxiService(getApplicationContext());

            ToolsLoader.loadAllSystems(this, true, new ToolsLoader.LoadListener() {
                @Override
                public void onSuccess() {
                    OrderInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startShowOrderInfo();
                        }
                    });
                }

                @Override
                public void onServiceDisabled(Customization.ServiceStatus status) {
                    OrderInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishApp();
                        }
                    });
                }

                @Override
                public void onDeprecatedVersion() {
                    OrderInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDeprecatedVersionDialog();
                        }
                    });
                }

                @Override
                public void onError(ServiceListProvider.ErrorType errorType) {
                    OrderInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishApp();
                        }
                    });
                }
            });
        }

        // On the already-loaded path startShowOrderInfo only posts its work, so the buttons are
        // looked up before updateButtons can need them.
        setupButtons();
    }

    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }

    /**
     * Posting defers the start to a later turn of the main looper, so when it is called from
     * onCreate it runs after onCreate returns.
     */
    private void startShowOrderInfo() {
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                internalStartShowOrderInfo();
            }
        });
    }

    private void internalStartShowOrderInfo() {

        mMapEnabled = Customization.isMapEnabled();

        if (mMapEnabled)
		{

            // Reuses a map fragment already placed in the content area, for example after the
            // activity is recreated, instead of adding a second one.
            mMapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.content);

            if (mMapFragment == null)
            {
                switch (Customization.getMapType())
                {
                    case Yandex :
                        mMapFragment = new OsmYandexMapFragment(true);
                        break;
                    case Peoples :
                        mMapFragment = new OsmYandexPeopleMapFragment(true);
                        break;
                    case OSM :
                        mMapFragment = new OsmMapFragment(true);
                        break;
                    case Custom:
                        mMapFragment = new CustomSourcedOsmMapFragment(true);
                        break;

                }

                getFragmentManager().beginTransaction().add(R.id.content, mMapFragment).commit();
                // Runs the add at once so the fragment is attached before setupMap uses it.
                getFragmentManager().executePendingTransactions();
            }

            setupMap();
        }

        // Active or not-yet-listed orders are polled; finished and aborted orders are rendered
        // once from OrderList.
        if(isOrderActive())
            startOrderCheck();
        else
            updateOrderInfo();
    }

    private ViewGroup getMapContainer() {

        if (mMapContainer == null)
            mMapContainer = (ViewGroup)findViewById(R.id.mapContainer);

        return mMapContainer;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Also refreshes mOrder from OrderList as a side effect; an order missing from the list counts
     * as active so polling can fetch it.
     */
    private boolean isOrderActive() {
        mOrder = OrderList.get(mOrderId);
        return mOrder == null || (!mOrder.getState().getCode().equals("finished") && !mOrder.getState().getCode().equals("aborted"));
    }

    @Override
    public void onBackPressed() {
        finishApp();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the one-second refresh loop: its next tick is dropped.
        mIsRunning = false;
        // Passing null removes every pending runnable and message on mUiHandler, not only the
        // refresh loop.
        mUiHandler.removeCallbacksAndMessages(null);
        mIsTimersSetted = false;
        // Pairs with restartCheck in onResume.
        mOrderChecker.stopCheck();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;
        ExistingOrdersActivity.setNeedGoToOrderList(false);

        // The first resume comes straight after onCreate, which has already started things; later
        // resumes reset the map into its container and resume polling.
        if(mFirstCall) {
            mFirstCall = false;
        } else {

            if(mMapEnabled)
                mMapFragment.resetMap(getMapContainer());

            // Only orders that are unknown or still in process are polled again after a pause.
            if(mOrder == null || mOrder.getState().isInProcess()) {
                mOrderChecker.restartCheck();
                // The one-second loop is started only here, so during the first visit the screen
                // is updated only by checker callbacks or the single updateOrderInfo call.
                checkSetupTimers();
            }
        }
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuExistingOrder;
    }

    private void checkSetupTimers() {
        if (!mIsTimersSetted) {
            setupTimers();
            mIsTimersSetted = true;
        }
    }
    
    /**
     * The first run is immediate; each run redraws and reposts itself every MSECS_PER_SECOND until
     * mIsRunning is false.
     */
    protected void setupTimers() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mIsRunning) {
                    updateOrderInfo();
                    mUiHandler.postDelayed(this, DateTimeUtils.MSECS_PER_SECOND);
                }
            }
        });
    }

    private void startOrderCheck() {
        // Each result reloads mOrder from OrderList and, when it is present, hands the redraw to
        // the UI thread because it touches views; a null order is ignored.
        mOrderChecker.startCheck(this, mOrderId, new OrderInfoService.ChangeOrderListener() {
            @Override
            public void onResult() {
                mOrder = OrderList.get(mOrderId);
                if(mOrder != null) {
                    OrderInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateOrderInfo();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // AUTH_ERROR_CODE asks for authorization; PHONE_CHANGED_CODE for PROFILE_EDIT_REQUEST closes
        // this screen.
        switch (resultCode) {
            // authorization required
            case ActivityUtils.AUTH_ERROR_CODE:
                // Expects the returned intent to carry extras holding the order id.
                requestAuth(data.getExtras().getString("order_id"));
                break;

            case ActivityUtils.PHONE_CHANGED_CODE:
                if(requestCode == ActivityUtils.PROFILE_EDIT_REQUEST)
                    finish();
                break;
        }
    }

    /**
     * Closes this screen before opening the profile editor with the order id, so the editor takes
     * its place.
     */
    private void requestAuth(String orderId) {
        finish();

        Intent intent = new Intent(this, EditProfileActivity.class);
        intent.putExtra("order_id", orderId);
        startActivity(intent);
    }

    /**
     * Loads the last location first; the location listener is registered in a posted runnable, so
     * it is set on a later looper turn.
     */
    private void setupMap()
    {
        loadLastLocation();

        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                mMapFragment.setLocationListener(OrderInfoActivity.this);
            }
        });
    }

    private void checkOrderParts()
    {
        // Rows are rebuilt on the first call or after a state change; otherwise only the car
        // position is refreshed.
        if (mOrderParts == null || orderStateChanged())
        {
            FromAddress from = mOrder.getFrom();
            from.setMode(OrderPart.Mode.Group);

            ToAddress to = mOrder.getTo();
            to.setMode(OrderPart.Mode.Group);

            CrewInfo crewInfo = mOrder.getCrewInfo();
            crewInfo.setMode(OrderPart.Mode.Group);

            StopOver stops = mOrder.getStopOver();
            stops.setMode(OrderPart.Mode.Group);

            OrderedCrewInfo orderedCrewInfo = mOrder.getOrderedCrewInfo();
            orderedCrewInfo.setMode(OrderPart.Mode.Group);

            // A new TickingTimer is made on each rebuild; updateParts starts it ticking.
            mTimer = new TickingTimer(this, mOrder);
            mTimer.setMode(OrderPart.Mode.Group);

            OrderTime priorOrderTime = mOrder.getTime();
            priorOrderTime.setMode(OrderPart.Mode.Group);

            FinishedOrderInfo finishedOrderInfo = new FinishedOrderInfo(this, mOrder);
            TaxDetails taxDetails = new TaxDetails(this, mOrder);
            FinishedActions finishedActions = new FinishedActions(this, mOrder);

            // With a destination, pickup and destination share one FromAndToAddresses row with its
            // own click listener; without one they stay separate rows, and each part's isVisible
            // decides what the list shows.
            if (to.hasValue()) {
                FromAndToAddresses fromAndTo = new FromAndToAddresses(this, mOrder, from, to);
                fromAndTo.setMode(OrderPart.Mode.Group);

                // Array order is display order: 9 parts with a destination, 10 without.
                mOrderParts = new OrderPart[]{crewInfo, mTimer, priorOrderTime, fromAndTo, stops, orderedCrewInfo,
                        finishedOrderInfo, taxDetails, finishedActions};

                fromAndTo.setExternalClickListener(getFromAndToClickListener());
            }
            else {
                mOrderParts = new OrderPart[]{crewInfo, mTimer, priorOrderTime, from, to, stops, orderedCrewInfo,
                        finishedOrderInfo, taxDetails, finishedActions};

                from.setClickListener(getFromClickListener());
                to.setClickListener(getToClickListener());
            }

            crewInfo.setClickListener(getCrewClickListener());

            // Rows are rebuilt before the pins and camera are placed.
            updateParts();

            checkPins();
            checkPositions();
        }
        // Checks Customization.isMapEnabled() directly rather than the cached mMapEnabled.
        if(Customization.isMapEnabled())
            updateCarPosition();
    }

    private void checkPins()
    {
        if(Customization.isMapEnabled()) {
            String orderStateCode = mOrder.getState().getCode();

            // For in-process orders the pickup point becomes the "my location" pin and the car is
            // drawn.
            if (mOrder.getState().isInProcess()) {
                mMapFragment.setMyLocationPosition(new GeoUtils.CommonGeoPoint(mOrder.getFrom().getLatitude(), mOrder.getFrom().getLongitude()), false);
                updateCarPosition();
            }

            // The destination pin appears only from client_inside onward and only when the order
            // has a destination.
            if ((orderStateCode.equals("client_inside") || orderStateCode.equals("calc_completed") || orderStateCode.equals("finished")) && mOrder.getTo() != null)
                mMapFragment.setSecondPin(new GeoUtils.CommonGeoPoint(mOrder.getTo().getLatitude(), mOrder.getTo().getLongitude()));
        }
    }

    private void updateCarPosition()
    {
        String orderState = mOrder.getState().getCode();

        // The car point is set only in the three crew states; in other states it is left
        // unchanged.
        if(orderState.equals("crew_assigned") || orderState.equals("crew_at_place") || orderState.equals("client_inside"))
            mMapFragment.setCarPoint(new GeoUtils.CommonGeoPoint(mOrder.getCrewInfo().getLatitude(), mOrder.getCrewInfo().getLongitude()));
    }

    private void checkPositions() {
        if(Customization.isMapEnabled()) {
            String orderState = mOrder.getState().getCode();

            // Centres on the crew in crew states and on the pickup point for new orders, each
            // after MOVE_MAP_DELAY; other states do not move the map.
            if (orderState.equals("crew_assigned") || orderState.equals("crew_at_place") || orderState.equals("client_inside")) {
                moveAtCrewWithDelay();
            } else if (orderState.equals("new") || orderState.equals("new_started")) {
                moveAtFromWithDelay();
            }
        }
    }

    /**
     * Uses a fresh Handler rather than mUiHandler, so onPause does not cancel these pending moves.
     */
    private void moveAtFromWithDelay() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                moveAtFrom();
            }
        }, MOVE_MAP_DELAY);
    }

    private void moveAtCrewWithDelay() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                moveAtCrew();
            }
        }, MOVE_MAP_DELAY);
    }

    /**
     * Each click listener checks at click time whether the map is enabled.
     */
    private OrderPart.ExternalClickListener getFromClickListener() {
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                if (Customization.isMapEnabled())
                    moveAtFrom();
            }
        };
    }

    private OrderPart.ExternalClickListener getToClickListener() {
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                if (Customization.isMapEnabled())
                    moveAtTo();
            }
        };
    }

    private FromAndToAddresses.ExternalClickListener getFromAndToClickListener() {
        return new FromAndToAddresses.ExternalClickListener() {
            @Override
            public void onFromClick() {
                if(Customization.isMapEnabled())
                    moveAtFrom();
            }

            @Override
            public void onToClick() {
                if(Customization.isMapEnabled())
                    moveAtTo();
            }
        };
    }

    private OrderPart.ExternalClickListener getCrewClickListener() {
        return new OrderPart.ExternalClickListener() {
            @Override
            public void onClick() {
                if(Customization.isMapEnabled())
                    moveAtCrew();
            }
        };
    }

    /**
     * A point of (0, 0) is taken as "no coordinates" and the map stays put; otherwise the scroll
     * uses the panel-to-content height ratio.
     */
    private void moveAt(double latitude, double longitude) {
        if(latitude != 0 || longitude != 0)
            mMapFragment.scrollWithKoeff(new GeoUtils.CommonGeoPoint(latitude, longitude), getMapCorrectKoeff());
    }

    /**
     * Each moveAt method records its target first so later updates know whether to keep following
     * the car.
     */
    private void moveAtFrom() {
        mPositioningMode = PositioningMode.From;
        moveAt(mOrder.getFrom().getLatitude(), mOrder.getFrom().getLongitude());
    }

    private void moveAtTo() {
        mPositioningMode = PositioningMode.To;
        moveAt(mOrder.getTo().getLatitude(), mOrder.getTo().getLongitude());
    }

    private void moveAtCrew() {
        mPositioningMode = PositioningMode.Car;
        moveAt(mOrder.getCrewInfo().getLatitude(), mOrder.getCrewInfo().getLongitude());
    }

    /**
     * Returns true when mPrevOrderState is null, because equals(null) is false.
     */
    private boolean orderStateChanged() {
        return !mOrder.getState().getCode().equals(mPrevOrderState);
    }

    /**
     * The panel and list views are looked up once; each call sets a new adapter built on the
     * current mOrderParts.
     */
    private void updateParts() {
        if (mExpandablePanel == null)
            mExpandablePanel = (ExpandablePanel)findViewById(R.id.expandablePanel);

        if (mOrderInfo == null)
            mOrderInfo = (ListView)findViewById(R.id.orderInfo);

        mOrderInfo.setAdapter(getAdapter());

        // Finished orders show at most VISIBLE_PARTS_AT_FINISH rows, and the limit is set before
        // the height is adjusted.
        if (mOrder.getState().getCode().equals("finished"))
            mExpandablePanel.setAtMostVisibleItems(VISIBLE_PARTS_AT_FINISH);

        mExpandablePanel.adjustHeight();

        mTimer.startTicks();
    }

    /**
     * Counts only visible parts and maps list positions by skipping hidden ones; visibility is
     * checked again on every call.
     */
    private ListAdapter getAdapter() {
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                int result = 0;

                for(int i = 0; i < mOrderParts.length; i++)
                    if (mOrderParts[i].isVisible())
                        result++;

                return result;
            }

            @Override
            public Object getItem(int position) {
                return getVisibleOrderPartByIndex(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Returns the part's own group view and never reuses convertView.
                return getVisibleOrderPartByIndex(position).getGroupView();
            }
        };

        return adapter;
    }

    /**
     * Linear scan over the parts: with visibility [yes, no, yes], index 1 returns the third part;
     * an index at or past the visible count returns null.
     */
    private OrderPart getVisibleOrderPartByIndex(int index) {
        int curPartIndex = -1;

        for(int i = 0; i < mOrderParts.length; i++)
        {
            if (mOrderParts[i].isVisible())
            {
                curPartIndex++;
                if (index == curPartIndex) {
                    return mOrderParts[i];
                }
            }
        }

        return null;
    }

    /**
     * Does nothing while mOrder is null, as happens before the first poll result for an unlisted
     * order.
     */
    private void updateOrderInfo() {

        if (mOrder != null)
		{

            // An auth error closes this screen and opens the profile editor instead of drawing.
            if (mOrder.hasAuthError()) {
                requestAuth(mOrderId);
            }
			else
			{
                checkOrderParts();

                updateTitle();

                // Once the order is no longer in process, the common menu switches back to
                // new-order mode.
                if (!mOrder.getState().isInProcess()) {
                    CommonMenuHandler.setOrderMode(CommonMenuHandler.OrderMode.NewOrder);
                }

                String orderStateCode = mOrder.getState().getCode();

                if(mMapEnabled) {
                    mIsMapReadyToCarShowing = orderStateCode.equals("client_inside") || orderStateCode.equals("crew_assigned") || orderStateCode.equals("crew_at_place");

                    // The map follows the crew on each update only when the user last chose the
                    // crew.
                    if (mIsMapReadyToCarShowing && mPositioningMode == PositioningMode.Car)
                        moveAtCrewWithDelay();
                }

                updateButtons();
                // Stored last because checkOrderParts and updateTitle both compare against the
                // state from the previous update.
                mPrevOrderState = mOrder.getState().getCode();
            }
        }
    }

    private void updateTitle() {
        if (orderStateChanged()) {
            // The action bar title is changed only when the state code changes.
            mActionBar.setTitle(mOrder.getState().getDescription());
        }
    }

    private void updateButtons() {
        String orderStateCode = mOrder.getState().getCode();
        // Cancelling is offered in four states; calling also needs a driver phone number.
        boolean cancelVisible = orderStateCode.equals("new") || orderStateCode.equals("new_started") || orderStateCode.equals("crew_assigned") || orderStateCode.equals("crew_at_place");
        setButtonVisible(mRejectButton, cancelVisible);
        setButtonVisible(mCallButton, cancelVisible && mOrder.getDriverPhone() != null);
    }

    private void setButtonVisible(ButtonFloat button, boolean value) {
        button.setEnabled(value);
        // INVISIBLE hides the button but keeps its space in the layout.
        button.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }
	
    /**
     * Takes a View so it can serve as a click handler; it calls the driver phone of the current
     * order.
     */
    public void handleCall(View view) {
        ActivityUtils.call(this, mOrder.getDriverPhone());
    }
	
    public void handleRejectOrder(View v) {
        showDialog(new ConfirmOrderRejectDialog());
    }
	
    public void rejectOrder()
	{
        // On success the order is marked cancelled by the user in OrderList, and the
        // existing-orders screen opens without a dialog before this one closes.
        ApiWrapper.rejectOrder(this, mOrder.getId(), new ApiWrapper.OrderRejectListener() {
            @Override
            public void onResult() {
                OrderList.cancelByUser(mOrderId);
                OrderInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startExistingOrdersActivityWithoutDialog();
                        finish();
                    }
                });
            }
        });
    }

    public void handleSendFeedback(View view) {
        // Maps the smile buttons to marks 5, 3 and 1; any other view id leaves 0, and nothing is
        // sent.
        int feedbackMark = 0;

        switch (view.getId()) {
            case R.id.smilePlus:
                feedbackMark = 5;
                break;
            case R.id.smileNeutral:
                feedbackMark = 3;
                break;
            case R.id.smileMinus:
                feedbackMark = 1;
                break;
        }

        if (feedbackMark != 0)
		{
            ApiWrapper.sendFeedback(this, mOrder.getId(), feedbackMark);
            // The order is marked as rated locally right after the feedback is sent.
            mOrder.setRated(true);
        }
    }
	
    private void setupButtons()
	{
        mCallButton = (ButtonFloat)findViewById(R.id.callButton);
        mRejectButton = (ButtonFloat)findViewById(R.id.rejectButton);
    }

    @Override
    protected void setupLocation() {
        // Builds the map's automatic location point from mLastLocation, which the base class
        // provides.
        GeoUtils.CommonGeoPoint location = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());

        mMapFragment.setAutoLocationPosition(location);
    }

    @Override
    public boolean onPositionChange(GeoUtils.CommonGeoPoint geoPoint, boolean cancelable) {
        return false;
    }

    /**
     * Fraction of the content area above the panel's content bottom, for example 600 / 1200 = 0.5;
     * the cast avoids integer division.
     */
    private double getMapCorrectKoeff() {
        return (double)mExpandablePanel.getContentBottom() / mContentArea.getHeight();
    }

    /**
     * Target the map was last centred on: pickup, destination or crew.
     */
    private enum PositioningMode {
        From, To, Car
    }
}
