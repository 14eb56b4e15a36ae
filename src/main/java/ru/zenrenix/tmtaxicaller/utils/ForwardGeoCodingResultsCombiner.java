package ru.zenrenix.tmtaxicaller.utils;

import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

/**
 * Ждёт ответы двух источников адреса точки и отдаёт один раз ближайший к точке адрес.
 */
public class ForwardGeoCodingResultsCombiner {

	public interface FinishCombineListener {
		void onResult(SuggestItem item);
	}

	private final GeoUtils.CommonGeoPoint mGeoPoint;
	private final FinishCombineListener mListener;

	private int mAnswersCount = 0;
	private SuggestItem mResult;

	public ForwardGeoCodingResultsCombiner(GeoUtils.CommonGeoPoint geoPoint, FinishCombineListener listener) {
		mGeoPoint = geoPoint;
		mListener = listener;
	}

	// список уже отсортирован по расстоянию
	public void addAddressItems(List<DbAndTMAddresses.AddressItem> items) {
		// An empty list counts as an answer with nothing found.
		addSingleItem(items.isEmpty() ? null : items.get(0));
	}

	/**
	 * The first answer is always kept, even when null.
	 */
	public void addSingleItem(SuggestItem item) {
		SuggestItem result;
		synchronized (this) {
			// адрес без текста (ничего не найдено) уступает найденному
			if (mResult == null || (item != null && !item.toString().isEmpty() && (mResult.toString().isEmpty()
					|| GeoUtils.getDistanceInKm(item.getGeoPoint(), mGeoPoint) < GeoUtils.getDistanceInKm(mResult.getGeoPoint(), mGeoPoint))))
				mResult = item;

			// The listener fires from the second answer on, outside the lock; if every answer was
			// null it never fires.
			if (++mAnswersCount < 2 || mResult == null)
				return;
			result = mResult;
		}
		mListener.onResult(result);
	}
}
