/*
 * Auto-complete field that shows a clear icon at its right edge while it holds text. A text
 * watcher swaps the icon in and out on every change. The touch handler treats a finger lift over
 * that icon as a request to erase the text.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;

/**
 * Поле ввода с подсказками и значком очистки справа: значок виден, пока поле не пусто, касание
 * его стирает текст.
 */
public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

	private final Drawable mClearIcon;

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClearIcon = ResourceUtils.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
		// setCompoundDrawables draws using the drawable's own bounds, so without this line the
		// icon would have zero size.
		mClearIcon.setBounds(0, 0, mClearIcon.getIntrinsicWidth(), mClearIcon.getIntrinsicHeight());
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Drawable[] drawables = getCompoundDrawables();
				// Only slot 2, the right side, changes. The left, top and bottom drawables already
				// on the view are put back unchanged.
				setCompoundDrawables(drawables[0], drawables[1], s.length() > 0 ? mClearIcon : null, drawables[3]);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The icon is hit when it is showing, the finger lifts, and x falls in the icon-wide strip
		// left of the right padding. For example, width 600, padding 20 and icon 48 give x >= 532.
		if (getCompoundDrawables()[2] == mClearIcon && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= getWidth() - getPaddingRight() - mClearIcon.getBounds().width()) {
			setText("");
			// Returning true consumes the touch, so the base view does not also handle it.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
