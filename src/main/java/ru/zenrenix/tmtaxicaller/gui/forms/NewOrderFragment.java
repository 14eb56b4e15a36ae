/*
 * Shows a new order as card views, one per visible order part, added into the inflated root
 * layout. The Order is created on the first getOrder call and reused for the fragment's life.
 * setupView fills the cards once the view exists, and refreshView later asks the same visible
 * parts to redraw their own cards.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;

/**
 * Новый заказ карточками его видимых пунктов.
 */
public class NewOrderFragment extends Fragment {

	private Order mOrder;
	private ViewGroup mPartsView;

	/**
	 * Every caller shares this one Order, which is built with the hosting activity as its context.
	 */
	public Order getOrder() {
		if (mOrder == null)
			mOrder = new Order(getActivity());
		return mOrder;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is itself the container that setupView adds part cards to.
		mPartsView = (ViewGroup) inflater.inflate(R.layout.fragment_new_order, container, false);
		return mPartsView;
	}

	/**
	 * Needs onCreateView to have run first, because cards are added to mPartsView. Parts that are
	 * hidden at this moment get no card.
	 */
	public void setupView() {
		for (int i = 0; i < getOrder().getPartCount(); i++) {
			OrderPart part = getOrder().getPart(i);
			if (part.isVisible())
				mPartsView.addView(part.getCardView());
		}
	}

	// карточки есть только у видимых пунктов
	public void refreshView() {
		for (int i = 0; i < getOrder().getPartCount(); i++) {
			OrderPart part = getOrder().getPart(i);
			if (part.isVisible())
				part.updateView();
		}
	}
}
