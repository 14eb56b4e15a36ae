/*
 * Shows the stored address history. In new-order mode, tapping an item offers a menu to start a
 * new order from or to that address, and each row's icon deletes its item. mItems holds the
 * HistoryItem objects in the same order as the displayed strings, so a list position indexes both.
 * Starting an order checks authorization and existing orders first: an authorized user who already
 * has orders is sent to the existing-orders screen instead.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider.HistoryItem;

public class HistoryActivity extends TaxiCallerActivity {
    /**
     * Indexes of the matching entries in the historyMenu string array, as passed to onSelectItem.
     */
    public static final int MENU_ITEM_ORDER_FROM = 0;
    public static final int MENU_ITEM_ORDER_TO = 1;
    private HistoryProvider mHistoryProvider;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            setContentView(R.layout.activity_history);
            mHistoryProvider = new HistoryProvider(HistoryActivity.this);
            setupList();
        }
    }

    /**
     * Kept in step with the adapter's strings, so one position is valid for both lists.
     */
    private List<HistoryItem> mItems = new ArrayList<HistoryItem>();

    private void setupList() {
        ListView listView = (ListView)findViewById(R.id.listView);
        ArrayList<String> listItems = new ArrayList<String>();
        for (final HistoryItem item : mHistoryProvider.getItems()) {
            mItems.add(item);
            listItems.add(item.toString());
        }

        listView.setAdapter(new HistoryListAdapter(HistoryActivity.this, R.layout.list_item_history_item, R.id.textView1, listItems));

        // Item clicks are attached only in NewOrder mode; in any other mode rows can only be
        // deleted.
        if (CommonMenuHandler.getOrderMode() == CommonMenuHandler.OrderMode.NewOrder)
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view,
                                        final int position, final long id) {
                    showDialog(new ContextMenuDialog(mItems.get(position).toString(),
                            getResources().getStringArray(R.array.historyMenu), new ContextMenuDialog.SelectItemListener() {
                        @Override
                        public void onSelectItem(int i) {
                            switch(i) {
                                case MENU_ITEM_ORDER_FROM: {
                                    createNewOrderWithAddress(position, NewOrderInfoActivity.StartingAddressType.From);
                                }
                                break;
                                case MENU_ITEM_ORDER_TO: {
                                    createNewOrderWithAddress(position, NewOrderInfoActivity.StartingAddressType.To);
                                }
                                break;
                            }
                        }
                    }));
                }
            });
    }

    /**
     * An authorized user with existing orders is sent to the existing-orders screen. In every
     * other case a new order is created with this item's text and suggestion as the chosen end of
     * the route.
     */
    private void createNewOrderWithAddress(final int position, final NewOrderInfoActivity.StartingAddressType addressType) {
        final HistoryItem item = mItems.get(position);
        ApiWrapper.isAuthorized(this, new ApiWrapper.BooleanListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    ApiWrapper.checkExistingOrders(HistoryActivity.this, new ApiWrapper.BooleanListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                startExistingOrdersActivity();
                            } else {
                                NewOrderInfoActivity.createOrder(HistoryActivity.this, item.toString(),
                                        item.getSuggestItem(), addressType);
                            }
                        }
                    });
                } else {
                    NewOrderInfoActivity.createOrder(HistoryActivity.this, item.toString(),
                            item.getSuggestItem(), addressType);
                }
            }
        });
    }

    @Override
    protected int getIgnoredMenuItemId() {
        return R.string.menuViewHistory;
    }

    @Override
    public boolean isSupportingActivity() {
        return true;
    }

    /**
     * Wraps ArrayAdapter to attach a delete handler to each row's imageView1 icon.
     */
    public class HistoryListAdapter<T> extends ArrayAdapter<T> {
        public HistoryListAdapter(Context context, int resource,
                                  int textViewResourceId, List<T> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ImageView image = (ImageView)view.findViewById(R.id.imageView1);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is removed at the same position from both the provider and mItems,
                    // applyUpdates stores the change, and setupList builds a new adapter from the
                    // provider's items.
                    mHistoryProvider.delete(position);
                    mItems.remove(position);
                    mHistoryProvider.applyUpdates();
                    setupList();
                }
            });
            return view;
        }
    }
}
