/*
 * Strict order check that blocks an order when an unrecognized address is empty, unless the
 * service setting allows empty required addresses. The warning names the first empty address
 * found.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.WarningDialog;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Обязательный адрес не указан: заказ не создаётся, если служба этого не разрешает.
 */
public class AddressRequirementsCheck extends StrictOrderCheck {

	public AddressRequirementsCheck(NewOrderInfoActivity activity) {
		super(activity);
	}

	// среди нераспознанных пустые адреса - только обязательные
	private Address getEmptyRequiredAddress() {
		// Returns the first empty address in the activity's order, or null when there is none,
		// which is what makes check pass.
		for (Address address : mActivity.getUnrecognizedAddresses())
			if (address.isEmpty())
				return address;
		return null;
	}

	@Override
	public boolean isActive() {
		return !Customization.getAllowEmptyRequiredAddressesSetting();
	}

	@Override
	public boolean check() {
		return getEmptyRequiredAddress() == null;
	}

	@Override
	public void showDialog() {
		// Call only after check has failed, because the caption comes from the lookup and that
		// lookup returns null when no empty address exists.
		mActivity.showDialog(new WarningDialog(mActivity, R.string.notRecognizedOrEmptyAddressesAlert,
				getEmptyRequiredAddress().getCaption()));
	}
}
