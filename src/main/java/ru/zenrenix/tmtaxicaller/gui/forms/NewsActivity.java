/*
 * Shows a list of news items fetched through NewsProvider, each row showing a header, a creation
 * date and a body. The list is built inside the provider callback, so it stays empty until the
 * provider answers.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.NewsProvider;

public class NewsActivity extends TaxiCallerActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!isFinishing()) {
			setContentView(R.layout.activity_news);
			setupList();			
		}
	}
	
	private void setupList() {
		NewsProvider.instance(this).get(new NewsProvider.NewsListener() {
			@Override
			public void onNews(List<ApiWrapper.News> news) {
				// The keys in from pair by position with the view ids in to: header goes to
				// headerText, date to dateText and body to bodyText.
				String[] from = new String[] {"header", "date", "body"}; //NON-NLS
				int[] to = new int[] {R.id.headerText, R.id.dateText, R.id.bodyText};
				ListView list = (ListView) findViewById(R.id.newsListView);
				List<Map<String, String>> items = new ArrayList<Map<String, String>>();
				// Dates are shown as two-digit day, two-digit month and four-digit year separated
				// by dots, using the device's default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy"); //NON-NLS
								
				for(ApiWrapper.News n: news) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("header", n.getHeader()); //NON-NLS
					item.put("date", sdf.format(n.getCreateTime())); //NON-NLS
					item.put("body", n.getBody()); //NON-NLS
					items.add(item);
				}
				
				ListAdapter la = new SimpleAdapter(NewsActivity.this, items, R.layout.list_item_news, from, to);				
				list.setAdapter(la);
			}
		});
	}
	
	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuViewNews;
	}

	@Override
	public boolean isSupportingActivity() {
		return true;
	}
}
