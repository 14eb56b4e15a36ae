package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.domain.Order;

public class OrdersLoader {

	public interface FinishLoad {
		void onSuccessfull();

		void onError(int errorCode);
	}

	private static OrdersLoader mInstance;

	public static synchronized OrdersLoader instance(Context context) {
		if (mInstance == null)
			mInstance = new OrdersLoader();
		return mInstance;
	}

	public void load() {
	}

	public void getResult(FinishLoad listener) {
	}

	public Order[] getOrders() {
		return new Order[0];
	}
}
