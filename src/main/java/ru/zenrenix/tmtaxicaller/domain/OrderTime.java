/*
 * Holds an order's execution time, which is either "now" or a specific date set from a Date or
 * from an API string. The text shown in the header comes from getSummary, which
 * OrderPart.updateView reads through getTitle. Which mode is active decides how the time is shown
 * and whether the part is visible. After setupView, clicking the part opens a time-selection
 * dialog for the order.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiConst;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectTimeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class OrderTime extends OrderPart
{
	private GregorianCalendar mSpecifiedDate;
	/**
	 * True until set or a successfully parsed setAsString stores a specific date, or until setNow
	 * changes it.
	 */
	private Boolean mIsNow = true;

	public OrderTime(Context context, Order order)
	{
		super(context, order);
	}

	/*
	 * Время выполнения, заданное в виде строки
	 */
	public String getSummary()
	{
		String formattedDate;

		// The "now" text is shown only in Card mode; Group mode always formats mSpecifiedDate.
		if (mIsNow && (mMode == Mode.Card))
		{
			formattedDate = mContext.getString(R.string.timeNow);
		} else
		{
			formattedDate = getSpecifiedDateFormat();
		}

		return formattedDate;
	}

	private String getSpecifiedDateFormat()
	{
		// Adds 25 seconds before formatting, so 12:00:40 is shown as the 12:01 minute.
		Date printedDate = new Date(mSpecifiedDate.getTime().getTime() + 25000L);
		String formattedDate = DateFormat.getDateFormat(mContext).format(printedDate);
		String formattedTime = DateFormat.getTimeFormat(mContext).format(printedDate);
		return formattedDate + " " + formattedTime;
	}

	@Override
	public String getTitle()
	{
		return getSummary();
	}

	public Date getValue()
	{
		return mIsNow ? new GregorianCalendar().getTime() : mSpecifiedDate.getTime();
	}

	public boolean isNow()
	{
		return mIsNow;
	}

	/**
	 * Устанавливает время в виде строки
	 * 
	 * @param value
	 *            строка с датой-временем в формате: yyyyMMddHHmmss
	 */
	public void setAsString(String value)
	{
		try
		{
			// The calendar is replaced before parsing, so a parse failure leaves the current time
			// in it and leaves mIsNow unchanged.
			mSpecifiedDate = new GregorianCalendar();
			mSpecifiedDate.setTime(new SimpleDateFormat(ApiConst.DATE_TIME_FORMAT).parse(value));
			mIsNow = false;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean hasSummary()
	{
		return false;
	}

	public void set(Date value)
	{
		mSpecifiedDate = new GregorianCalendar();
		mSpecifiedDate.setTime(value);
		mIsNow = false;
	}

	@Override
	public boolean isVisible()
	{
		boolean visible = true;

		switch (mMode)
		{
			case Card:
				visible = Customization.canUsePreliminaryOrders();
				break;

			case Group:
			{
				String orderState = mOrder.getState().getCode();
				// OrderState.getCode returns new_started for a "new" order whose time has already
				// passed, so both codes are checked.
				visible = mOrder.getState().isPrior()
						&& (orderState.equals("new")
								|| orderState.equals(OrderState.NEW_STARTED_ORDER_STATE)
								|| orderState.equals("crew_assigned") || orderState.equals("crew_at_place"));
			}
				break;
		}

		return visible;
	}

	@Override
	public String toString()
	{
		return getSummary();
	}

	@Override
	public int getImageResource()
	{
		return R.drawable.ic_clock;
	}

	@Override
	public boolean hasValue()
	{
		return true;
	}

	@Override
	protected void setupView(View view)
	{
		super.setupView(view);

		setupEditorOpen(view);
	}

	private void setupEditorOpen(View view)
	{
		// Requires mContext to be a TaxiCallerActivity; any other context makes the cast fail on
		// click.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((TaxiCallerActivity) mContext).showDialog(new SelectTimeDialog(mOrder));
			}
		});
	}

	public GregorianCalendar getSpecifiedDate()
	{
		return mSpecifiedDate;
	}

	public void setNow(boolean value)
	{
		mIsNow = value;
	}
}
