/*
 * Shows the time between now and the order time as four digit images, counting down while the
 * order time is ahead and up once it has passed. A Handler re-runs updateView each second for as
 * long as the order is in process, the activity is alive and the timer's view is still attached.
 * updateView turns the current gap into digits and animates only the digits that changed since the
 * last tick. setupView must run before updateView, as it creates the digit views and wheels.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.AnimationUtils;
import ru.zenrenix.tmtaxicaller.utils.DateTimeUtils;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;

/**
 * Минуты и секунды между сейчас и временем заказа, пока заказ выполняется: пока время впереди,
 * отсчёт идёт вниз, когда прошло - вверх. Цифры крутятся колёсами AnimationUtils.
 */
public class TickingTimer extends OrderPart {

	private static final int TICK_PERIOD = 1000;

	private static final int[] DIGIT_IDS = {R.id.minutesTens, R.id.minutes, R.id.secondsTens, R.id.seconds};

	/**
	 * new Handler() binds to the looper of the thread that builds this object, so it must be built
	 * on the UI thread for the ticks to touch views.
	 */
	private final Handler mHandler = new Handler();
	private ImageView[] mDigitViews;
	private AnimationUtils.NumberAnimationCollection[] mWheels;
	// показанные цифры: десятки минут, минуты, десятки секунд, секунды
	private int[] mDigits;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// тикает, пока заказ выполняется и вид таймера не убран из списка
			if (!isVisible() || ((Activity) mContext).isDestroyed() || (mGroupView != null && mGroupView.getParent() == null))
				return;
			// Without a view the chain keeps ticking but draws nothing until a view is set up.
			if (mGroupView != null)
				updateView();
			mHandler.postDelayed(this, TICK_PERIOD);
		}
	};

	public TickingTimer(Context context, Order order) {
		super(context, order);
	}

	public void startTicks() {
		// Removing a pending tick first means repeated calls keep a single chain of ticks instead
		// of stacking parallel ones.
		mHandler.removeCallbacks(mTick);
		mHandler.post(mTick);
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
		return mOrder.getState().isInProcess();
	}

	@Override
	protected int getGroupLayoutId() {
		return R.layout.group_item_ticking_timer;
	}

	@Override
	protected void setupView(View view) {
		((ImageView) view.findViewById(R.id.groupIcon)).setImageResource(getImageResource());
		mDigitViews = new ImageView[DIGIT_IDS.length];
		mWheels = new AnimationUtils.NumberAnimationCollection[DIGIT_IDS.length];
		for (int i = 0; i < DIGIT_IDS.length; i++) {
			mDigitViews[i] = (ImageView) view.findViewById(DIGIT_IDS[i]);
			// десятки секунд идут от 0 до 5
			mWheels[i] = new AnimationUtils.NumberAnimationCollection(mContext, mDigitViews[i], true, DIGIT_IDS[i] == R.id.secondsTens);
		}
		// A fresh view starts from null so its digits are drawn directly, not animated from the
		// old view's values.
		mDigits = null;
		updateView();
	}

	@Override
	public void updateView() {
		// Positive while the order time is in the future and negative once it has passed; the sign
		// only sets the wheel direction.
		long span = mOrder.getTime().getValue().getTime() - System.currentTimeMillis();
		long seconds = Math.abs(span) / DateTimeUtils.MSECS_PER_SECOND;
		// Example: a gap of 125000 ms gives 125 seconds and digits 0, 2, 0, 5, shown as 02:05.
		// Tens of minutes wrap at 100 minutes, so 100 minutes shows as 00:00.
		int[] digits = {(int) (seconds / 600 % 10), (int) (seconds / DateTimeUtils.SECS_PER_MIN % 10), (int) (seconds % DateTimeUtils.SECS_PER_MIN / 10), (int) (seconds % 10)};

		for (int i = 0; i < digits.length; i++) {
			if (mDigits == null)
				mDigitViews[i].setImageResource(ResourceUtils.getNumberResource(mContext, digits[i]));
			else if (digits[i] != mDigits[i])
				mWheels[i].animateNumber(mDigits[i], digits[i], span > 0);
		}
		mDigits = digits;
	}
}
