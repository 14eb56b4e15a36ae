package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * Пункт заказа такси
 */
abstract public class OrderPart
{
	/**
	 * Card is used while creating an order, Group for an order that already exists; many parts
	 * change visibility and text by mode.
	 */
	public enum Mode
	{
		/** Заказ такси отображается в создании заказа */
		Card,

		/** Заказ такси отображается в заказе, который уже создан */
		Group
	}

	/**
	 * Слушатель клика.
	 */
	public static interface ExternalClickListener
	{
		void onClick();
	}

	/** Интерфейс к информации об окружении приложения */
	protected Context mContext;

	/** Заказ такси, к которму относится пункт */
	protected Order mOrder;

	/** Режим отображения пункта */
	protected Mode mMode = Mode.Card;

	protected View mCardView;

	protected View mGroupView;

	private ImageView mGroupIcon;

	private TextView mGroupHeader;

	private TextView mGroupSummary;

	protected View mExpandSummary;

	/** Слушатель клика */
	protected ExternalClickListener mClickListener;

	/** Получить слушатель клика */
	public ExternalClickListener getClickListener()
	{
		return mClickListener;
	}

	/** Задать слушатель клика */
	public void setClickListener(ExternalClickListener value)
	{
		mClickListener = value;
	}

	/**
	 * Инициализирует новый экземпляр {@link OrderPart} с заданными параметрами
	 * 
	 * @param context
	 *            интерфейс к информации об окружении приложения
	 * @param order
	 *            заказ такси, к которм относится пункт
	 */
	public OrderPart(Context context, Order order)
	{
		mContext = context;
		mOrder = order;
	}

	/** Формирует заголовок пункта */
	protected abstract String getTitle();

	protected boolean hasSummary()
	{
		return false;
	}

	/**
	 * Получает id шаблона пункта в списке
	 * 
	 * @return id шаблона пункта в списке
	 */
	protected int getCardLayoutId()
	{
		return hasSummary() ? R.layout.card_item_with_summary : R.layout.card_item_without_summary;
	}

	/**
	 * Получает id шаблона пункта в группе
	 * 
	 * @return id шаблона пункта в группе
	 */
	protected int getGroupLayoutId()
	{
		return hasSummary() ? R.layout.group_item_with_summary : R.layout.group_item_without_summary;
	}

	protected boolean hasValue()
	{
		return true;
	}

	/** Получить вид пункта */
	public View getCardView()
	{
		if (mCardView == null)
		{
			// The view is inflated once and cached; the mode is set before setupView so the
			// subclass sees it.
			mCardView = View.inflate(mContext, getCardLayoutId(), null);
			mMode = Mode.Card;
			setupView(mCardView);
		}
		return mCardView;
	}

	/** Получить вид в группе */
	public View getGroupView()
	{
		if (mGroupView == null)
		{
			// Like the card view, built once; the click listener is added only for the group view.
			mGroupView = View.inflate(mContext, getGroupLayoutId(), null);
			mMode = Mode.Group;
			setupView(mGroupView);
			setGroupViewClickListener();
		}
		return mGroupView;
	}

	/**
	 * Задает слушатель клика на пункте
	 */
	private void setGroupViewClickListener()
	{
		mGroupView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (mClickListener != null)
				{
					mClickListener.onClick();
				}
			}
		});
	}

	protected void setupView(View view)
	{
		// Layouts used here must contain groupIcon and groupHeader, or later calls fail on null.
		mGroupIcon = (ImageView) view.findViewById(R.id.groupIcon);
		mGroupIcon.setImageResource(getImageResource());

		mGroupHeader = (TextView) view.findViewById(R.id.groupHeader);

		if (hasSummary())
		{
			mGroupSummary = (TextView) view.findViewById(R.id.groupSummary);

			mExpandSummary = view.findViewById(R.id.expandSummary);

			// The expand arrow is hidden in group mode; layouts without it are allowed.
			if ((mMode == Mode.Group) && (mExpandSummary != null))
			{
				ViewUtils.setViewVisibleInHorizontalLayout(mExpandSummary, false);
			}
		}

		// Requires header and, when hasSummary is true, the summary view to be bound first.
		updateView();
	}

	public ImageView getGroupIcon()
	{
		return mGroupIcon;
	}

	public void setGroupIcon(ImageView value)
	{
		mGroupIcon = value;
	}

	public TextView getGroupHeader()
	{
		return mGroupHeader;
	}

	public void setGroupHeader(TextView value)
	{
		mGroupHeader = value;
	}

	public TextView getGroupSummary()
	{
		return mGroupSummary;
	}

	public void setGroupSummary(TextView value)
	{
		mGroupSummary = value;
	}

	abstract protected int getImageResource();

	abstract public boolean isVisible();

	/**
	 * Обновляет информацию на виде пункта, например, при изменении данных.
	 */
	public void updateView()
	{
		mGroupHeader.setText(getTitle());

		mGroupHeader.setTextColor(mContext.getResources().getColor(
				hasValue() ? R.color.primary_text : R.color.secondary_text));

		if (hasSummary())
		{
			String summaryText = toString();
			mGroupSummary.setText(summaryText);

			// The summary is hidden when its text is empty.
			ViewUtils.setViewVisible(mGroupSummary, !StringUtils.isEmpty(summaryText));
		}
	}

	public void setMode(Mode mode)
	{
		mMode = mode;
	}
}
