/*
 * Root of the order checks for the new-order screen. Each check says whether it applies, whether
 * the order passes, and whether a failure is strict.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public abstract class OrderCheck {

	protected NewOrderInfoActivity mActivity;

	public OrderCheck(NewOrderInfoActivity activity) {
		mActivity = activity;
	}

	public abstract boolean isActive();

	public abstract boolean check();

	public abstract boolean isStrict();
}
