/*
 * Keeps order-address history in memory, loaded from settings when the provider is created.
 * Additions move an address to the front, remove same-text duplicates and trim the list to a fixed
 * size. Nothing is written back until applyUpdates saves the whole list.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;

/**
 * История адресов заказов: последние адреса первыми, без повторов. Изменения сохраняются в
 * настройках вызовом applyUpdates.
 */
public class HistoryProvider {

	/**
	 * Upper bound on stored entries. Older entries beyond it are dropped from the end.
	 */
	private static final int MAX_ITEMS_COUNT = 20;

	public static class HistoryItem {
		private final SuggestItem mSuggestItem;

		public HistoryItem(SuggestItem suggestItem) {
			mSuggestItem = suggestItem;
		}

		public SuggestItem getSuggestItem() {
			return mSuggestItem;
		}

		@Override
		public String toString() {
			return mSuggestItem.toString();
		}
	}

	private final SettingsProvider mSettings;
	private final List<HistoryItem> mItems = new ArrayList<>();

	public HistoryProvider(Context context) {
		mSettings = new SettingsProvider(context);
		JSONArray history = mSettings.getHistory();
		for (int i = 0; i < history.length(); i++) {
			JSONObject json = history.optJSONObject(i);
			// Entries that are not JSON objects or cannot be turned into a suggestion are skipped,
			// so corrupt history loses only those entries.
			SuggestItem item = json != null ? SuggestItemBuilder.getSuggestItemFromJSON(context, json) : null;
			if (item != null)
				mItems.add(new HistoryItem(item));
		}
	}

	public void add(SuggestItem item) {
		String address = item.toString();
		// Duplicates are matched by address text. The loop runs backwards so each removal does not
		// shift indexes still to be visited.
		for (int i = mItems.size() - 1; i >= 0; i--)
			if (mItems.get(i).toString().equals(address))
				mItems.remove(i);
		mItems.add(0, new HistoryItem(item));
		// With 20 entries, adding a new address gives 21, and the oldest one at the end is
		// removed.
		while (mItems.size() > MAX_ITEMS_COUNT)
			mItems.remove(mItems.size() - 1);
	}

	public void applyUpdates() {
		JSONArray history = new JSONArray();
		// The saved array keeps list order, so the newest address is first when reloaded.
		for (HistoryItem item : mItems)
			history.put(item.getSuggestItem().toJSON());
		mSettings.setHistory(history);
	}

	public List<HistoryItem> getItems() {
		// The list itself is returned, so callers' changes also change what applyUpdates will
		// save.
		return mItems;
	}

	public void delete(int index) {
		// The index must be within the current list, or ArrayList throws.
		mItems.remove(index);
	}
}
