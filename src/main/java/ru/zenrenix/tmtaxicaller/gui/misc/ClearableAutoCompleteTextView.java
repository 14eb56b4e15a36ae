package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class ClearableAutoCompleteTextView extends AutoCompleteTextView {

	public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
