package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public class TimeBeforeNowCheck extends StrictOrderCheck {

	public TimeBeforeNowCheck(NewOrderInfoActivity activity) {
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
