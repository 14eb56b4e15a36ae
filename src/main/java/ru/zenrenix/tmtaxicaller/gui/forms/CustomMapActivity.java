/*
 * Base map screen where the user picks an order pickup point by moving the map, and the point is
 * turned into an address text. onCreate attaches one map fragment, chosen by the configured map
 * type. onResume wires up the address widgets. Each position change reported by that fragment is
 * appended to a request queue and handed to the configured geocoding source: the local database on
 * a single background thread, or remote ZenreNix and Yandex lookups posted through a delayed
 * Handler. Every result ends in processGeoCodingResult, which stores the order address and
 * coordinates and pops the queue. handleCommitNewOrder later checks those stored values before
 * subclasses create the order.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarIndeterminate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.CustomSourcedOsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexPeopleMapFragment;
import ru.zenrenix.tmtaxicaller.utils.ForwardGeoCodingResultsCombiner;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public abstract class CustomMapActivity
        extends TaxiCallerActivity
        implements MapFragment.PositionChangeListener, ConfirmUnknownAddressListener {

    private final double POINT_ACCURACY = 1E-9d; //Точность сравнения двух координат
    private final double DISTANCES_ACCURACY = 0.1d; //Точность (в км) вычисления расстояния между двумя координатами

    /**
     * Radius in dp used to derive the smallest search distance from the current map zoom.
     */
    private final int MIN_SEARCH_RADIUS_IN_DP = 4;
    /**
     * Factor applied to the minimum search distance in getMaxSearchingDistance.
     */
    private final int SEARCH_MULTIPLIER = 10;

    /**
     * Delay in milliseconds before a posted remote lookup runs; cancelDelayedGeoCoding can still
     * withdraw it within this window.
     */
    private final int REMOTE_GEOCODE_DELAY = 300;

    /**
     * Created in onCreate on the UI thread, so every delayed remote lookup runs on the main
     * thread; each is posted with its geo point as the token.
     */
    private Handler mGeoCodeTimer;
    private ViewGroup mMapContainer;

    protected MapFragment mMapFragment; //Фрагмент с картой
    /**
     * Written from the executor thread as well as the UI thread, hence volatile.
     */
    protected volatile String mOrderAddress = null;   //для хранения адреса(заказ)
    /**
     * A pair of exact zeros is treated by handleCommitNewOrder as "coordinates not recognized".
     */
    protected volatile double mOrderLatitude = 0.0D;//для хранения координат(заказ)
    protected volatile double mOrderLongitude = 0.0d;

    protected TextView mOrderAddressText; //Адрес(заказ)

    /**
     * Set in onCreate so that the first onResume does the one-time setup instead of resetting the
     * map.
     */
    protected boolean mFirstCall = false;
    protected ProgressBarIndeterminate mAddressProgress;
    /**
     * Last geocoding result; also overwritten directly by every non-null Yandex answer.
     */
    protected SuggestItem mSuggestItem;

    /**
     * Points still waiting for an answer, in dispatch order; guarded by the activity's own
     * monitor. Example: moves to A then B give [A, B]; each answer removes the head.
     */
    private List<GeoUtils.CommonGeoPoint> mGeoCodingRequests = new ArrayList<>();
    private GeoUtils.CommonGeoPoint mPreviousGeoCodedGeoPoint;

    /**
     * Created lazily by the first local lookup; shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class has already started finishing, no layout, fragment or timer is
        // created.
        if (!isFinishing()) {
            setContentView(R.layout.activity_new_order_map);

            mGeoCodeTimer = new Handler();

            mFirstCall = true;

            // A fragment restored by the FragmentManager (for example after rotation) is reused
            // rather than replaced.
            mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.content);
            if (mMapFragment == null) {
                switch (Customization.getMapType()) {
                    case Yandex:
                        mMapFragment = new OsmYandexMapFragment();
                        break;

                    case Peoples:
                        mMapFragment = new OsmYandexPeopleMapFragment();
                        break;

                    case OSM:
                        mMapFragment = new OsmMapFragment();
                        break;

                    case Custom:
                        mMapFragment = new CustomSourcedOsmMapFragment();
                        break;
                }

                getFragmentManager().beginTransaction()
                        .add(R.id.content, mMapFragment)
                        .commit();
            }

            // Forces the add transaction to complete now, so the fragment is attached before
            // loadLastLocation and onResume use it.
            getFragmentManager().executePendingTransactions();

            loadLastLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown lets already submitted local lookups finish but accepts no new ones.
        if (mExecutorService != null)
            mExecutorService.shutdown();
    }

    private ViewGroup getMapContainer() {
        if (mMapContainer == null) {
            mMapContainer = (ViewGroup) findViewById(R.id.mapContainer);
        }
        return mMapContainer;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // setupControls must run before the progress bar line below, because it is what assigns
        // mAddressProgress.
        if (mFirstCall) {
            setupControls();
            setupMap();
            mFirstCall = false;
        } else {
            // Later resumes keep the existing widgets and only let the fragment rebuild its map in
            // the container.
            mMapFragment.resetMap(getMapContainer());
        }

        mAddressProgress.setVisibility(View.INVISIBLE);
    }

    protected void setupControls() {
        //Находим виджеты адреса(заказ)
        mOrderAddressText = (TextView) findViewById(R.id.fromAddressText);
        mAddressProgress = (ProgressBarIndeterminate) findViewById(R.id.progressBar);
        mAddressProgress.setBackgroundColor(getResources().getColor(R.color.accent));
    }

    /**
     * Registers this activity as the fragment's position listener; without it onPositionChange is
     * never called.
     */
    protected void setMapLocationListenerToThis() {
        mMapFragment.setLocationListener(this);
    }

    /**
     * Empty hook called once, after setupControls, on the first resume.
     */
    protected void setupMap() {
    }

    @Override
    public boolean onPositionChange(GeoUtils.CommonGeoPoint geoPoint, boolean userAction) {
        // Stays true when the point is null or equals the stored order point within POINT_ACCURACY
        // on both axes; then no lookup starts.
        boolean res = true;

        if ((geoPoint != null) &&
                ((Math.abs(geoPoint.getLatitude() - mOrderLatitude) >= POINT_ACCURACY) ||
                (Math.abs(geoPoint.getLongitude() - mOrderLongitude) >= POINT_ACCURACY))) {

            // False only when the user moved the map and an address is already shown, for example
            // after dragging away from a resolved point.
            res = !(userAction && (mOrderAddressText.getText().length() != 0));

            // The point is queued before dispatch so processGeoCodingResult and dropIfOutdated can
            // see it; a source missing from the switch leaves it queued with no lookup.
            synchronized (this) {
                mGeoCodingRequests.add(geoPoint);
            }

            switch (Customization.GeoCoding.getSource()) {
                case Yandex:
                    geoCodeWithYandex(geoPoint);
                    return res;

                case Local:
                    geoCodeLocal(geoPoint);
                    return res;

                case ZenreNix:
                    geoCodeWithZenreNix(geoPoint);
                    return res;

                case LocalThanYandex:
                    geoCodeLocalThanYandex(geoPoint);
                    return res;

                case ZenreNixThanYandex:
                    geoCodeZenreNixThanYandex(geoPoint);
                    return res;

                case LocalAndYandex:
                    geoCodeLocalAndYandex(geoPoint);
                    return res;

                case ZenreNixAndYandex:
                    geoCodeWithZenreNixAndYandex(geoPoint);
                    return res;
            }
        }

        return res;
    }

    /**
     * Runs both remote lookups for the same point and lets the combiner merge the ZenreNix list
     * with the single Yandex item into one result.
     */
    private void geoCodeWithZenreNixAndYandex(final GeoUtils.CommonGeoPoint geoPoint) {

        // The combiner's single merged answer goes through processGeoCodingResult, so one queue
        // entry is removed for the pair.
        final ForwardGeoCodingResultsCombiner combiner = new ForwardGeoCodingResultsCombiner(
                geoPoint, new ForwardGeoCodingResultsCombiner.FinishCombineListener() {
            @Override
            public void onResult(SuggestItem item) {
                processGeoCodingResult(item);
            }
        });

        // Cancels pending delayed lookups once, before both sources are posted. Clearing between
        // the two posts would drop the ZenreNix request that was just scheduled.
        cancelDelayedGeoCoding();
        internalGeoCodeWithZenreNix(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addresses) {
                combiner.addAddressItems(addresses);
            }
        });

        internalGeoCodeWithYandex(geoPoint, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem address) {
                combiner.addSingleItem(address);
            }
        });
    }

    /**
     * Same merge as the ZenreNix variant, but the list comes from the local database on the
     * executor thread while Yandex still goes through the delayed Handler.
     */
    private void geoCodeLocalAndYandex(final GeoUtils.CommonGeoPoint geoPoint) {

        final ForwardGeoCodingResultsCombiner combiner = new ForwardGeoCodingResultsCombiner(
                geoPoint, new ForwardGeoCodingResultsCombiner.FinishCombineListener() {
            @Override
            public void onResult(SuggestItem item) {
                processGeoCodingResult(item);
            }
        });

        // Same ordering as the ZenreNix variant: clear first, then queue both lookups so the
        // combiner can receive both.
        cancelDelayedGeoCoding();
        internalGeoCodeLocal(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addresses) {
                combiner.addAddressItems(addresses);
            }
        });

        internalGeoCodeWithYandex(geoPoint, new GeoCodingResultListener() {
            @Override
            public void onResult(SuggestItem address) {
                combiner.addSingleItem(address);
            }
        });
    }

    /**
     * Unlike geoCodeWithZenreNix, pending delayed lookups are not cancelled here; stale points are
     * filtered by dropIfOutdated only when they come back empty.
     */
    private void geoCodeZenreNixThanYandex(final GeoUtils.CommonGeoPoint geoPoint) {
        internalGeoCodeWithZenreNix(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addresses) {
                // Yandex is asked only when ZenreNix returns nothing for the latest point.
                if (addresses.size() != 0) {
                    processGeoCodingResults(addresses);
                } else if (!dropIfOutdated(geoPoint)) {
                    // geoCodeWithYandex first cancels pending delayed lookups, then posts a fresh
                    // Yandex request for the same point, which is still queued.
                    geoCodeWithYandex(geoPoint);
                }
            } //onResult
        }); //internalGeoCodeWithZenreNix
    }

    /**
     * Local-only lookup that never leaves the text unchanged: an empty result becomes a "not
     * found" entry.
     */
    protected void geoCodeLocal(final GeoUtils.CommonGeoPoint geoPoint) {
        internalGeoCodeLocal(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addresses) {
                // The placeholder carries the map point's coordinates, so the order still keeps a
                // position even without a recognised address.
                if (addresses.size() == 0) {
                    addresses.add(0, new DbAndTMAddresses.POI(getString(R.string.addressNotFoundString), null, geoPoint.getLatitude(),
                            geoPoint.getLongitude()));
                }

                processGeoCodingResults(addresses);
            }
        });
    }

    /**
     * Local database first; Yandex is used only as a fallback.
     */
    private void geoCodeLocalThanYandex(final GeoUtils.CommonGeoPoint geoPoint) {
        internalGeoCodeLocal(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addresses) {
                // Yandex is asked only when the local database returns nothing for the latest point.
                if (addresses.size() != 0) {
                    processGeoCodingResults(addresses);
                } else if (!dropIfOutdated(geoPoint)) {
                    geoCodeWithYandex(geoPoint);
                }
            }
        });
    }

    private void internalGeoCodeLocal(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultsListener geoCodingListener) {
        // The single-thread pool runs local queries one at a time, in the order the points
        // arrived.
        if (mExecutorService == null) {
            synchronized (this.getClass()) {
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(1);
                }
            }
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    forwardGeoCodeWithSuggestions(geoPoint, new AddressesSource() {
                        @Override
                        public void get(GeoUtils.CommonGeoPoint geoPoint, double distance, AddressesListener resultListener) throws IOException {
                            resultListener.onResult(LocalDb.instance(CustomMapActivity.this).getNearest(
                                    geoPoint.getLatitude(),
                                    geoPoint.getLongitude(),
                                    distance,
                                    Customization.getMaxSearchedItemsCount()));
                        }
                    }, geoCodingListener);
                } catch (Exception e) {
                    // A failed query is reported as an empty list, so callers take their "not
                    // found" or Yandex fallback branch.
                    e.printStackTrace();
                    geoCodingListener.onResult(new ArrayList<DbAndTMAddresses.AddressItem>());
                }
            }
        });
    }

    /**
     * Shared by local and ZenreNix lookups: shows the progress bar, asks the source for addresses
     * within the minimum search distance, and passes them on sorted by distance from the point.
     */
    private void forwardGeoCodeWithSuggestions(final GeoUtils.CommonGeoPoint geoPoint,
                                               final AddressesSource addressesSource,
                                               final GeoCodingResultsListener geoCodingListener) throws IOException {
        // May be called from the executor thread, so the widget is touched only through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAddressProgress.setVisibility(View.VISIBLE);
            }
        });

        double minDistance = getMinSearchingDistance();
        addressesSource.get(geoPoint, minDistance, new AddressesListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addresses) throws IOException {
                try {
                    // After sorting, index 0 is the nearest address, which processGeoCodingResults
                    // picks.
                    if (addresses.size() > 0) {
                        GeoUtils.sortByDistances(addresses, geoPoint);
                    }

                    // The finally block hides the progress bar even if the listener throws.
                    geoCodingListener.onResult(addresses);
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAddressProgress.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Converts a fixed on-screen radius into a map distance at the current zoom, clamped to the
     * configured meter range. Example: with limits 50 and 1000, a map value of 20 gives 50, 2000
     * gives 1000, 300 stays 300.
     */
    private double getMinSearchingDistance() {
        int sizeInPixels = ViewUtils.dpToPixels(this, MIN_SEARCH_RADIUS_IN_DP);
        double minSearchDistance = mMapFragment.getMinSearchingDistanceFromMap(sizeInPixels);

        double distanceFromSettings = Customization.getMinSearchingMeters();
        double maxSearchingDistance = Customization.getMaxSearchingMeters();

        if ((minSearchDistance < distanceFromSettings) || (minSearchDistance > maxSearchingDistance)) {
            minSearchDistance = (minSearchDistance < distanceFromSettings)? distanceFromSettings: maxSearchingDistance;
        }

        return minSearchDistance;
    }

    /**
     * minDistance times SEARCH_MULTIPLIER, capped by the configured maximum. Example: 50 gives 500,
     * and with a cap of 300 gives 300.
     */
    private double getMaxSearchingDistance(double minDistance) {
        double maxDistance = minDistance * SEARCH_MULTIPLIER;
        double maxDistanceFromSettings = Customization.getMaxSearchingMeters();

        if (maxDistance > maxDistanceFromSettings) {
            maxDistance = maxDistanceFromSettings;
        }

        return maxDistance;
    }

    /**
     * An empty list changes nothing, so its request stays in the queue.
     */
    private void processGeoCodingResults(List<DbAndTMAddresses.AddressItem> addresses) {
        if (addresses.size() != 0) {
            DbAndTMAddresses.AddressItem first = addresses.get(0);
            processGeoCodingResult(first);
        }
    }

    /**
     * Runs for every source; on the local path it runs on the executor thread.
     */
    private void processGeoCodingResult(SuggestItem suggestItem) {
        String address = suggestItem.toString();

        // Storing the result's own coordinates means a later position report at exactly that point
        // fails the check in onPositionChange and starts no new lookup.
        mOrderAddress = address;
        mOrderLatitude = suggestItem.getGeoPoint().getLatitude();
        mOrderLongitude = suggestItem.getGeoPoint().getLongitude();
        mSuggestItem = suggestItem;

        ViewUtils.setViewText(CustomMapActivity.this, mOrderAddressText, address);

        // Pops the head whatever point the answer belongs to. Example: with [A, B] the first
        // answer leaves [B] and the map stays put; the second empties the queue and the map is
        // corrected to its point.
        synchronized (CustomMapActivity.this) {
            if (mGeoCodingRequests.size() > 0) {
                mGeoCodingRequests.remove(0);
            }

            if (mGeoCodingRequests.size() == 0) {
                mMapFragment.correctMapTo(suggestItem.getGeoPoint());
            }
        }
    }

    private void internalGeoCodeWithYandex(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultListener listener) {
        // Skips the remote lookup when the point lies within 0.005 km (5 m) of
        // mPreviousGeoCodedGeoPoint. Otherwise the request waits REMOTE_GEOCODE_DELAY ms, so
        // callers that clear mGeoCodeTimer first send only the last of a quick series of moves.
        if ((mPreviousGeoCodedGeoPoint == null) ||
                !(GeoUtils.getDistanceInKm(geoPoint, mPreviousGeoCodedGeoPoint) < 0.005d)) {
            // The geoPoint token lets cancelDelayedGeoCoding find this runnable with hasMessages
            // and drop it before it runs.
            mGeoCodeTimer.postAtTime(new Runnable() {
                @Override
                public void run() {
                    immediatelyGeoCodeWithYandex(geoPoint, listener);
                }
            }, geoPoint, SystemClock.uptimeMillis() + REMOTE_GEOCODE_DELAY);
        }
    }

    /**
     * Cancels the delayed remote lookups. Their points leave the request queue, since no answer
     * comes for them.
     */
    private void cancelDelayedGeoCoding() {
        // Only points whose runnable is still waiting are removed; points whose lookups already
        // started keep their entries for the coming answer.
        synchronized (this) {
            Iterator<GeoUtils.CommonGeoPoint> requests = mGeoCodingRequests.iterator();
            while (requests.hasNext())
                if (mGeoCodeTimer.hasMessages(0, requests.next()))
                    requests.remove();
        }
        // A null token clears every pending callback on this Handler, both Yandex and ZenreNix.
        mGeoCodeTimer.removeCallbacksAndMessages(null);
    }

    /**
     * A point the map has already moved on from gets no fallback lookup: it leaves the request
     * queue, and the newer lookup goes on.
     */
    private synchronized boolean dropIfOutdated(GeoUtils.CommonGeoPoint geoPoint) {
        // A point not in the queue gives index -1, so it counts as outdated whenever the queue is
        // non-empty, and the remove does nothing. Example: in [A, B], A is outdated and removed; B
        // is not.
        boolean outdated = mGeoCodingRequests.indexOf(geoPoint) < mGeoCodingRequests.size() - 1;
        if (outdated)
            mGeoCodingRequests.remove(geoPoint);
        return outdated;
    }

    /**
     * Cancels earlier delayed lookups first, so a run of quick moves sends only the last point.
     */
    private void geoCodeWithYandex(final GeoUtils.CommonGeoPoint geoPoint) {
        cancelDelayedGeoCoding();
        internalGeoCodeWithYandex(geoPoint, new GeoCodingResultListener() {
            @Override
            public void onResult(final SuggestItem item) {
                processGeoCodingResult(item);
            }
        });
    }

    /**
     * Runs on the UI thread from the Handler, so the progress bar can be shown directly.
     */
    private void immediatelyGeoCodeWithYandex(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultListener listener) {
        mAddressProgress.setVisibility(View.VISIBLE);
        ApiWrapper.forwardGeoCodeWithYandex(this, geoPoint, new ApiWrapper.AddressListener() {
            @Override
            public void onResult(ApiWrapper.GeoInfo geoInfo) {
                // A null answer reaches no listener, so neither the combiner nor the request queue
                // hears of this point.
                if (geoInfo != null) {
                    mSuggestItem = geoInfo;
                    listener.onResult(geoInfo);
                }

                // The callback thread is not known here, so hiding goes through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddressProgress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Remote counterpart of geoCodeLocal: pending lookups are cancelled, and an empty answer
     * becomes a "not found" entry at the map point.
     */
    private void geoCodeWithZenreNix(final GeoUtils.CommonGeoPoint geoPoint) {
        cancelDelayedGeoCoding();
        internalGeoCodeWithZenreNix(geoPoint, new GeoCodingResultsListener() {
            @Override
            public void onResult(List<DbAndTMAddresses.AddressItem> addresses) {
                if (addresses.size() == 0) {
                    addresses.add(0, new DbAndTMAddresses.POI(getString(R.string.addressNotFoundString), null, geoPoint.getLatitude(),
                            geoPoint.getLongitude()));
                }

                processGeoCodingResults(addresses);
            }
        });
    }

    /**
     * Posts the ZenreNix lookup with the same delay and token scheme as internalGeoCodeWithYandex,
     * so cancelDelayedGeoCoding withdraws both kinds alike.
     */
    private void internalGeoCodeWithZenreNix(final GeoUtils.CommonGeoPoint geoPoint,
                                               final GeoCodingResultsListener geoCodingListener) {
        if ((mPreviousGeoCodedGeoPoint == null) ||
                !(GeoUtils.getDistanceInKm(geoPoint, mPreviousGeoCodedGeoPoint) < 0.005d)) {
            mGeoCodeTimer.postAtTime(new Runnable() {
                @Override
                public void run() {
                    immediatelyGeoCodeWithZenreNix(geoPoint, geoCodingListener);
                }
            }, geoPoint, SystemClock.uptimeMillis() + REMOTE_GEOCODE_DELAY);
        }
    }

    private void immediatelyGeoCodeWithZenreNix(final GeoUtils.CommonGeoPoint geoPoint, final GeoCodingResultsListener geoCodingListener) {
        try {
            forwardGeoCodeWithSuggestions(geoPoint, new AddressesSource() {
                @Override
                public void get(GeoUtils.CommonGeoPoint geoPoint, double distance, final AddressesListener resultListener) throws IOException {
                    // The radius passed here is the clamped minimum search distance from
                    // forwardGeoCodeWithSuggestions.
                    ApiWrapper.forwardGeoCodeWithZenreNix(CustomMapActivity.this, geoPoint, distance, new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
                        @Override
                        public void onResult(List<DbAndTMAddresses.AddressItem> addresses) {
                            try {
                                resultListener.onResult(addresses);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, geoCodingListener);
        } catch (IOException e) {
            // On this failure no listener is called, so the point's request stays queued.
            e.printStackTrace();
        }
    }

    /**
     * Implemented by subclasses; reached either after the checks in handleCommitNewOrder pass or
     * after the user confirms an unknown address.
     */
    protected abstract void createNewOrder();

    @Override
    public void confirmUnknownAddress() {
        createNewOrder();
    }

    /**
     * Hint text inserted into the message shown when the address is empty; subclasses may override
     * it.
     */
    protected String getAddressHint() {
        return getString(R.string.fromAddressTitle);
    }

    protected int getConfirmUnknownAddressMessageResource() {
        return R.string.confirmUnknownSourceAddressMessage;
    }

    /**
     * Hook for subclasses; returning false makes handleCommitNewOrder do nothing.
     */
    protected boolean onCheckAddress() {
        return true;
    }

    /**
     * Click handler: a blank address always asks for confirmation, and zero coordinates ask only
     * when the customization requires it; otherwise the order is created at once.
     */
    public void handleCommitNewOrder(View v) {
        if (onCheckAddress()) {
            //Проверка корректности адреса на карте
            if ((mOrderAddress == null) || (mOrderAddress.trim().length() == 0)) {
                showDialog(new ConfirmUnknownAddressDialog(
                        getString(getConfirmUnknownAddressMessageResource(), getAddressHint())));
                return;
            }

            //проверка координат адреса
            if ((mOrderLatitude == 0.0d) && (mOrderLongitude == 0.0d)) {
                if (Customization.needNotifySourceAddressNotRecognized()) {
                    showDialog(new ConfirmUnknownAddressDialog(this, R.string.confirmUnknownAddressMessage));
                    return;
                }
            }

            createNewOrder();
        }
    }

    @Override
    protected void setupLocation() {
        // Uses mLastLocation from the base activity; called from there, so it must be set before
        // this runs.
        GeoUtils.CommonGeoPoint geoPoint = new GeoUtils.CommonGeoPoint(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        mMapFragment.setAutoLocationPosition(geoPoint);
    }

    /**
     * Receives a list of candidates, nearest first when it comes through
     * forwardGeoCodeWithSuggestions.
     */
    private interface GeoCodingResultsListener {
        void onResult(List<DbAndTMAddresses.AddressItem> addresses);
    }

    /**
     * Receives one resolved address, as from a Yandex lookup.
     */
    private interface GeoCodingResultListener {
        void onResult(SuggestItem address);
    }

    /**
     * Called by an AddressesSource with raw, unsorted results.
     */
    private interface AddressesListener {
        void onResult(List<DbAndTMAddresses.AddressItem> addresses) throws IOException;
    }

    /**
     * Strategy for fetching addresses near a point within a given distance; implemented once for
     * the local database and once for ZenreNix.
     */
    private interface AddressesSource {
        void get(GeoUtils.CommonGeoPoint geoPoint, double distance, AddressesListener resultListener) throws IOException;
    }
}
