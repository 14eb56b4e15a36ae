package ru.zenrenix.tmtaxicaller.utils;

import java.util.List;

import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

public class ForwardGeoCodingResultsCombiner {

	public interface FinishCombineListener {
		void onResult(SuggestItem item);
	}

	public ForwardGeoCodingResultsCombiner(GeoUtils.CommonGeoPoint geoPoint, FinishCombineListener listener) {
	}

	public void addAddressItems(List<DbAndTMAddresses.AddressItem> items) {
	}

	public void addSingleItem(SuggestItem item) {
	}
}
