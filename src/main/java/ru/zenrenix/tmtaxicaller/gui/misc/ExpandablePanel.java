package ru.zenrenix.tmtaxicaller.gui.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandablePanel extends LinearLayout {

	public ExpandablePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAtMostVisibleItems(int count) {
	}

	public void adjustHeight() {
	}

	public int getContentBottom() {
		return getBottom();
	}
}
