/*
 * Base for order checks whose failure the user can override. isStrict is false, and subclasses
 * show a confirmation dialog that reports back to the given listener.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SimpleConfirmationDialog;

public abstract class NonStrictOrderCheck extends OrderCheck {

	public NonStrictOrderCheck(NewOrderInfoActivity activity) {
		super(activity);
	}

	@Override
	public boolean isStrict() {
		return false;
	}

	public abstract void showConfirmDialog(SimpleConfirmationDialog.OnConfirmDialogWithCancel listener);
}
