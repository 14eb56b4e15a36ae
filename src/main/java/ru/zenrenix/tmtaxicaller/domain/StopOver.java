/*
 * Holds the intermediate stop addresses of an order as an OrderPart. getStops exposes the list
 * that the editor and toString share. isVisible chooses per display mode. toString joins each
 * stop's text into lines. In Card mode, a tap on the view opens StopOverEditor for the order, with
 * mContext cast to TaxiCallerActivity.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.StopOverEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class StopOver extends OrderPart {

    private List<Address> mStops = new ArrayList<Address>();

    /**
     * Read once when the object is created; getStopLayout picks the map or no-map stop layout from
     * it.
     */
    private boolean mMapEnabled = Customization.isMapEnabled();

    public StopOver(Context context, Order order) {
        super(context, order);
    }

    @Override
    public String getTitle() {
        // hasSummary returns true in this class, so stopoverTitle is the title used unless a
        // subclass overrides hasSummary.
        return mContext.getString(hasSummary() ? R.string.stopoverTitle : R.string.withoutStopoverTitle);
    }

    @Override
    public boolean hasSummary() {
        return true;
    }

    protected int getStopLayout() {
        return mMapEnabled ? R.layout.stopover : R.layout.stopover_without_map;
    }

    /**
     * Returns the internal list itself, so changes made through it show up in isVisible and
     * toString.
     */
    public List<Address> getStops() {
        return mStops;
    }

    @Override
    public boolean isVisible() {
        // Card mode follows the configuration flag. Group mode needs at least one stop and an
        // order that is in process or has state code "aborted". Any other mode is visible.
        switch (mMode) {
            case Card:
                return Customization.canUseStops();
            case Group:
                return getStops().size() > 0 &&
                        (mOrder.getState().isInProcess() ||
                                mOrder.getState().getCode().equals("aborted"));
            default:
                break;
        }
        return true;
    }

    public Order getOrder() {
        return mOrder;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_stops;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);
        if (mMode == Mode.Card) {
            setupEditorOpen(view);
        }
    }

    private void setupEditorOpen(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TaxiCallerActivity) mContext)
                        .showDialog(new StopOverEditor(mOrder));
            }
        });
    }

    @Override
    public String toString() {

        // No stops gives null rather than an empty string.
        if (mStops.size() == 0) {
            return null;
        }

        StringUtils.Builder builder = new StringUtils.Builder();
        for (Address stop : getStops()) {
            builder.addLineIfNotEmpty(stop.toString());
        }

        return builder.build();
    }
}
