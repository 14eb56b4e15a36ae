package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import java.util.List;

public class NewsProvider {

	public interface NewsListener {
		void onNews(List<ApiWrapper.News> news);
	}

	private static NewsProvider mInstance;

	public static synchronized NewsProvider instance(Context context) {
		if (mInstance == null)
			mInstance = new NewsProvider();
		return mInstance;
	}

	public void refresh() {
	}

	public void get(NewsListener listener) {
	}
}
