package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Информация о заказе такси
 */
public class Order
{
	/**
	 * Слушатель изменения информации о заказе
	 */
	public static interface ChangeListener
	{
		/**
		 * Вызывается, когда изменилась информация о заказе
		 */
		void onChange();
	}

	/** Номер заказа */
	private String mId;

	/** Телефон водителя заказа */
	private String mDriverPhone = null;

	/** Интерфейс к информации об окружении приложения */
	private Context mContext;

	/** Пункты заказа */
	private OrderPart[] mParts = null;

	/** Информация о времени выполнения заказа */
	private OrderTime mTime;

	/** Информация о том, какая бригада выполняет заказ */
	private final CrewInfo mCrewInfo;

	/** Информация об адресе, откуда надо выехать */
	private FromAddress mFrom;

	/** Информация об адресе, куда надо приехать */
	private ToAddress mTo;

	/** Информация о точках между */
	private StopOver mStopOver;

	/** Информация о том, какую бригаду заказали */
	private OrderedCrewInfo mOrderedCrewInfo;

	/** Состояние заказа */
	private OrderState mState;

	/** Статистика заказа */
	private final OrderStatistics mStatistics;

	/** Слушатели изменений */
	private List<ChangeListener> mChangeListeners = new ArrayList<>();

	/** Вид, который содержит инфрмацию об адресах "откуда" и "куда" заказе такси */
	private FromAndToAddresses mFromAndTo;

	/** Информация об ошибке аутентификации */
	private boolean mHasAuthError = false;

	/** Получить "Откуда" */
	public FromAddress getFrom()
	{
		return mFrom;
	}

	/** Получить информацию об адресе, куда надо приехать */
	public ToAddress getTo()
	{
		return mTo;
	}

	/** Получить информацию о точках между */
	public StopOver getStopOver()
	{
		return mStopOver;
	}

	/** Получить время */
	public OrderTime getTime()
	{
		return mTime;
	}

	/** Получить информацию о том, какая бригада выполняет заказ */
	public CrewInfo getCrewInfo()
	{
		return mCrewInfo;
	}

	/** Получить информацию о том, какую бригаду заказали */
	public OrderedCrewInfo getOrderedCrewInfo()
	{
		return mOrderedCrewInfo;
	}

	/** Получить статистику заказа */
	public OrderStatistics getStatistics()
	{
		return mStatistics;
	}

	/**
	 * Инициализирует новый экземпляр {@link Order} с заданным интерфейсом к информации об окружении приложения
	 * 
	 * @param context
	 *            интерфейс к информации об окружении приложения
	 */
	public Order(Context context)
	{
		mContext = context;

		mFrom = new FromAddress(context, this);
		mTo = new ToAddress(context, this);
		mStopOver = new StopOver(context, this);

		mTime = new OrderTime(context, this);
		mOrderedCrewInfo = new OrderedCrewInfo(context, this);
		// OrderState needs the time part to tell a "new" order that is already due.
		mState = new OrderState(context, mTime);
		mCrewInfo = new CrewInfo(context, this);
		mStatistics = new OrderStatistics();
	}

	@Override
	public String toString()
	{
		return getFrom().hasValue() ? getFrom().getSource() : mContext.getString(R.string.valueNotSpecified);
	}

	/**
	 * Формирует список пунктов заказа
	 */
	private void makeParts()
	{
		// Parts are built once and cached, so visibility of the addresses is judged only at the
		// first call; later changes do not regroup them.
		if (mParts == null)
		{
			OrderPart[] simpleParts = new OrderPart[] {
					mFrom,
					mTo,
					mStopOver,
					mTime,
					mOrderedCrewInfo };

			// Если видны оба адреса, объединяем их в один пункт
			if (mFrom.isVisible() && mTo.isVisible())
			{
				mFromAndTo = new FromAndToAddresses(mContext, this, mFrom, mTo);
				OrderPart[] combinedParts = new OrderPart[] {
						mFromAndTo,
						mStopOver,
						mTime,
						mOrderedCrewInfo };
				mParts = combinedParts;
			} else
			{
				mParts = simpleParts;
			}
		}
	}

	/**
	 * Возвращает количество пунктов заказа
	 * 
	 * @return количество пунктов заказа
	 */
	public int getPartCount()
	{
		// Callers may ask for the count before any part was built; makeParts creates the array
		// lazily.
		makeParts();

		return mParts.length;
	}

	/**
	 * Получить пункт заказа по индексу
	 * 
	 * @param index
	 *            индекс пункта заказа, который требуется получить
	 * 
	 * @return пункт заказа
	 */
	public OrderPart getPart(int index)
	{
		makeParts();

		// The index must be below getPartCount(); there is no bounds check here.
		return mParts[index];
	}

	public String getId()
	{
		return mId;
	}

	public void setId(String value)
	{
		mId = value;
	}

	/** Получить состояние заказа */
	public OrderState getState()
	{
		return mState;
	}

	/**
	 * Задать телефон водителя заказа
	 * 
	 * @param value
	 *            телефон водителя заказа
	 */
	public void setDriverPhone(String value)
	{
		// An empty phone is stored as null, so callers only need a null check.
		if ((value == null) || (value.length() == 0))
		{
			mDriverPhone = null;
		} else
		{
			mDriverPhone = value;
		}
	}

	/**
	 * Получить телефон водителя
	 * 
	 * @return телефон водителя
	 */
	public String getDriverPhone()
	{
		return mDriverPhone;
	}

	/**
	 * Уведомить слушателей об изменении информации о заказе
	 */
	public void notifyChange()
	{
		// Listeners run in the order they were added; duplicates are not filtered and would be
		// called twice.
		for (ChangeListener changeListener : mChangeListeners)
		{
			changeListener.onChange();
		}
	}

	/**
	 * Добавить слушатель изменения информации о заказе
	 * 
	 * @param changeListener
	 *            добавляемый слушатель изменения информации о заказе
	 */
	public void addChangeListener(ChangeListener changeListener)
	{
		mChangeListeners.add(changeListener);
	}

	/**
	 * Возвращает информацию о том, оценен ли заказ
	 * 
	 * @return оценен ли заказ
	 */
	public boolean isRated()
	{
		// Rating state is kept in settings keyed by the order id, so it survives this object; the
		// id should be set before these calls.
		SettingsProvider settingsProvider = new SettingsProvider(mContext);
		return settingsProvider.isOrderRated(mId);
	}

	/**
	 * Задает информацию о том, оценен ли заказ
	 * 
	 * @param isRated
	 *            оценен ли заказ
	 */
	public void setRated(boolean isRated)
	{
		SettingsProvider settingsProvider = new SettingsProvider(mContext);
		settingsProvider.setIsOrderRated(mId, isRated);
	}

	/**
	 * Возвращает оценку заказа
	 * 
	 * @return оценка заказа
	 */
	public int getRating()
	{
		SettingsProvider settingsProvider = new SettingsProvider(mContext);
		return settingsProvider.getOrderRating(mId);
	}

	/**
	 * Задает оценку заказа
	 * 
	 * @param value
	 *            оценка заказа
	 */
	public void setRating(int value)
	{
		SettingsProvider settingsProvider = new SettingsProvider(mContext);
		settingsProvider.setOrderRating(mId, value);
	}

	/**
	 * Формирует список адресов для заказа
	 * 
	 * @return список адресов для заказа
	 */
	public List<Address> getAddresses()
	{
		// Order is fixed: origin, then every intermediate stop, then destination.
		List<Address> addresses = new ArrayList<>();

		addresses.add(getFrom());
		addresses.addAll(getStopOver().getStops());
		addresses.add(getTo());

		return addresses;
	}

	/**
	 * Задает информацию об ошибке аутентификации
	 * 
	 * @param value
	 *            Информация об ошибке аутентификации
	 */
	public void setHasAuthError(boolean value)
	{
		mHasAuthError = value;
	}

	/**
	 * Возвращает информацию об ошибке аутентификации
	 * 
	 * @return информацию об ошибке аутентификации
	 */
	public boolean hasAuthError()
	{
		return mHasAuthError;
	}
}
