/*
 * Asks the user to confirm rejecting an order. On continue it dismisses itself through the host
 * and calls rejectOrder, so it must be shown from an OrderInfoActivity or the cast fails.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import ru.zenrenix.tmtaxicaller.R;

public class ConfirmOrderRejectDialog extends ConfirmationDialog {

    @Override
    protected int getMessageResource() {

        return R.string.confirmOrderRejectMessage;
    }

    @Override
    protected void onContinue() {

        OrderInfoActivity activity = (OrderInfoActivity) getActivity();
        activity.dismissDialog();
        activity.rejectOrder();
    }

    @Override
    protected int getPositiveButtonResource() {

        return R.string.rejectButton;
    }

    @Override
    protected int getNegativeButtonResource() {

        return R.string.noRejectButton;
    }
}
