/*
 * Strict check that fails when the order's time is already in the past. It applies only where the
 * service allows preliminary orders.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.WarningDialog;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Время предварительного заказа уже прошло.
 */
public class TimeBeforeNowCheck extends StrictOrderCheck {

	public TimeBeforeNowCheck(NewOrderInfoActivity activity) {
		super(activity);
	}

	@Override
	public boolean isActive() {
		return Customization.canUsePreliminaryOrders();
	}

	@Override
	public boolean check() {
		// Passes when the activity reports that the current order's time is not before now.
		return !mActivity.isOrderTimeBeforeNow(mActivity.getOrderFragment().getOrder());
	}

	@Override
	public void showDialog() {
		// The warning goes through showAlertDialog, so this method can be called from a non-UI
		// thread.
		WarningDialog.showAlertDialog(mActivity, R.string.errorInvalidDate);
	}
}
