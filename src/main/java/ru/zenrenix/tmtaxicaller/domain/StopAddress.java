package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;

public class StopAddress extends Address {

	public StopAddress(Context context, String source, StopOver stopOver, Order order) {
		super(context, source, order);
	}

	@Override
	public String getTitle() {
		return getSource();
	}

	@Override
	public String getCaption() {
		return mContext.getString(R.string.stopoverTitle);
	}

	@Override
	protected int getImageResource() {
		return R.drawable.ic_stops;
	}

	@Override
	public boolean isVisible() {
		return true;
	}
}
