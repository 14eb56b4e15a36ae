package ru.zenrenix.tmtaxicaller;

import android.app.Activity;

public class OrderInfoService {

	public interface ChangeOrderListener {
		void onResult();
	}

	public void startCheck(Activity activity, String orderId, ChangeOrderListener listener) {
	}

	public void stopCheck() {
	}

	public void restartCheck() {
	}
}
