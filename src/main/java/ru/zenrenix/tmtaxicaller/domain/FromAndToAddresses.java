package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

/**
 * Вид, который содержит инфрмацию об адресах "откуда" и "куда" заказе такси
 */
public class FromAndToAddresses extends OrderPart
{
	/**
	 * Слушатель клика на пунктах "Откуда" либо "куда"
	 */
	public static interface ExternalClickListener
	{
		/**
		 * Вызывается, когда кликнули на пункте "Откуда"
		 */
		void onFromClick();

		/**
		 * Вызывается, когда кликнули на пункте "Куда"
		 */
		void onToClick();
	}

	/** Пункт для отображения адреса, откуда надо выехать */
	private FromAddress mFromAddress;

	/** Пункт для отображения адреса, куда надо приехать */
	private ToAddress mToAddress;

	/** Заголовок пункта "Откуда" */
	private TextView mFromHeader;

	/** Изображение, закрашенное точками, заполняющее промежуток между заголовками пунктов "Откуда" и "Куда" */
	private BitmapDrawable mTiledBitmap;

	/** Изображение точки, из которой состоит весь рисунок */
	private Bitmap mDot;

	/** Вид, на котором рисуется линия из точек */
	private View mTiledDot;

	/** Ширина изображения точки */
	private int mDotWidth;

	/** Иконка пункта "Откуда" */
	private ImageView mFromControl;

	/** Иконка пункта "Куда" */
	private ImageView mToControl;

	/** Слушатель клика на пунктах "Откуда" и "Куда" */
	private ExternalClickListener mExternalClickListener;

	/**
	 * Создает вид, который содержит инфрмацию об адресах "откуда" и "куда" заказе такси
	 * 
	 * @param context
	 *            интерфейс к информации об окружении приложения
	 * @param order
	 *            информация о заказе, который отображает вид
	 * @param fromAddress
	 *            информация об адресе "Откуда" заказа
	 * @param toAddress
	 *            информация об адресе "Куда" заказа
	 */
	public FromAndToAddresses(Context context, Order order, FromAddress fromAddress,
			ToAddress toAddress)
	{
		// The two address parts are kept as fields because this combined part drives their views
		// instead of letting them inflate their own.
		super(context, order);
		mFromAddress = fromAddress;
		mToAddress = toAddress;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	public boolean hasSummary()
	{
		return false;
	}

	@Override
	public int getCardLayoutId()
	{
		return R.layout.card_from_and_to_addresses;
	}

	@Override
	public int getGroupLayoutId()
	{
		return R.layout.group_from_and_to_addresses;
	}

	@Override
	public boolean isVisible()
	{
		// In card mode the pair is always shown; in a group it stays visible while the order runs
		// and also after it was aborted, but not once finished.
		return (mMode == Mode.Card)
				|| mOrder.getState().isInProcess()
				|| mOrder.getState().getCode().equals("aborted");
	}

	@Override
	public int getImageResource()
	{
		return 0;
	}

	/**
	 * Обновляет информацию об одном пункте (адрес откуда, либо адрес, куда) заказа
	 * 
	 * @param part
	 *            пункт заказа, отображение которого обновляем
	 */
	private void updatePartView(Address part)
	{
		TextView header = part.getGroupHeader();
		header.setText(part.getTitle());
		// An address without a value is shown in the secondary colour so an empty "from" or "to"
		// reads as a placeholder.
		header.setTextColor(mContext.getResources().getColor(part.hasValue() ? R.color.primary_text
				: R.color.secondary_text));

		String summaryText = part.toString();
		TextView summary = part.getGroupSummary();
		summary.setText(summaryText);
		// Visibility follows the part's own hasSummary rather than whether the text is empty,
		// unlike the base updateView.
		ViewUtils.setViewVisible(summary, part.hasSummary());
	}

	@Override
	protected void setupView(View view)
	{
		// Both address parts must share this part's mode before their views are bound, since their
		// own logic branches on mMode.
		mFromAddress.mMode = mMode;
		switch (mMode)
		{
			case Card:
				mFromAddress.setCardView(view);
				mToAddress.setCardView(view);
				break;

			case Group:
				mFromAddress.setGroupView(view);
				mToAddress.setGroupView(view);
				break;
		}

		// The combined layout supplies separate ids for each address, so the header, icon and
		// summary are injected here instead of being found by the base setupView.
		mFromHeader = (TextView) view.findViewById(R.id.fromHeader);
		mFromAddress.setGroupIcon((ImageView) view.findViewById(R.id.fromIcon));
		mFromAddress.setGroupHeader(mFromHeader);
		mFromAddress.setGroupSummary((TextView) view.findViewById(R.id.fromSummary));
		mFromAddress.setExpandSummary(view.findViewById(R.id.expandSummary));

		mToAddress.mMode = mMode;
		mToAddress.setGroupIcon((ImageView) view.findViewById(R.id.toIcon));
		mToAddress.setGroupHeader((TextView) view.findViewById(R.id.toHeader));
		mToAddress.setGroupSummary((TextView) view.findViewById(R.id.toSummary));

		// Must run before updateView, which schedules updateTiledDot and relies on the icons and
		// the dot bitmap captured here.
		setupTiledDot(view);

		// Click forwarding is only wired in group mode; in card mode the address parts handle
		// their own controls.
		if (mMode == Mode.Group)
		{
			setupFromClickListener(mFromAddress.getGroupIcon(), mFromAddress.getGroupHeader(), mFromAddress.getGroupSummary());
			setupToClickListener(mToAddress.getGroupIcon(), mToAddress.getGroupHeader(), mToAddress.getGroupSummary());
		}

		updateView();

		// Control listeners are attached last, after the views are bound and filled.
		mFromAddress.setupControlsListeners();
		mToAddress.setupControlsListeners();
	}

	/**
	 * Задает слушатель клика для пункта "Откуда" заказа
	 * 
	 * @param views
	 *            вьюхи, к которым добавляем слушатель клика
	 */
	private void setupFromClickListener(View... views)
	{
		for (View view : views)
		{
			// Views missing from the layout are skipped, so a layout without an icon or summary
			// still works.
			if (view != null)
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (mExternalClickListener != null)
						{
							mExternalClickListener.onFromClick();
						}
					}
				});
			}
		}
	}

	/**
	 * Задает слушатель клика для пункта "Куда" заказа такси
	 * 
	 * @param views
	 *            вьюхи, к которым добавляем слушатель клика
	 */
	private void setupToClickListener(View... views)
	{
		for (View view : views)
		{
			if (view != null)
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (mExternalClickListener != null)
						{
							mExternalClickListener.onToClick();
						}
					}
				});
			}
		}
	}

	/**
	 * Настраивает заполнение расстояния между заколовками пунктов "Откуда" и "Куда" нарисованной точками вертикальной линией.
	 * 
	 * @param view
	 *            вид поездки
	 */
	private void setupTiledDot(View view)
	{
		mTiledDot = view.findViewById(R.id.tiledDot);
		mDot = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.dot_m);

		mTiledBitmap = new BitmapDrawable(mContext.getResources(), mDot);
		// Clamp horizontally and repeat vertically so a single dot column stretches to any height.
		mTiledBitmap.setTileModeX(Shader.TileMode.CLAMP);
		mTiledBitmap.setTileModeY(Shader.TileMode.REPEAT);

		mDotWidth = mDot.getWidth();
		mFromControl = mFromAddress.getGroupIcon();
		mToControl = mToAddress.getGroupIcon();
	}

	@Override
	public void updateView()
	{
		updatePartView(mFromAddress);
		updatePartView(mToAddress);

		// Линию из точек обновляем после разметки вида, когда известны положения иконок
		Handler handler = new Handler();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				updateTiledDot();
			}
		});
	}

	/**
	 * Обновляет заполнение нарисованной точками вертикальной линии, показывающей промежуток между заколовками пунктов "Откуда" и "Куда".
	 */
	private void updateTiledDot()
	{
		// A top of zero is taken to mean the layout pass has not happened yet, so the update is
		// reposted until the "to" icon has a position.
		if (mToAddress.getGroupIcon().getTop() == 0)
		{
			Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					updateTiledDot();
				}
			});
		} else
		{
			Drawable fromDrawable = mFromControl.getDrawable();
			Rect fromBounds = fromDrawable.getBounds();

			Drawable toDrawable = mToControl.getDrawable();
			Rect toBounds = toDrawable.getBounds();

			// Starts half a padding below the point half an icon-drawable height above the bottom
			// of the "from" icon.
			int tiledTop = (mFromControl.getTop() + mFromControl.getHeight() - fromBounds.height() / 2)
					+ (int) mContext.getResources().getDimension(R.dimen.card_vertical_half_padding);

			// Ends half a padding above the top of the "to" drawable when it is centred in its
			// view. Example: top 200, view height 48, drawable 24 gives 212 minus the padding.
			int tiledBottom = (mToControl.getTop() + (mToControl.getHeight() - toBounds.height()) / 2)
					- (int) mContext.getResources().getDimension(R.dimen.card_vertical_half_padding);

			// Centres the dot column on the "from" icon, e.g. icon left 16, width 48, dot width 4
			// gives 38.
			int tiledLeft = mFromControl.getLeft() + (mFromControl.getWidth() - mDotWidth) / 2;

			RelativeLayout.LayoutParams tiledLayout = new RelativeLayout.LayoutParams(mDotWidth, tiledBottom - tiledTop);
			tiledLayout.setMargins(tiledLeft, tiledTop, 0, 0);
			mTiledDot.setLayoutParams(tiledLayout);

			// setBackground exists only from Jelly Bean; older versions need the deprecated
			// setter.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				mTiledDot.setBackground(mTiledBitmap);
			} else
			{
				mTiledDot.setBackgroundDrawable(mTiledBitmap);
			}
		}
	}

	@Override
	public boolean hasValue()
	{
		return true;
	}

	public void setExternalClickListener(ExternalClickListener value)
	{
		mExternalClickListener = value;
	}
}
