// Stand-in for MaterialTabs 0.11 (it.neokree.materialtabs): one tab, a clickable TextView owned by a MaterialTabHost.
package it.neokree.materialtabs;

import android.view.Gravity;
import android.widget.TextView;

public class MaterialTab {

    final TextView mView;
    MaterialTabListener mListener;
    int mPosition = -1;

    MaterialTab(MaterialTabHost host) {
        mView = new TextView(host.getContext());
        mView.setGravity(Gravity.CENTER);
        mView.setAllCaps(true);
        mView.setOnClickListener(v -> host.setSelectedNavigationItem(mPosition));
    }

    public MaterialTab setText(CharSequence text) {
        mView.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        mListener = listener;
        return this;
    }

    /** Index in the host, set by MaterialTabHost.addTab. */
    public int getPosition() {
        return mPosition;
    }
}
