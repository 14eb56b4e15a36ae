package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Информация о состоянии заказа
 */
public class OrderState
{
	/** Код состояния "Новый принятый" */
	public static final String NEW_STARTED_ORDER_STATE = "new_started";

	/** Информация об окружении приложения */
	private final Context mContext;

	/** Код состояния заказа */
	private String mCode;

	/** Информация о том, предварительный ли заказ */
	private boolean mIsPrior;

	/** Описания к кодам состояния */
	private final Map<String, Integer> mDescriptions = new HashMap<>();

	/** Время выполнения заказа */
	private final OrderTime mOrderTime;

	/** Причина отмены заказа */
	private String mAbortReason;

	/**
	 * Инициализирует новый экземпляр {@link OrderState} с заданными параметрами
	 * 
	 * @param context
	 *            информация об окружении приложения
	 * @param orderTime
	 *            время выполнения заказа
	 */
	public OrderState(Context context, OrderTime orderTime)
	{
		mDescriptions.put("new", R.string.orderStateNew);
		mDescriptions.put(NEW_STARTED_ORDER_STATE, R.string.orderStateNewStarted);
		mDescriptions.put("crew_assigned", R.string.orderStateCrewAssigned);
		mDescriptions.put("crew_at_place", R.string.orderStateCrewAtPlace);
		mDescriptions.put("client_inside", R.string.orderStateClientInside);
		mDescriptions.put("finished", R.string.orderStateFinished);
		mDescriptions.put("aborted", R.string.orderStateAborted);

		mOrderTime = orderTime;
		mContext = context;
	}

	/** Получить код состояния заказа */
	public String getCode()
	{
		// A "new" order whose time is now or already past is reported as new_started, so the state
		// changes with the clock without any setCode.
		if (mCode.equals("new")
				&& (mOrderTime.isNow() || mOrderTime.getValue().before(new GregorianCalendar().getTime())))
		{
			return NEW_STARTED_ORDER_STATE;
		}

		// calc_completed is shown as client_inside, so callers never see the raw code.
		if (mCode.equals("calc_completed"))
		{
			return "client_inside";
		}

		return mCode;
	}

	/** Задать код состояния заказа */
	public void setCode(String code)
	{
		mCode = code;
	}

	/** Получить описание состояния заказа */
	public String getDescription()
	{
		// Checks the raw code, so a prior order reads as prior both before and after its time is
		// due. A code missing from the map makes get return null and the unboxing fails.
		return mIsPrior && (mCode.equals("new") || mCode.equals("new_started")) ? mContext.getString(R.string.orderStatePrior) :
				mContext.getString(mDescriptions.get(getCode()));
	}

	/** Возвращает флаг того, что заказ выполняется */
	public boolean isInProcess()
	{
		// Before any code is set the order counts as in progress.
		return (mCode == null) || ((!getCode().equals("finished")) && (!getCode().equals("aborted")));
	}

	/** Задать информацию о том, предварительный ли заказ */
	public void setIsPrior(boolean isPrior)
	{
		mIsPrior = isPrior;
	}

	/**Возвращает информацию о том, предварительный ли заказ */
	public boolean isPrior()
	{
		return mIsPrior;
	}

	/** Получить причину отмены заказа */
	public String getAbortReason()
	{
		return mAbortReason;
	}

	/** Задать причину отмены заказа */
	public void setAbortReason(String value)
	{
		mAbortReason = value;
	}

}
