// Stand-in for MaterialTabs 0.11 (it.neokree.materialtabs): a horizontal row of equal-width tabs, the selected one bold and opaque.
package it.neokree.materialtabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {

    private final List<MaterialTab> mTabs = new ArrayList<>();
    private int mSelected = -1;

    public MaterialTabHost(Context context) {
        this(context, null);
    }

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(this);
    }

    public void addTab(MaterialTab tab) {
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        addView(tab.mView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        style(tab, false);
    }

    /**
     * Selects the tab at position (also what a click does). Out-of-range positions are ignored.
     * The listener hears onTabReselected for the current tab, otherwise onTabUnselected for the old
     * one and then onTabSelected for the new one, after the selection has been updated.
     */
    public void setSelectedNavigationItem(int position) {
        if (position < 0 || position >= mTabs.size()) return;
        MaterialTab tab = mTabs.get(position);
        if (position == mSelected) {
            if (tab.mListener != null) tab.mListener.onTabReselected(tab);
            return;
        }
        MaterialTab old = mSelected >= 0 ? mTabs.get(mSelected) : null;
        mSelected = position;
        if (old != null) {
            style(old, false);
            if (old.mListener != null) old.mListener.onTabUnselected(old);
        }
        style(tab, true);
        if (tab.mListener != null) tab.mListener.onTabSelected(tab);
    }

    private static void style(MaterialTab tab, boolean selected) {
        tab.mView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        tab.mView.setAlpha(selected ? 1f : 0.6f);
    }
}
