package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public class AddressRequirementsCheck extends StrictOrderCheck {

	public AddressRequirementsCheck(NewOrderInfoActivity activity) {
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
	public void showDialog() {
	}
}
