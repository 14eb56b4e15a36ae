// Stand-in for material-dialogs 0.7 (com.afollestad.materialdialogs): an AlertDialog with title, custom view and two callback buttons.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public class MaterialDialog extends AlertDialog {

    private int mAccentColor;
    private boolean mHasAccent;

    protected MaterialDialog(Context context) {
        super(context);
    }

    /** Buttons exist only after onCreate, so the accent colour is applied here. */
    @Override
    protected void onStart() {
        super.onStart();
        if (mHasAccent) {
            for (int which : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE}) {
                if (getButton(which) != null) getButton(which).setTextColor(mAccentColor);
            }
        }
    }

    /** Called by the positive/negative buttons; the dialog is dismissed afterwards. */
    public abstract static class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    /**
     * The builder here knows only title, custom view, accent colour, positive and negative text
     * and one callback; the library's builder also offers content text, item lists and a neutral
     * button, which this stub does not have.
     */
    public static class Builder {
        private final Context mContext;
        private int mTitle, mPositive, mNegative, mAccentRes;
        private View mView;
        private boolean mWrapInScroll;
        private ButtonCallback mCallback;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder title(int titleRes) {
            mTitle = titleRes;
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            mView = view;
            mWrapInScroll = wrapInScrollView;
            return this;
        }

        public Builder accentColorRes(int colorRes) {
            mAccentRes = colorRes;
            return this;
        }

        public Builder positiveText(int textRes) {
            mPositive = textRes;
            return this;
        }

        public Builder negativeText(int textRes) {
            mNegative = textRes;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            mCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            final MaterialDialog dialog = new MaterialDialog(mContext);
            if (mTitle != 0) dialog.setTitle(mTitle);
            if (mView != null) {
                View content = mView;
                if (mWrapInScroll) {
                    ScrollView scroll = new ScrollView(mContext);
                    scroll.addView(mView);
                    content = scroll;
                }
                dialog.setView(content);
            }
            if (mAccentRes != 0) {
                dialog.mAccentColor = mContext.getResources().getColor(mAccentRes, mContext.getTheme());
                dialog.mHasAccent = true;
            }
            if (mPositive != 0) {
                dialog.setButton(BUTTON_POSITIVE, mContext.getText(mPositive), (d, w) -> {
                    if (mCallback != null) mCallback.onPositive(dialog);
                });
            }
            if (mNegative != 0) {
                dialog.setButton(BUTTON_NEGATIVE, mContext.getText(mNegative), (d, w) -> {
                    if (mCallback != null) mCallback.onNegative(dialog);
                });
            }
            return dialog;
        }
    }
}
