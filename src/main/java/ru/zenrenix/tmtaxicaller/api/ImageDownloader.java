/*
 * Loads images from URLs on a shared pool of two background threads and passes each decoded Bitmap
 * to a listener, which runs on that pool thread and not on the UI thread.
 */
package ru.zenrenix.tmtaxicaller.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Загрузка картинок по адресу в фоновом потоке.
 */
public class ImageDownloader {

	public interface ImageListener {
		void onResult(Bitmap bitmap);
	}

	/**
	 * With two threads, at most two downloads run at once; further requests wait in the pool's
	 * queue.
	 */
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

	// слушатель вызывается только для загруженной картинки
	public static void loadImage(final String url, final ImageListener listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// try-with-resources closes the stream whether decoding succeeds or throws.
				try (InputStream stream = new URL(url).openStream()) {
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					// decodeStream returns null for data it cannot decode; in that case, as after
					// an exception, the listener is never called.
					if (bitmap != null)
						listener.onResult(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
