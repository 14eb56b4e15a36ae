package ru.zenrenix.tmtaxicaller;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;

/**
 * Опрашивает сервер о состоянии заказа раз в несколько секунд, пока опрос не остановлен, и кладёт
 * прочитанный заказ в OrderList. Слушатель вызывается в фоновом потоке.
 */
public class OrderInfoService {

	// пауза между запросами, мс
	private static final int CHECK_PERIOD = 3000;

	/**
	 * Runs on the timer thread after each answer, including an auth error.
	 */
	public interface ChangeOrderListener {
		void onResult();
	}

	private Activity mActivity;
	private String mOrderId;
	private ChangeOrderListener mListener;
	// таймер текущего опроса; null - опрос остановлен
	private Timer mTimer;

	/**
	 * Replaces any earlier poll: restartCheck cancels the old timer, so its late answers are
	 * dropped.
	 */
	public void startCheck(Activity activity, String orderId, ChangeOrderListener listener) {
		mActivity = activity;
		mOrderId = orderId;
		mListener = listener;
		restartCheck();
	}

	public synchronized void stopCheck() {
		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
	}

	public synchronized void restartCheck() {
		stopCheck();
		// до startCheck опрашивать нечего
		if (mListener != null) {
			// A daemon timer, so a pending poll does not keep the process alive.
			mTimer = new Timer(true);
			schedule(mTimer, 0);
		}
	}

	/**
	 * Each poll carries the timer it was scheduled on; after stop or restart mTimer is another
	 * object or null, and that poll's answer is ignored.
	 */
	private synchronized boolean isCurrent(Timer timer) {
		return timer == mTimer;
	}

	private synchronized void schedule(final Timer timer, long delay) {
		if (isCurrent(timer))
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					check(timer);
				}
			}, delay);
	}

	/**
	 * Only one request per timer is in flight; the next one is scheduled from its answer.
	 */
	private void check(final Timer timer) {
		ApiWrapper.getOrder(mActivity, mOrderId, false, new ApiWrapper.GetOrderListener() {
			@Override
			public void onResult(Order order) {
				if (!isCurrent(timer))
					return;
				if (order != null)
					OrderList.put(order);
				mListener.onResult();
				// законченный или отменённый заказ больше не меняется
				if (order == null || order.getState().isInProcess())
					schedule(timer, CHECK_PERIOD);
			}

			@Override
			public boolean onError(int errorCode, JSONObject data) {
				if (!isCurrent(timer))
					return true;
				// без связи молча спрашиваем снова
				if (errorCode == ApiConst.NETWORK_ERROR) {
					schedule(timer, CHECK_PERIOD);
					return true;
				}
				if (errorCode == ApiConst.AUTH_ERROR) {
					// экран заказа отправит пользователя подтвердить телефон
					Order order = OrderList.get(mOrderId);
					if (order == null) {
						order = new Order(mActivity);
						order.setId(mOrderId);
						OrderList.put(order);
					}
					// Polling is not rescheduled here; only restartCheck resumes it.
					order.setHasAuthError(true);
					mListener.onResult();
					return true;
				}
				// об иной ошибке скажет сообщение, и опрос кончается
				return false;
			}
		});
	}
}
