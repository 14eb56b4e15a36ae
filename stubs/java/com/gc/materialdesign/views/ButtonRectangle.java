// Stand-in for MaterialDesign (com.gc.materialdesign.views): flat rectangular button, here a plain Button.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRectangle extends Button {
    public ButtonRectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
