/*
 * Edits an order's pickup time. A "now" checkbox is shown, and the date and time pickers are
 * visible only while it is unchecked. The pickers start from the order's current OrderTime value,
 * and the date range runs from the present moment to the configured number of days ahead. Only the
 * positive button writes the choice back. saveData then refreshes the order fragment, notifies the
 * order and scrolls to the time, so the host activity has to be a NewOrderInfoActivity.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Время подачи: сейчас, либо дата и время не позже, чем через
 * Customization.getPreliminaryOrderDaysBeforeLimit() дней. Записывается в OrderTime по ОК.
 */
public class SelectTimeDialog extends DialogFragment {

	private final Order mOrder;
	private CheckBox mNowCheck;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	public SelectTimeDialog(Order order) {
		mOrder = order;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new MaterialDialog.Builder(getActivity())
				.title(R.string.selectTimeTitle)
				.customView(getCustomView(), true)
				.positiveText(R.string.buttonOK)
				.negativeText(R.string.buttonCancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						saveData();
						((TaxiCallerActivity) getActivity()).dismissDialog();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						((TaxiCallerActivity) getActivity()).dismissDialog();
					}
				})
				.build();
	}

	private View getCustomView() {
		View view = View.inflate(getActivity(), R.layout.dialog_select_time, null);
		mNowCheck = (CheckBox) view.findViewById(R.id.timeNow);
		mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
		mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);

		OrderTime time = mOrder.getTime();
		Calendar date = new GregorianCalendar();
		// The pickers are preloaded from the stored value even when "now" is set, so unchecking
		// the box shows that value.
		date.setTime(time.getValue());

		long now = System.currentTimeMillis();
		mDatePicker.setMinDate(now);
		// The days are multiplied by a long constant, so the sum is computed in long. For example,
		// a limit of 7 days gives a latest date of now plus 7 × 86 400 000 ms.
		mDatePicker.setMaxDate(now + Customization.getPreliminaryOrderDaysBeforeLimit() * DateUtils.DAY_IN_MILLIS);
		mDatePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setCurrentMinute(date.get(Calendar.MINUTE));

		mNowCheck.setChecked(time.isNow());
		// The pickers start hidden when the stored time is "now".
		showPickers(!time.isNow());
		mNowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showPickers(!isChecked);
			}
		});
		return view;
	}

	// дата и время видны, только когда подача не "сейчас"
	private void showPickers(boolean visible) {
		ViewUtils.setViewVisible(mDatePicker, visible);
		ViewUtils.setViewVisible(mTimePicker, visible);
	}

	private void saveData() {
		OrderTime time = mOrder.getTime();
		// When "now" is checked, the picker values are ignored.
		if (mNowCheck.isChecked()) {
			time.setNow(true);
		} else {
			// DatePicker months are zero-based, like GregorianCalendar months, so they are passed
			// through unchanged. Seconds and milliseconds come out as zero.
			time.set(new GregorianCalendar(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
					mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute()).getTime());
		}

		// The fragment is refreshed first so that the cards show the new time; then listeners are
		// notified and the screen scrolls to the time card.
		NewOrderInfoActivity activity = (NewOrderInfoActivity) getActivity();
		activity.getOrderFragment().refreshView();
		mOrder.notifyChange();
		activity.scrollTo(time);
	}
}
