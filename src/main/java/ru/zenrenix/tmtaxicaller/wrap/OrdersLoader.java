/*
 * Keeps one shared loader for the client's current orders. load() clears the last result and asks
 * ApiWrapper for them, and each order received is put into OrderList. finishLoad() then stores the
 * orders and an error code, where zero means success. getResult() reports at once if the load has
 * finished; otherwise it parks the listener for finishLoad() to call, and a later parked listener
 * replaces an earlier one.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;

/**
 * Загружает текущие заказы клиента и отдаёт результат, как только он получен.
 */
public class OrdersLoader {

	public interface FinishLoad {
		void onSuccessful();

		void onError(int errorCode);
	}

	private static OrdersLoader mInstance;

	private Context mContext;
	private Order[] mOrders;
	private boolean mLoaded;
	private int mErrorCode;
	private FinishLoad mListener;

	public static synchronized OrdersLoader instance(Context context) {
		if (mInstance == null)
			mInstance = new OrdersLoader();
		mInstance.mContext = context;
		return mInstance;
	}

	public synchronized void load() {
		mLoaded = false;
		mOrders = null;
		ApiWrapper.getExistingOrders(mContext, new ApiWrapper.GetOrderListListener() {
			@Override
			public void onResult(Order[] orders) {
				if (orders != null)
					for (Order order : orders)
						OrderList.put(order);
				// A null array still finishes with code 0, so the listener gets onSuccessful while
				// getOrders() returns null.
				finishLoad(orders, 0);
			}

			@Override
			public void onError(int errorCode) {
				finishLoad(null, errorCode);
			}
		});
	}

	// слушатель узнаёт результат сразу, если загрузка уже закончилась, иначе - по её окончании
	public void getResult(FinishLoad listener) {
		synchronized (this) {
			if (!mLoaded) {
				mListener = listener;
				return;
			}
		}
		notifyListener(listener);
	}

	public synchronized Order[] getOrders() {
		return mOrders;
	}

	private void finishLoad(Order[] orders, int errorCode) {
		FinishLoad listener;
		synchronized (this) {
			mOrders = orders;
			mErrorCode = errorCode;
			mLoaded = true;
			// The parked listener is taken and cleared under the lock, then called outside it, so
			// it is notified once.
			listener = mListener;
			mListener = null;
		}
		if (listener != null)
			notifyListener(listener);
	}

	private void notifyListener(FinishLoad listener) {
		if (mErrorCode == 0)
			listener.onSuccessful();
		else
			listener.onError(mErrorCode);
	}
}
