/*
 * Base for checks whose failure cannot be confirmed away. isStrict is true, and subclasses show a
 * warning dialog instead of a confirmation.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public abstract class StrictOrderCheck extends OrderCheck {

	public StrictOrderCheck(NewOrderInfoActivity activity) {
		super(activity);
	}

	@Override
	public boolean isStrict() {
		return true;
	}

	public abstract void showDialog();
}
