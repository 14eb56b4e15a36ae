/*
 * The address of an intermediate stop, which takes its number, caption and card layout from the
 * StopOver that owns it. The number is looked up afresh each time, so captions follow the stop's
 * current position after stops are added or removed.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;

/**
 * Адрес промежуточной остановки; её номер - место в списке остановок.
 */
public class StopAddress extends Address {

	private StopOver mStopOver;

	public StopAddress(Context context, String source, StopOver stopOver, Order order) {
		super(context, source, order);
		mStopOver = stopOver;
	}

	private int getIndex() {
		// indexOf compares with equals; a stop no longer in the list gives -1, and the caption
		// then shows 0.
		return mStopOver.getStops().indexOf(this);
	}

	@Override
	public String getTitle() {
		// A filled-in stop shows its address text, and an empty one shows a caption such as "stop
		// 3".
		return hasValue() ? getSource() : getCaption();
	}

	@Override
	public String getCaption() {
		// The index counts from zero and the caption from one: the third stop, index 2, is shown
		// as number 3.
		return mContext.getString(R.string.stopTitle, getIndex() + 1);
	}

	@Override
	protected int getCardLayoutId() {
		// Every stop of one StopOver uses the layout that StopOver chooses.
		return mStopOver.getStopLayout();
	}

	// ответ приходит с кодом STOP_ADDRESS_REQUEST и номером остановки
	@Override
	public void selectAddressFromList(Activity activity) {
		activity.startActivityForResult(ActivityUtils.getSelectStopAddressIntent(SelectAddressActivity.class, activity, this, getIndex()),
				ActivityUtils.STOP_ADDRESS_REQUEST);
	}

	@Override
	protected int getImageResource() {
		return R.drawable.ic_stops;
	}

	@Override
	public boolean isVisible() {
		// Stops are always shown, even while their address is empty.
		return true;
	}
}
