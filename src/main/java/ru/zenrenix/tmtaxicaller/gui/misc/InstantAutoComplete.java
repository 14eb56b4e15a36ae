/*
 * Auto-complete field that shows its suggestion list as soon as it gains focus, even while the
 * text is empty.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Поле с подсказками, которые показываются сразу, без набора текста.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		// Always true, so any text length, including zero, is enough to run filtering.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Filtering starts on focus so suggestions appear without typing. The null check skips
		// this when no adapter has been set yet.
		if (focused && getAdapter() != null)
			performFiltering(getText(), 0);
	}
}
