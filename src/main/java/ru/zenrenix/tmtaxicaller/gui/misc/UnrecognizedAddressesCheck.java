package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SimpleConfirmationDialog;

public class UnrecognizedAddressesCheck extends NonStrictOrderCheck {

	public UnrecognizedAddressesCheck(NewOrderInfoActivity activity) {
		super(activity);
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean check() {
		return true;
	}

	@Override
	public void showConfirmDialog(SimpleConfirmationDialog.OnConfirmDialogWithCancel listener) {
	}
}
