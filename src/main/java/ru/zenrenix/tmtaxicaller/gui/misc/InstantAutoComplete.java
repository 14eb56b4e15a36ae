package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
