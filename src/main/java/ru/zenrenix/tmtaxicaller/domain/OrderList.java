package ru.zenrenix.tmtaxicaller.domain;

public class OrderList {

	public static Order get(String id) {
		return null;
	}

	public static void cancelByUser(String id) {
	}

	public static boolean hasActiveOrders() {
		return false;
	}
}
