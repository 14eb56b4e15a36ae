package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;

import ru.zenrenix.tmtaxicaller.domain.Order;

public class NewOrderFragment extends Fragment {

	private Order mOrder;

	public Order getOrder() {
		if (mOrder == null)
			mOrder = new Order(getActivity());
		return mOrder;
	}

	public void setupView() {
	}

	public void refreshView() {
	}
}
