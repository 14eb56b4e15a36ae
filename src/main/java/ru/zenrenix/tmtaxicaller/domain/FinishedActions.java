package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;

public class FinishedActions extends OrderPart {

	public FinishedActions(Context context, Order order) {
		super(context, order);
	}

	@Override
	protected String getTitle() {
		return null;
	}

	@Override
	protected int getImageResource() {
		return R.drawable.ic_car;
	}

	@Override
	public boolean isVisible() {
		return false;
	}
}
