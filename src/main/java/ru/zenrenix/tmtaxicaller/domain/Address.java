/*
 * Holds one address of an order as two linked values: the display text mSource and a SuggestItem
 * that carries the geo point. setSuggestItem copies the item's text into mSource, but setSource
 * changes only the text, so the two can differ. Coordinates are read through the suggest item, and
 * 0 is returned when no point exists. In card mode the group icon and header open selection
 * through selectAddressFromList, which subclasses override. In group mode a click goes to the
 * order part's click listener instead.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public abstract class Address extends OrderPart {
    protected ClearableAutoCompleteTextView mSourceEdit;
    protected ProgressBar mAddressProgress;
    private String mSource;
    private SuggestItem mSuggestItem;
    /**
     * Read from Customization once, when each instance is created.
     */
    protected boolean mMapEnabled = Customization.isMapEnabled();
    
    protected Address(Context context, String source, Order order) {
        this(context, order);
        mSource = source;

        // Wraps the source text in a GeoInfo with the point (0, 0), so an address given only as
        // text still has a suggest item.
        mSuggestItem = new ApiWrapper.GeoInfo(context, null, null, null, source, new GeoUtils.CommonGeoPoint(0, 0));
    }

    public Address(Context context, Order order) {
        super(context, order);
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        this.mSource = source;
    }

    public SuggestItem getSuggestItem() {
        return mSuggestItem;
    }

    public void setSuggestItem(SuggestItem item) {
        this.mSuggestItem = item;

        // A null item clears nothing; the previous text stays.
        if (item != null) {
            this.mSource = item.toString();
        }
    }

    @Override
    public String toString() {
        // Null or empty text shows the localized "value not specified" string instead.
        return hasValue() ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    @Override
    public boolean hasValue() {
        return !StringUtils.isEmpty(mSource);
    }

    public String getHistoryString() {
        // Unlike toString, only null falls back here; an empty string is returned as it is.
        return (mSource != null) ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    public boolean isRequired() {
        return false;
    }

    public boolean isEmpty() {
        // Text made only of whitespace counts as empty; isNull is checked first so trim never runs
        // on null.
        return isNull() || mSource.trim().length() == 0;
    }

    public boolean isNull() {
        return mSource == null;
    }

    protected void showSource() {
        // mSourceEdit must be assigned before this is called.
        mSourceEdit.setText(mSource);
    }

    public void setupControlsListeners() {
        setupSelectAddressAction();
    }

    /**
     * Only card mode wires controls here. The summary gets the details handler, which by default
     * is the same select-from-list handler; FromAddress replaces it with a details editor.
     */
    protected void setupSelectAddressAction() {
        if (mMode == Mode.Card) {
            View.OnClickListener selectFromListHandler = getSelectFromListHandler((Activity) mContext);

            getGroupIcon().setOnClickListener(selectFromListHandler);
            getGroupHeader().setOnClickListener(selectFromListHandler);
            final TextView summary = getGroupSummary();
            if (summary != null) {
                summary.setOnClickListener(getSelectAddressDetailsHandler((Activity) mContext));
            }
        }
    }

    protected View.OnClickListener getSelectFromListHandler(final Activity activity) {
        View.OnClickListener handler = null;

        // Any mode other than Card or Group leaves the handler null.
        switch (mMode) {
        case Card:
            handler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectAddressFromList(activity);
                }
            };
            break;

        case Group:
            handler = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is looked up when the click happens, so a listener set after
                    // the view is built is still used.
                    if (Address.this.getClickListener() != null) {
                        Address.this.getClickListener().onClick();
                    }
                }
            };
            break;

        }

        return handler;
    }

    protected View.OnClickListener getSelectAddressDetailsHandler(Activity activity) {
        return getSelectFromListHandler(activity);
    }

    protected void selectAddressFromList(Activity activity) {
    }

    public GeoUtils.CommonGeoPoint getGeoPoint() {
        return mSuggestItem != null ? mSuggestItem.getGeoPoint() : null;
    }

    public void setGeoPoint(GeoUtils.CommonGeoPoint geoPoint) {
        if (mSuggestItem != null) {
            this.mSuggestItem.setGeoPoint(geoPoint);
        } else {
            // With no suggest item yet, an EmptyGeoInfo is created to carry the point, so
            // getGeoPoint can return it.
            this.mSuggestItem = new EmptyGeoInfo(mContext, geoPoint);
        }
    }

    public boolean isLocationDefined() {
		// False when there is no item or no point; otherwise the point's isDefined decides.
		return mSuggestItem != null && mSuggestItem.getGeoPoint() != null ? mSuggestItem.getGeoPoint().isDefined() : false ;
	}

    public double getLatitude() {
        GeoUtils.CommonGeoPoint geoPoint = getGeoPoint();
        if (geoPoint != null) {
            return geoPoint.getLatitude();
        }

        return 0;
    }

    public double getLongitude() {
        GeoUtils.CommonGeoPoint geoPoint = getGeoPoint();
        if (geoPoint != null) {
            return geoPoint.getLongitude();
        }

        return 0;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);
        setupControlsListeners();
    }

    public void setCardView(View cardView) {
        mCardView = cardView;

    }

    public void setGroupView(View groupView) {
        mGroupView = groupView;
    }

    @Override
    public abstract String getTitle();

    public abstract String getCaption();
}
