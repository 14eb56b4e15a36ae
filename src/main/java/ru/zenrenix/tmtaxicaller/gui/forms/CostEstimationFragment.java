/*
 * Shows a cost estimate for the order being edited in NewOrderInfoActivity, switching between a
 * value panel and an error panel. getOrder takes the order from the activity's order fragment on
 * first use and registers a listener, so each order change reruns updateCostValueAndVisibility on
 * the UI thread. That method first checks authorization silently. Then checkHasValue validates the
 * token and addresses and writes the error text, and only a valid order is sent for an estimate
 * whose result fills the value panel. Every asynchronous callback rechecks isAdded before touching
 * the activity.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class CostEstimationFragment extends Fragment {

    /**
     * Cached on first access, so the change listener is registered only once per fragment
     * instance.
     */
    private Order mOrder;
    private View mView;
    private View mValueView;
    private TextView mMessage;
    private TextView mValue;
    private View mErrorView;
    private TextView mErrorMessage;

    private Order getOrder() {
        if (mOrder == null) {
            // The host activity must be NewOrderInfoActivity; any other host fails this cast.
            mOrder = ((NewOrderInfoActivity) getActivity()).getOrderFragment()
                    .getOrder();
            mOrder.addChangeListener(getChangeListener());
        }
        return mOrder;
    }

    private Order.ChangeListener getChangeListener() {
        return new Order.ChangeListener() {

            @Override
            public void onChange() {
                // A change can arrive after the fragment is detached; getActivity has no host
                // then, so the update is skipped.
                if (isAdded()) {
                    // The update touches views, so it is posted to the UI thread whichever thread
                    // reported the change.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateCostValueAndVisibility();
                        }
                    });
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so setupView's lookups run only
        // once.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_cost_estimation, null);
            setupView();
        }
        return mView;
    }

    private void setupView() {
        mValueView = mView.findViewById(R.id.costEstimationValue);
        mErrorView = mView.findViewById(R.id.costEstimationError);

        mMessage = (TextView) mValueView.findViewById(R.id.costMessage);
        mValue = (TextView) mValueView.findViewById(R.id.costValue);

        mErrorMessage = (TextView) mErrorView.findViewById(R.id.costErrorMessage);

        // Fills the panels right away; the fragment is already added while its view is being
        // created, so the update runs.
        updateCostValueAndVisibility();
    }
    
    /**
     * Returns true only when an auth token exists, the pickup address has a location, the
     * destination has one if it is both usable and required, and every stop has one. Otherwise it
     * leaves the reason in mErrorMessage.
     */
    private boolean checkHasValue() {
        boolean hasValue = true;

        String authToken = new SettingsProvider(getActivity()).getAuthToken();
        // An empty token means the user is not logged in, which skips all address checks.
        if (authToken.length() != 0) {

            // Resets the text to the base message first, so repeated calls don't pile up old
            // reasons before the suffixes are appended.
            mErrorMessage.setText(R.string.estimatedNoData);
            boolean needToAddress = Customization.canUseDestination() && Customization.isDestinationRequired();

            boolean hasFromAddress = getOrder().getFrom().isLocationDefined();
            boolean hasToAddress = getOrder().getTo().isLocationDefined();

            // Example: with no addresses and a required destination, one combined suffix is added.
            // With the destination optional and no pickup address, only the pickup suffix is
            // added.
            if (!hasFromAddress && !hasToAddress && needToAddress) {
                mErrorMessage.setText(mErrorMessage.getText() + getString(R.string.estimatedNeedFromAndToAddresses));
                hasValue = false;
            } else if (!hasFromAddress) {
                mErrorMessage.setText(mErrorMessage.getText() + getString(R.string.estimatedNeedFromAddress));
                hasValue = false;
            } else if (!hasToAddress && needToAddress) {
                mErrorMessage.setText(mErrorMessage.getText() + getString(R.string.estimatedNeedToAddress));
                hasValue = false;
            }

            // Stops are checked even after an address failure, so the text can gain two suffixes.
            // The break keeps the stop suffix from repeating when several stops lack a location.
            for (Address stopAddress : getOrder().getStopOver()
                    .getStops()) {
                if (!stopAddress.isLocationDefined()) {
                    mErrorMessage.setText(mErrorMessage.getText() + getString(R.string.estimatedNeedStopsAddresses));
                    hasValue = false;
                    break;
                }
            }

        } else {
            mErrorMessage.setText(R.string.estimateNeedAuth);
            hasValue = false;
        }

        return hasValue;
    }

    /**
     * Called from the order listener, from setupView and from outside. Each call starts a fresh
     * auth check, so overlapping calls are possible.
     */
    public void updateCostValueAndVisibility() {
        if (isAdded()) {

            ApiWrapper.silentCheckAuth(getActivity(), new ApiWrapper.CheckAuthListener() {
                @Override
                public void onSuccess() {
                    if (isAdded()) {

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // checkHasValue writes to views, so it runs here on the UI thread
                                // rather than in the auth callback.
                                boolean hasValue = checkHasValue();
                                if (hasValue) {

                                    mMessage.setText("");
                                    mMessage.setText(R.string.estimateInProgress);

                                    // The estimate arrives later, while the panels are switched
                                    // just below. Until onResult, the value panel shows the
                                    // in-progress message next to whatever value was there before.
                                    ApiWrapper.estimateCost(getActivity(), getOrder(), new ApiWrapper.CostEstimationListener() {
                                        @Override
                                        public void onResult(final double cost) {
                                            if (isAdded()) {

                                                getActivity().runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        boolean estimateIsFinal = Customization.isEstimateFinal();
                                                        // Formats the double cost with the customised
                                                        // currency pattern.
                                                        String costValueString = String.format(Customization.getCurrencyFormat(), cost);

                                                        // The message wording depends on whether the
                                                        // customisation treats estimates as final or
                                                        // preliminary.
                                                        mMessage.setText(estimateIsFinal ?
                                                                R.string.finalEstimatedCostMessage :
                                                                R.string.preliminarilyEstimatedCostMessage);

                                                        mValue.setText(costValueString);

                                                    }
                                                });

                                            }
                                        }
                                    });

                                }

                                ViewUtils.setViewVisible(mValueView, hasValue);
                                ViewUtils.setViewVisible(mErrorView, !hasValue);

                            }
                        });

                    }
                }

                @Override
                public void onError(int errorCode) {
                    if (isAdded()) {

                        switch (errorCode) {

                            // Only INVALID_AUTH_CODE updates the view, with the auth-required
                            // message. Any other error leaves the previous display as it was.
                            case ApiConst.INVALID_AUTH_CODE:

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mErrorMessage.setText(R.string.estimateNeedAuth);

                                        ViewUtils.setViewVisible(mValueView, false);
                                        ViewUtils.setViewVisible(mErrorView, true);

                                    }
                                });

                                break;
                            default:
                                break;
                        }
                    }
                }

            });

        }
    }

    /**
     * Adds nothing to the base behaviour; refreshes come from the order listener and setupView,
     * not from resuming.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
