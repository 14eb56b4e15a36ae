/*
 * Shows a pick list of either cities or taxi services and hands the chosen item back to the
 * calling activity as a result. Callers use selectCities or selectServices, which store the list
 * in a static sparse array under a new id and start this activity for a result with that id and a
 * list type in the intent. onCreate reads the list back by id and builds the city or the service
 * screen, and onDestroy drops the entry once the screen finishes. Service icons arrive later
 * through a listener on each service, and each icon shown is cached by service key for getBitmap.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiCaller;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

public class ListActivity extends TaxiCallerActivity {

    /**
     * Intent extra keys: the id of the stored list and which kind of list it is.
     */
    private static final String LIST_ID_PARAM = "list_id";
    private static final String LIST_TYPE_PARAM = "list_type";
    // Lists handed over to started activities, keyed by the id passed in the intent
    private static final SparseArray<Object> mLists = new SparseArray<>();
    /**
     * List types carried in the intent; the default 0 matches neither, so onCreate then sets no
     * content view.
     */
    private static final int LIST_CITIES = 1;
    private static final int LIST_SERVICES = 2;
    /**
     * Ids are counted up from 0, so the -1 default used when reading the intent matches no id
     * handed out while the counter stays non-negative.
     */
    private static volatile int mListId = 0;
    /**
     * Static cache of shown service icons by service key, filled only in setIcon and read through
     * getBitmap; nothing here removes entries.
     */
    private static Map<String, Bitmap> mBitmapList = new HashMap<>();
    /**
     * Kept because setupLocation, called outside setupCities, must search the same cities.
     */
    private List<ServiceListProvider.CityInfo> mCitiesList;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base class already finished the activity during its setup, nothing is built.
        if (isFinishing())
            return;

        // After a process restart the handed-over list is gone: the screen closes, and the choice
        // starts again.
        if (mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1)) == null) {
            finish();
            return;
        }

        switch (getIntent().getIntExtra(LIST_TYPE_PARAM, 0)) {
            case LIST_CITIES:
                // Only the city screen asks for the last location; setupLocation uses it to offer
                // the city the user is in.
                loadLastLocation();
                setContentView(R.layout.activity_city_list);
                mListView = (ListView) findViewById(R.id.listView);
                // The list is looked up by the id from the intent.
                setupCities((List<ServiceListProvider.CityInfo>) mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1)));
                break;
            case LIST_SERVICES:
                setContentView(R.layout.activity_list);
                mListView = (ListView) findViewById(R.id.listView);
                setupServices((List<ServiceListProvider.ServiceInfo>) mLists.get(getIntent().getIntExtra(LIST_ID_PARAM, -1)));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handed-over list is dropped once the screen is closed for good.
        if (isFinishing())
            mLists.remove(getIntent().getIntExtra(LIST_ID_PARAM, -1));
    }

    /**
     * The list screen opts out of the start customization and the navigation drawer that the base
     * class provides.
     */
    @Override
    protected boolean needCustomizationForStart() {
        return false;
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    private void setupServices(final List<ServiceListProvider.ServiceInfo> services) {
        mActionBar.setTitle(R.string.menuSelectService);

        mListView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return services.size();
            }

            @Override
            public Object getItem(int position) {
                return services.get(position);
            }

            @Override
            public long getItemId(int position) {
                // A row's id is simply its position in the list.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated only when none is recycled; a recycled row gets all of its
                // data replaced by setViewData.
                if (convertView == null) {
                    convertView = View.inflate(ListActivity.this, R.layout.list_item_company, null);
                }
                setViewData(services.get(position), convertView);

                return convertView;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent resultData = new Intent();
                // The caller receives the service key, not its name, under SELECTED_SERVICE.
                resultData.putExtra(ServiceListProvider.SELECTED_SERVICE, services.get(position).getKey());
                setResult(RESULT_OK, resultData);
                finish();
            }
        });
    }

    /**
     * Fills one service row: name, the service's cities joined with commas, an info button and the
     * taxi icon or a placeholder.
     */
    private void setViewData(final ServiceListProvider.ServiceInfo service, View view) {
        TextView taxiName = (TextView) view.findViewById(R.id.taxiName);
        taxiName.setText(service.getName());

        TextView taxiArea = (TextView) view.findViewById(R.id.taxiArea);
        // For example, cities ["Moscow", "Tver"] are shown as "Moscow, Tver".
        taxiArea.setText(TextUtils.join(", ", service.getCitiesForShow()));

        final ImageView infoIcon = (ImageView) view.findViewById(R.id.infoIcon);
        final ImageView taxiIcon = (ImageView) view.findViewById(R.id.taxiIcon);

        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTaxiInfo(service);
            }
        });

        // The row remembers its service, so an icon that loads after the row was reused for another
        // service is not shown there.
        taxiIcon.setTag(service);
        // Holding the service's monitor keeps the icon check and the listener registration
        // together for any other code that locks the same object.
        synchronized (service) {
            if (service.getIcon() != null) {
                setIcon(taxiIcon, service);
            } else {
                // Placeholder shown until the listener reports that the icon has loaded.
                taxiIcon.setImageResource(R.drawable.menu_select_service);
                service.setListener(new ServiceListProvider.LoadIconListener() {
                    @Override
                    public void onLoad() {
                        // onLoad may be called off the UI thread, so the view update is posted to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (taxiIcon.getTag() == service)
                                    setIcon(taxiIcon, service);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Requests the office's details using a timeout read from resources, adds the service key to
     * the returned "data" object and opens OfficeInfoActivity with it as a JSON string. A zero
     * code with a null result does nothing, and a JSON error is only printed.
     */
    private void showTaxiInfo(final ServiceListProvider.ServiceInfo service) {
        ApiCaller.getCustomOfficeInfo(this, service.getKey(), getResources().getInteger(R.integer.check_connection_timeout),
                new ApiCaller.ResultListener() {
                    @Override
                    public void onResult(int resultCode, JSONObject result) {
                        if (resultCode == 0) {
                            if (result != null) {
                                try {
                                    JSONObject dataObject = result.getJSONObject("data");
                                    dataObject.put("key", service.getKey());

                                    Intent infoIntent = new Intent(ListActivity.this, OfficeInfoActivity.class);
                                    infoIntent.putExtra("data", dataObject.toString());
                                    startActivity(infoIntent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            MessageProvider.showError(ListActivity.this, resultCode, result);
                        }
                    }
                });
    }

    /**
     * Besides showing the icon, records it in the static cache; a later icon for the same key
     * replaces the earlier one.
     */
    private void setIcon(final ImageView iconView, final ServiceListProvider.ServiceInfo service) {
        Bitmap iconBitmap = service.getIcon();
        iconView.setImageBitmap(iconBitmap);

        mBitmapList.put(service.getKey(), iconBitmap);
    }

    /**
     * Rows show each CityInfo's toString, and a tap returns that same string as the city name.
     */
    private void setupCities(final List<ServiceListProvider.CityInfo> cities) {
        mCitiesList = cities;
        mActionBar.setTitle(R.string.menuSelectCity);
        mListView.setAdapter(new ArrayAdapter(this, R.layout.list_item_simple, cities));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCity(cities.get(position).toString());
            }
        });
    }

    @Override
    protected void setupLocation() {
        final TextView currentLocationItem = (TextView) findViewById(R.id.currentLocationItem);

        // Takes the first city in list order whose area contains the last known location.
        String cityName = null;
        for (ServiceListProvider.CityInfo city : mCitiesList)
            if (city.isWithin(mLastLocation.getLatitude(), mLastLocation.getLongitude())) {
                cityName = city.getName();
                break;
            }
        final String currentCityName = cityName;

        if (currentCityName != null) {
            currentLocationItem.setText(currentCityName);
            currentLocationItem.setBackgroundResource(R.drawable.list_selector);
            currentLocationItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCity(currentCityName);
                }
            });
        } else {
            // Without a match the item shows cityNotFound and gets no click listener.
            currentLocationItem.setText(R.string.cityNotFound);
        }
    }

    /**
     * Puts the city name under SELECTED_CITY, sets RESULT_OK and closes the screen.
     */
    private void selectCity(String cityName) {
        Intent resultData = new Intent();
        resultData.putExtra(ServiceListProvider.SELECTED_CITY, cityName);
        setResult(RESULT_OK, resultData);
        finish();
    }

    /**
     * The request code tells the caller's onActivityResult which kind of choice came back.
     */
    private static void select(TaxiCallerActivity parent, Object list, int listType, int request) {
        Intent intent = new Intent(parent, ListActivity.class);

        int listId = generateListId();
        // Ids only grow, so append adds each list at the end of the sparse array.
        mLists.append(listId, list);

        intent.putExtra(LIST_ID_PARAM, listId);
        intent.putExtra(LIST_TYPE_PARAM, listType);

        parent.startActivityForResult(intent, request);
    }

    public static void selectCities(TaxiCallerActivity parent, List<ServiceListProvider.CityInfo> cities) {
        select(parent, cities, LIST_CITIES, ActivityUtils.SELECT_CITY_REQUEST);
    }

    public static void selectServices(TaxiCallerActivity parent, List<ServiceListProvider.ServiceInfo> services) {
        select(parent, services, LIST_SERVICES, ActivityUtils.SELECT_SERVICE_REQUEST);
    }

    /**
     * Returns the current value and then increments it, giving 0, 1, 2 and so on.
     */
    private static int generateListId() {
        return mListId++;
    }

    /**
     * Returns null for a key whose icon has not yet been shown in a list.
     */
    public static Bitmap getBitmap(String serviceKey) {
        return mBitmapList.get(serviceKey);
    }
}
