/*
 * Fetches service news through ApiWrapper and keeps the news and its version in settings. The
 * version callback decides whether the stored copy is current. Either path ends by reading news
 * from settings and posting them to the listener on the main thread.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Новости службы: хранятся в настройках вместе с их версией и загружаются заново, только когда
 * версия на сервере сменилась. Слушатель вызывается в потоке интерфейса.
 */
public class NewsProvider {

	public interface NewsListener {
		void onNews(List<ApiWrapper.News> news);
	}

	/**
	 * Single shared instance, created lazily under the class lock.
	 */
	private static NewsProvider mInstance;

	private final Context mContext;

	private NewsProvider(Context context) {
		mContext = context;
	}

	public static synchronized NewsProvider instance(Context context) {
		if (mInstance == null)
			mInstance = new NewsProvider(context.getApplicationContext());
		return mInstance;
	}

	public void refresh() {
		get(null);
	}

	public void get(final NewsListener listener) {
		final SettingsProvider settings = new SettingsProvider(mContext);
		ApiWrapper.getNews(mContext, new ApiWrapper.NewsListener() {
			@Override
			public boolean onVersion(int version) {
				// The stored copy counts as current only when the versions match and news were
				// saved before. The returned flag goes back to ApiWrapper.getNews.
				boolean actual = version == settings.getNewsVersion() && settings.getNews() != null;
				if (actual)
					onResult(listener);
				return actual;
			}

			@Override
			public void onNews(int version, List<ApiWrapper.News> news) {
				// при ошибке показываются сохранённые новости
				if (news != null) {
					settings.setNews(ApiWrapper.convertNewsToJson(news));
					settings.setNewsVersion(version);
				}
				onResult(listener);
			}
		});
	}

	private void onResult(final NewsListener listener) {
		if (listener == null)
			return;
		// News are always read from settings, so the listener gets either the just-saved list or
		// the earlier one.
		final List<ApiWrapper.News> news = ApiWrapper.convertNewsFromJson(new SettingsProvider(mContext).getNews());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onNews(news);
			}
		});
	}
}
