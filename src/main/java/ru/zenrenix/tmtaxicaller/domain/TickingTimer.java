package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;

public class TickingTimer extends OrderPart {

	public TickingTimer(Context context, Order order) {
		super(context, order);
	}

	public void startTicks() {
	}

	@Override
	protected String getTitle() {
		return null;
	}

	@Override
	protected int getImageResource() {
		return R.drawable.ic_clock;
	}

	@Override
	public boolean isVisible() {
		return false;
	}
}
