package ru.zenrenix.tmtaxicaller.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * Заказы клиента по номерам, в том виде, в каком они были получены последними.
 */
public class OrderList {

	/**
	 * One map per process. Putting an order with an id already present replaces the earlier order.
	 */
	private static final Map<String, Order> mOrders = new HashMap<>();

	public static synchronized Order get(String id) {
		return mOrders.get(id);
	}

	public static synchronized void put(Order order) {
		mOrders.put(order.getId(), order);
	}

	// заказ, отменённый клиентом, больше не выполняется
	public static synchronized void cancelByUser(String id) {
		Order order = mOrders.get(id);
		if (order != null)
			order.getState().setCode("aborted");
	}

	public static synchronized boolean hasActiveOrders() {
		for (Order order : mOrders.values())
			if (order.getState().isInProcess())
				return true;
		return false;
	}
}
