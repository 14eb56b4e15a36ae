package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Панель над картой со списком (её первый вид): список занимает высоту своих пунктов, а если задано,
 * не больше заданного их числа - остальные видны прокруткой.
 */
public class ExpandablePanel extends LinearLayout {

	// сколько пунктов видно без прокрутки; 0 - все
	private int mAtMostVisibleItems;

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAtMostVisibleItems(int count) {
		mAtMostVisibleItems = count;
	}

	/**
	 * The first child must be a ListView with an adapter. With a limit of N, height is N items
	 * plus N-1 dividers: 3 items of 50 px with 2 px dividers give 154 px.
	 */
	public void adjustHeight() {
		ListView list = (ListView) getChildAt(0);
		ListAdapter adapter = list.getAdapter();
		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		if (mAtMostVisibleItems > 0 && adapter.getCount() > mAtMostVisibleItems) {
			// Items are measured no wider than the screen, with free height.
			int widthSpec = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.AT_MOST);
			params.height = list.getDividerHeight() * (mAtMostVisibleItems - 1);
			for (int i = 0; i < mAtMostVisibleItems; i++) {
				View item = adapter.getView(i, null, list);
				item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				params.height += item.getMeasuredHeight();
			}
		}
		list.setLayoutParams(params);
	}

	public int getContentBottom() {
		return getBottom();
	}
}
