/*
 * Builds the menu model for a TaxiCallerActivity from inner item classes, each tied to the outer
 * instance so that its click reaches mSender and its visibility reads shared state: the static
 * order mode, the balance flag and ServiceListProvider. The constructor sorts the items into main,
 * select-service and exit lists, plus a profile item kept apart. Iteration and getMenuItem cover
 * only the main list. handle() runs an item unless its title matches the ignored one, then
 * finishes a supporting activity if the item opens another screen. checkBalanceItem hides the
 * balance item, refreshes its visibility asynchronously and reports back through ResultListener.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.BalanceInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.HistoryActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OfficeInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.RatesInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.wrap.BalanceProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

/**
 * Iteration yields only mMainItems, so the select-city, select-service, exit and profile items are
 * never returned by iterator() or getMenuItem.
 */
public class CommonMenuHandler implements Iterable<CommonMenuHandler.CommonMenuItem>
{
	/*===============================================================================================*/
	public abstract class CommonMenuItem
	{
		private int mTitle;
		/**
		 * Starts as true. handle() reads it after onClick to decide whether a supporting activity
		 * should finish.
		 */
		protected boolean mOpenAnotherActivity;

		public CommonMenuItem(int title)
		{
			mTitle = title;
			mOpenAnotherActivity = true;
		}

		public boolean getOpenAnotherActivity()
		{
			return mOpenAnotherActivity;
		}

		public int getTitle()
		{
			return mTitle;
		}

		public boolean isVisible()
		{
			return true;
		}

		public int getIconId()
		{
			return 0;
		}

		public abstract void onClick();
	}
	/*===============================================================================================*/
	public abstract class SpecialActionMenuItem extends CommonMenuItem
	{
		public SpecialActionMenuItem(int title)
		{
			super(title);
			mOpenAnotherActivity = false;
		}
	}
	/*===============================================================================================*/
	private class NewOrderItem extends SpecialActionMenuItem
	{
		public NewOrderItem()
		{
			super(R.string.menuCreateNewOrder);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_order;
		}

		@Override
		public void onClick()
		{
			mSender.startExistingOrdersActivityWithoutDialog();
		}

		@Override
		public boolean isVisible()
		{
			return mOrderMode == OrderMode.NewOrder;
		}
	}
	/*===============================================================================================*/
	private class CurrentOrderItem extends SpecialActionMenuItem
	{
		public CurrentOrderItem()
		{
			super(R.string.menuExistingOrder);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_order;
		}

		@Override
		public void onClick()
		{
			mSender.startExistingOrdersActivityWithoutDialog();
		}

		@Override
		public boolean isVisible()
		{
			return mOrderMode == OrderMode.ExistingOrder;
		}
	}
	/*===============================================================================================*/
	private class EditProfileItem extends CommonMenuItem
	{
		public EditProfileItem()
		{
			super(R.string.menuEditProfile);
		}

		@Override
		public void onClick()
		{
			EditProfileActivity.show(mSender);
		}
	}
	/*===============================================================================================*/
	private class ViewHistoryItem extends CommonMenuItem
	{
		public ViewHistoryItem()
		{
			super(R.string.menuViewHistory);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_history;
		}

		@Override
		public void onClick()
		{
			mSender.startActivity(new Intent(mSender, HistoryActivity.class));
		}
	}
	/*===============================================================================================*/
	private class ViewBalanceItem extends CommonMenuItem
	{
		public ViewBalanceItem()
		{
			super(R.string.menuViewBalance);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_balance;
		}

		@Override
		public void onClick()
		{
			mSender.startActivity(new Intent(mSender, BalanceInfoActivity.class));
		}

		@Override
		public boolean isVisible()
		{
			// A null flag, which is the state before checkBalanceItem's callback arrives or right
			// after the reset, counts as hidden.
			return mBalanceVisible == null ? false : mBalanceVisible;
		}
	}
	/*===============================================================================================*/
	private class ViewRatesItem extends CommonMenuItem
	{
		public ViewRatesItem()
		{
			super(R.string.menuViewRates);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_rates;
		}

		@Override
		public void onClick()
		{
			mSender.startActivity(new Intent(mSender, RatesInfoActivity.class));
		}
	}
	/*===============================================================================================*/
	private class ViewNewsItem extends CommonMenuItem
	{
		public ViewNewsItem()
		{
			super(R.string.menuViewNews);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_news;
		}

		@Override
		public void onClick()
		{
			mSender.startActivity(new Intent(mSender, NewsActivity.class));
		}
	}
	/*===============================================================================================*/
	private abstract class SelectOfficeItem extends SpecialActionMenuItem
	{
		public SelectOfficeItem(int title)
		{
			super(title);
		}

		@Override
		public void onClick()
		{
			mSender.selectOffice();
		}
	}
	/*===============================================================================================*/
	private class SelectCityItem extends SelectOfficeItem
	{
		public SelectCityItem()
		{
			super(R.string.menuSelectCity);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_select_city;
		}

		@Override
		public boolean isVisible()
		{
			return canSelectCity();
		}
	}
	/*===============================================================================================*/
	private class SelectServiceItem extends SelectOfficeItem
	{
		public SelectServiceItem()
		{
			super(R.string.menuSelectService);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_select_service;
		}

		@Override
		public boolean isVisible()
		{
			return canSelectService();
		}
	}
	/*===============================================================================================*/
	private class AboutOfficeItem extends CommonMenuItem
	{
		public AboutOfficeItem()
		{
			super(R.string.menuAboutOffice);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_about_company;
		}

		@Override
		public void onClick()
		{
			mSender.startActivity(new Intent(mSender, OfficeInfoActivity.class));
		}
	}
	/*===============================================================================================*/
	public static boolean canSelectCity()
	{
		ServiceListProvider serviceListProvider = ServiceListProvider.instance();
		return serviceListProvider.canSelectService() && serviceListProvider.canSelectCity();
	}

	public static boolean canSelectService()
	{
		ServiceListProvider serviceListProvider = ServiceListProvider.instance();
		return serviceListProvider.canSelectService() && !serviceListProvider.canSelectCity();
	}
	/*===============================================================================================*/
	private class CloseApplicationItem extends SpecialActionMenuItem
	{
		public CloseApplicationItem()
		{
			super(R.string.closeApplication);
		}

		@Override
		public int getIconId()
		{
			return R.drawable.menu_exit;
		}

		@Override
		public void onClick()
		{
			mSender.onExit();
		}
	}
	/*===============================================================================================*/
	public enum OrderMode
	{
		NewOrder,
		ExistingOrder
	}
	private TaxiCallerActivity mSender;
	/**
	 * Title resource id of the item that stands for the screen already open. handle() drops clicks
	 * on it.
	 */
	private int mIgnoredItem;
	private List<CommonMenuItem> mMainItems;
	private List<CommonMenuItem> mSelectServiceItems;
	private List<CommonMenuItem> mExitItems;
	private CommonMenuItem mProfileItem;
	private CommonMenuItem mBalanceItem;
	/**
	 * Tri-state: null means the check is still pending, or has not run yet.
	 */
	private Boolean mBalanceVisible = null;
	/**
	 * Static, so it is shared by every handler instance. It stays null until setOrderMode is
	 * called.
	 */
	private static OrderMode mOrderMode;

	/**
	 * Array order gives list order. mBalanceItem is kept in a field so checkBalanceItem can pass
	 * the same instance to its listener.
	 */
	public CommonMenuHandler(TaxiCallerActivity sender, int ignoredItem)
	{
		mSender = sender;
		mIgnoredItem = ignoredItem;
		mMainItems = new ArrayList<>();
		mBalanceItem = new ViewBalanceItem();
		add(mMainItems, new CommonMenuItem[] {new NewOrderItem(), new CurrentOrderItem(), mBalanceItem, new ViewHistoryItem(), new ViewRatesItem(), new ViewNewsItem(), new AboutOfficeItem()});
		mSelectServiceItems = new ArrayList<>();
		add(mSelectServiceItems, new CommonMenuItem[] {new SelectCityItem(), new SelectServiceItem()});
		mExitItems = new ArrayList<>();
		add(mExitItems, new CommonMenuItem[] {new CloseApplicationItem()});
		mProfileItem = new EditProfileItem();
	}

	/**
	 * Linear scan of the main list. result is reset to null after each miss, so the method returns
	 * null when no title matches. The first match wins.
	 */
	public CommonMenuItem getMenuItem(int title)
	{
		CommonMenuItem result = null;
		for (Iterator<CommonMenuItem> iterator = iterator(); iterator.hasNext();)
		{
			result = iterator.next();
			if (result.getTitle() == title)
				break;
			result = null;
		}
		return result;
	}
	/*===============================================================================================*/
	private void finishIfSupporting()
	{
		if (mSender.isSupportingActivity())
			mSender.finish();
	}
	/*===============================================================================================*/
	public void handle(CommonMenuItem item)
	{
		if (item.getTitle() != mIgnoredItem)
		{
			item.onClick();
			if (item.getOpenAnotherActivity())
				finishIfSupporting();
		}
	}
	/*===============================================================================================*/
	private void add(List<CommonMenuItem> items, CommonMenuItem[] addedItems)
	{
		for (CommonMenuItem item : addedItems)
		{
			items.add(item);
		}
	}
	/*===============================================================================================*/
	public static OrderMode getOrderMode()
	{
		return mOrderMode;
	}

	public static void setOrderMode(OrderMode value)
	{
		mOrderMode = value;
	}

	public int getIgnoredItem()
	{
		return mIgnoredItem;
	}

	public List<CommonMenuItem> getMainItems()
	{
		return mMainItems;
	}

	public List<CommonMenuItem> getSelectServiceItems()
	{
		return mSelectServiceItems;
	}

	public List<CommonMenuItem> getExitItems()
	{
		return mExitItems;
	}

	public CommonMenuItem getProfileItem()
	{
		return mProfileItem;
	}

	public interface ResultListener
	{
		void onResult(CommonMenuItem item);
	}

	public void checkBalanceItem(final ResultListener resultListener)
	{
		// Reset before the request so that isVisible reports false while the answer is pending.
		// The callback stores the answer first and then hands the listener the balance item, so
		// the caller can redraw that entry.
		mBalanceVisible = null;
		BalanceProvider.instance().checkUseBonusOrCashless(mSender, new BalanceProvider.UsingResult()
		{
			@Override
			public void onResult(boolean value)
			{
				mBalanceVisible = value;
				resultListener.onResult(mBalanceItem);
			}
		});
	}

	@Override
	public Iterator<CommonMenuItem> iterator()
	{
		return mMainItems.iterator();
	}
}
