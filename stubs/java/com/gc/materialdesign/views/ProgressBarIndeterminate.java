// Stand-in for MaterialDesign (com.gc.materialdesign.views): thin indeterminate horizontal progress bar.
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ProgressBarIndeterminate extends ProgressBar {
    public ProgressBarIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }

    /** As in the library, the "background" colour is the colour of the moving bar. */
    @Override
    public void setBackgroundColor(int color) {
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
