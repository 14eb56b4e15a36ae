/*
 * Lists the order's stopovers as cards, each with a delete button, plus an add button. Adding
 * creates an empty StopAddress, shows it at once and starts address selection for it. Every change
 * rebuilds the cards, refreshes the order fragment and notifies the order, so the host activity
 * has to be a NewOrderInfoActivity.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Address;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.StopAddress;

/**
 * Список остановок заказа: добавление, изменение и удаление. Адрес остановки выбирается в
 * SelectAddressActivity, ответ (STOP_ADDRESS_REQUEST) заполняет остановку в NewOrderInfoActivity.
 */
public class StopOverEditor extends DialogFragment {

	private final Order mOrder;
	private LinearLayout mStopsView;

	public StopOverEditor(Order order) {
		mOrder = order;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.dialog_stopover, null);
		mStopsView = (LinearLayout) view.findViewById(R.id.stops);
		view.findViewById(R.id.addStop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stop is added before its address exists, so the list shows it without an
				// address until selection returns.
				StopAddress stop = new StopAddress(getActivity(), null, mOrder.getStopOver(), mOrder);
				getStops().add(stop);
				onStopsChanged();
				stop.selectAddressFromList(getActivity());
			}
		});

		return new MaterialDialog.Builder(getActivity())
				.title(R.string.stopoverTitle)
				.customView(view, true)
				.positiveText(R.string.buttonOK)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						((TaxiCallerActivity) getActivity()).dismissDialog();
					}
				})
				.build();
	}

	// после выбора адреса остановки окно показывает уже новый адрес
	@Override
	public void onResume() {
		super.onResume();
		// mStopsView is set in onCreateDialog, which runs before onResume.
		showStops();
	}

	private List<Address> getStops() {
		return mOrder.getStopOver().getStops();
	}

	private void showStops() {
		// The whole list is rebuilt on every call; nothing is updated in place.
		mStopsView.removeAllViews();
		for (final Address stop : getStops()) {
			// вид остановки строится заново: прежний остался в закрытом окне
			stop.setCardView(null);
			View stopView = stop.getCardView();
			stopView.findViewById(R.id.deleteStop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the stop from the order's own list, then rebuilds the cards.
					getStops().remove(stop);
					onStopsChanged();
				}
			});
			mStopsView.addView(stopView);
		}
	}

	/**
	 * Shared by adding and deleting: the dialog, the order fragment and the order's listeners all
	 * see the change.
	 */
	private void onStopsChanged() {
		showStops();
		((NewOrderInfoActivity) getActivity()).getOrderFragment().refreshView();
		mOrder.notifyChange();
	}
}
