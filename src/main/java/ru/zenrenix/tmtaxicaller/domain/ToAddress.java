/*
 * Represents the destination address of an order. The title shows the address source once a value
 * is set, otherwise the generic caption. Card-mode visibility and whether the field is required
 * come from Customization. Group mode shows it only when set and the order is in process or
 * "aborted". Choosing an address starts SelectAddressActivity for a result. toString returns null
 * and hasSummary false, so there is no summary text.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class ToAddress extends Address {

    public ToAddress(Context context, Order order) {

        super(context, order);
    }

    @Override
    public String getTitle() {

        return hasValue() ? getSource() : getCaption();
    }

    @Override
    public boolean isVisible() {

        switch (mMode) {
            case Card:
                return Customization.canUseDestination();

            case Group:
                return hasValue() &&
                        (mOrder.getState().isInProcess() || mOrder.getState().getCode().equals("aborted"));

            default:
                return true;
        }
    }

    @Override
    protected void selectAddressFromList(Activity activity) {

        // TO_ADDRESS_REQUEST is the request code that the calling activity's result handling
        // receives, so the result can be told apart from other requests.
        activity.startActivityForResult(ActivityUtils.getSelectToAddressIntent(SelectAddressActivity.class, activity, this), ActivityUtils.TO_ADDRESS_REQUEST);
    }

    @Override
    public String getCaption() {

        return mContext.getString(R.string.toAddressTitle);
    }

    @Override
    public boolean isRequired() {

        return Customization.isDestinationRequired();
    }

    @Override
    public int getImageResource() {

        return R.drawable.ic_to;
    }

    @Override
    public boolean hasSummary() {

        return false;
    }

    @Override
    public String toString() {

        return null;
    }
}
