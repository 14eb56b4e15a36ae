package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

public class HistoryProvider {

	public static class HistoryItem {
		private final SuggestItem mSuggestItem;

		public HistoryItem(SuggestItem suggestItem) {
			mSuggestItem = suggestItem;
		}

		public SuggestItem getSuggestItem() {
			return mSuggestItem;
		}
	}

	public HistoryProvider(Context context) {
	}

	public void add(SuggestItem item) {
	}

	public void applyUpdates() {
	}

	public List<HistoryItem> getItems() {
		return new ArrayList<>();
	}

	public void deleteLast(int index) {
	}
}
