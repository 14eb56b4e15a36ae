/*
 * Lets the user find an address by typing. Each text change starts a new search, and its results
 * fill one list: matching history, then streets and places from the local database or a service
 * request, and Yandex geocoding as configured. Picking a street switches the list to that street's
 * houses, filtered by what is typed after "street, ". Picking any other item, or pressing the
 * editor action, builds the result in returnAddress. A search counter shared by all asynchronous
 * callbacks keeps stale answers out of the list. When the screen is opened from the new-order map
 * with address details enabled, the result is held until FromAddressDetailsActivity returns.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.domain.SuggestItemBuilder;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider;

/**
 * Поиск адреса по тексту: подсказки из истории, локальной базы, службы такси и Яндекса по
 * настройке геокодирования. Выбранная улица ведёт к списку её домов.
 */
public class SelectAddressActivity extends TaxiCallerActivity {

	private EditText mAddressEdit;
	/**
	 * Holds mixed item types (history items, address items including streets, and suggest items);
	 * the click handler tells them apart by type.
	 */
	private ArrayAdapter<Object> mAdapter;

	// номер последнего поиска: ответы прежних поисков не показываются
	private int mSearchId = 0;

	// выбранная улица и её дома
	private DbAndTMAddresses.Street mStreet;
	private List<DbAndTMAddresses.AddressItem> mHouses;

	// адрес, с которым открыт экран
	private String mSource;
	private SuggestItem mSuggestItem;
	private GeoUtils.CommonGeoPoint mGeoPoint;

	// выбранный адрес ждёт подъезд, квартиру и комментарий
	private Intent mResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class may already have called finish because settings are not loaded; nothing
		// is set up in that case.
		if (isFinishing())
			return;

		setContentView(R.layout.activity_select_address);
		// Must run before the edit text is filled, since mSource supplies its initial text.
		readData();

		mAdapter = new ArrayAdapter<>(this, R.layout.list_item_simple);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Streets open their house list, and history items unwrap to their stored
				// SuggestItem. Everything else, including houses, is cast to SuggestItem, so any
				// listed AddressItem that is not a Street has to be a SuggestItem.
				Object item = mAdapter.getItem(position);
				if (item instanceof DbAndTMAddresses.Street)
					selectStreet((DbAndTMAddresses.Street) item);
				else
					selectItem(item instanceof HistoryProvider.HistoryItem ? ((HistoryProvider.HistoryItem) item).getSuggestItem() : (SuggestItem) item);
			}
		});

		mAddressEdit = (EditText) findViewById(R.id.addressEdit);
		// The text is set before the watcher is added, so the initial address does not start a
		// search.
		mAddressEdit.setText(mSource);
		// Selecting everything lets the first keystroke replace the old address.
		mAddressEdit.selectAll();
		mAddressEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change runs a search, including the setText calls made by selectStreet.
				search(s.toString());
			}
		});
		// ввод без подсказки: прежний адрес, если текст не изменён, иначе адрес без координат
		mAddressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String text = v.getText().toString();
				// The comparison is exact, so any edit, even one added space, drops the stored
				// suggestion and returns zero coordinates.
				boolean same = text.equals(mSource);
				returnAddress(text, same ? mSuggestItem : null, same ? mGeoPoint : new GeoUtils.CommonGeoPoint(0, 0));
				return true;
			}
		});
	}

	/**
	 * Missing coordinate extras default to 0. Suggestion JSON that cannot be parsed is only
	 * logged, which leaves mSuggestItem null.
	 */
	private void readData() {
		Intent intent = getIntent();
		mSource = intent.getStringExtra(ActivityUtils.SOURCE_PARAM);
		mGeoPoint = new GeoUtils.CommonGeoPoint(intent.getDoubleExtra(ActivityUtils.LATITUDE_PARAM, 0),
				intent.getDoubleExtra(ActivityUtils.LONGITUDE_PARAM, 0));
		String itemJson = intent.getStringExtra(ActivityUtils.SUGGEST_ITEM_PARAM);
		if (itemJson != null) {
			try {
				mSuggestItem = SuggestItemBuilder.getSuggestItemFromJSON(this, new JSONObject(itemJson));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String title = intent.getStringExtra(ActivityUtils.TITLE_PARAM);
		if (title != null)
			mActionBar.setTitle(title);
	}

	private void search(final String text) {
		// The pre-increment gives each search a fresh id, and every callback carries it. For
		// example, typing two characters quickly starts searches 1 and 2; a late answer for search
		// 1 no longer equals mSearchId and is dropped in addItems.
		final int searchId = ++mSearchId;
		mAdapter.clear();

		// после выбора улицы текст «улица, » и начало номера дома выбирают её дома
		if (mStreet != null && text.startsWith(mStreet.getName() + ", ")) {
			if (mHouses != null) {
				// Skips the street name and its two-character ", " separator. For example, street
				// "Lenina" with text "Lenina, 12" leaves "12", which lists houses whose names
				// start with "12". If mHouses is still null the list stays empty.
				String house = text.substring(mStreet.getName().length() + 2).trim();
				for (DbAndTMAddresses.AddressItem item : mHouses)
					if (item.getName().startsWith(house))
						mAdapter.add(item);
			}
			// Returns even while houses are still loading; selectStreet's callback repeats the
			// search once they arrive.
			return;
		}
		// Any other text leaves house mode, so getting houses again needs a new street selection.
		mStreet = null;

		// The trimmed length is compared, so spaces alone never start a search.
		if (text.trim().length() < Customization.getMinCharsForSearch())
			return;

		// History is matched case-insensitively as a substring of each item's text, and it is
		// added before any source answers.
		for (HistoryProvider.HistoryItem item : new HistoryProvider(this).getItems())
			if (item.toString().toLowerCase().contains(text.trim().toLowerCase()))
				mAdapter.add(item);

		final Customization.GeoCoding.Source source = Customization.GeoCoding.getSource();
		// With Yandex as the sole source, no street search runs.
		if (source == Customization.GeoCoding.Source.Yandex) {
			searchWithYandex(text, searchId);
			return;
		}

		GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener = new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
			@Override
			public void onResult(List<DbAndTMAddresses.AddressItem> items) {
				addItems(items, searchId);
				// Яндекс дополняет ответ или заменяет пустой
				if (Customization.GeoCoding.useYandex() && (items.isEmpty() || source == Customization.GeoCoding.Source.LocalAndYandex
						|| source == Customization.GeoCoding.Source.ZenreNixAndYandex))
					searchWithYandex(text, searchId);
			}
		};

		// The local query runs synchronously and is sorted before it reaches the listener. The
		// service request answers through the same listener; either way, results pass through
		// addItems.
		if (Customization.GeoCoding.useLocal()) {
			List<DbAndTMAddresses.AddressItem> items = LocalDb.instance(this).getStreetsAndPOI(text, Customization.getMaxSearchedItemsCount());
			GeoUtils.sortAddressItemList(this, items);
			listener.onResult(items);
		} else {
			ApiWrapper.getStreetsAndPOIFromTM(this, text, listener);
		}
	}

	private void searchWithYandex(String text, final int searchId) {
		ApiWrapper.reverseGeoCodeWithYandex(this, text, new GeoUtils.SuggestItemListener<SuggestItem>() {
			@Override
			public void onResult(List<SuggestItem> items) {
				addItems(items, searchId);
			}
		});
	}

	// ответы приходят из потока запроса
	private void addItems(final List<? extends Object> items, final int searchId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null list adds nothing, and results from an older search are ignored.
				if (items != null && searchId == mSearchId)
					mAdapter.addAll(items);
			}
		});
	}

	// дома улицы берутся из того же источника, что и она сама
	private void selectStreet(DbAndTMAddresses.Street street) {
		mStreet = street;
		// mStreet and a null mHouses must be set before the setText call below, because that call
		// fires search immediately. That search then shows an empty house list rather than street
		// suggestions.
		mHouses = null;
		GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem> listener = new GeoUtils.SuggestItemListener<DbAndTMAddresses.AddressItem>() {
			@Override
			public void onResult(final List<DbAndTMAddresses.AddressItem> items) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Storing the houses and re-running search with the current text shows the
						// filtered houses. If the text no longer starts with "street, ", search
						// leaves house mode instead.
						mHouses = items;
						search(mAddressEdit.getText().toString());
					}
				});
			}
		};

		mAddressEdit.setText(street.getName() + ", ");
		mAddressEdit.setSelection(mAddressEdit.length());

		// Non-negative ids are looked up in the local database; negative ids request the houses
		// from the service.
		if (street.getId() >= 0)
			listener.onResult(LocalDb.instance(this).getHouses(street));
		else
			ApiWrapper.getHousesFromTM(this, street, listener);
	}

	private void selectItem(SuggestItem item) {
		returnAddress(item.toString(), item, item.getGeoPoint());
	}

	/**
	 * mResult is kept in a field so that onActivityResult can add the detail extras to it later.
	 * The stop index is passed back unchanged, or -1 when the caller gave none.
	 */
	private void returnAddress(String source, SuggestItem item, GeoUtils.CommonGeoPoint geoPoint) {
		mResult = new Intent();
		mResult.putExtra(ActivityUtils.SOURCE_PARAM, source);
		mResult.putExtra(ActivityUtils.LATITUDE_PARAM, geoPoint.getLatitude());
		mResult.putExtra(ActivityUtils.LONGITUDE_PARAM, geoPoint.getLongitude());
		if (item != null)
			mResult.putExtra(ActivityUtils.SUGGEST_ITEM_PARAM, item.toJSON().toString());
		mResult.putExtra(ActivityUtils.STOP_INDEX_PARAM, getIntent().getIntExtra(ActivityUtils.STOP_INDEX_PARAM, -1));

		// адрес подачи с карты сразу уточняется подъездом, квартирой и комментарием
		if (getIntent().getBooleanExtra(ActivityUtils.FROM_NEW_ORDER_MAP_PARAM, false) && Customization.canUseAddressDetails()) {
			// Only the address text is passed on to the details screen.
			startActivityForResult(new Intent(this, FromAddressDetailsActivity.class).putExtra(ActivityUtils.SOURCE_PARAM, source),
					ActivityUtils.FROM_ADDRESS_DETAILS_REQUEST);
		} else {
			setResult(RESULT_OK, mResult);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled details screen leaves this screen open with the search still usable. Only OK
		// merges the detail extras into the held result and finishes.
		if (requestCode == ActivityUtils.FROM_ADDRESS_DETAILS_REQUEST) {
			if (resultCode == RESULT_OK) {
				mResult.putExtras(data);
				setResult(RESULT_OK, mResult);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
