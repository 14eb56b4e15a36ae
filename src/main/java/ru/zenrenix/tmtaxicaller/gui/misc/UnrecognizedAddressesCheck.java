/*
 * Non-strict check that fails while any address lacks coordinates. On failure it either warns
 * about the first address the service settings forbid, or asks the user to confirm going on with
 * the unknown addresses.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.WarningDialog;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Адрес без координат: заказ создаётся после подтверждения, если служба такие адреса принимает.
 */
public class UnrecognizedAddressesCheck extends NonStrictOrderCheck {

	public UnrecognizedAddressesCheck(NewOrderInfoActivity activity) {
		super(activity);
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean check() {
		// Passes only when the activity has no unrecognized addresses.
		return mActivity.getUnrecognizedAddresses().isEmpty();
	}

	@Override
	public void showConfirmDialog(SimpleConfirmationDialog.OnConfirmDialogWithCancel listener) {
		// Addresses are checked in order. The first disallowed one ends the method with a warning,
		// and in that case the listener is never handed to a dialog.
		for (Address address : mActivity.getUnrecognizedAddresses()) {
			// пустой обязательный адрес уже разрешён предыдущей проверкой
			boolean allowed = address.isEmpty() || (address.isRequired() ?
					Customization.getAllowUnrecognizedRequiredAddressesSetting() :
					Customization.getAllowUnrecognizedOptionalAddressesSetting());
			if (!allowed) {
				mActivity.showDialog(new WarningDialog(mActivity, R.string.notRecognizedOrEmptyAddressesAlert,
						address.getCaption()));
				return;
			}
		}
		// This is reached only when every unrecognized address is allowed. The confirmation dialog
		// then reports the user's choice to the listener.
		SimpleConfirmationDialog.show(mActivity, listener, R.string.confirmUnknownAddressMessage);
	}
}
