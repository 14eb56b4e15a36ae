/*
 * Static helpers for showing and hiding views, setting text from any thread, validating required
 * fields and sizing views in pixels.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Видимость, тексты и размеры элементов экрана.
 */
public class ViewUtils {

	public static void setViewVisible(View view, boolean visible) {
		// GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// показывает элемент с заданной высотой
	public static void setViewVisible(View view, int heightInDp) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// A view without layout params is still made visible, but its height stays as it was.
		if (params != null) {
			params.height = dpToPixels(view.getContext(), heightInDp);
			view.setLayoutParams(params);
		}
		view.setVisibility(View.VISIBLE);
	}

	public static void setViewVisibleInHorizontalLayout(View view, boolean visible) {
		setViewVisible(view, visible);
	}

	// текст меняется в потоке интерфейса, откуда бы ни пришёл вызов
	public static void setViewText(Activity activity, final TextView view, final String text) {
		// runOnUiThread runs the change at once when already on the UI thread, and otherwise
		// queues it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
			}
		});
	}

	// пустое поле получает сообщение об ошибке
	public static boolean checkRequiredEdit(Activity activity, EditText edit, int errorMessageId) {
		// An empty field gets the error text and the focus, and the caller gets false so it can
		// stop submitting.
		if (StringUtils.isEmpty(edit.getText().toString())) {
			edit.setError(activity.getString(errorMessageId));
			edit.requestFocus();
			return false;
		}
		return true;
	}

	public static void clearErrorOnEdit(final EditText edit) {
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any text change, including one made by code, removes the error shown on the
				// field.
				edit.setError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public static int dpToPixels(Context context, int dp) {
		// The result is truncated toward zero. For example, 10 dp at density 1.5 gives 15 px, and
		// 3 dp at 1.5 gives 4 px from 4.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	// ширина списка по самому широкому пункту
	public static void setListViewWidthByContent(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int width = 0;
		// Each item is built fresh with no recycled view and measured without limits. An empty
		// adapter leaves width at 0.
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			width = Math.max(width, item.getMeasuredWidth());
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// The padding is added to the widest item. For example, items 120 and 180 px wide with 8
		// px padding on each side give 196 px.
		params.width = width + listView.getPaddingLeft() + listView.getPaddingRight();
		listView.setLayoutParams(params);
	}
}
