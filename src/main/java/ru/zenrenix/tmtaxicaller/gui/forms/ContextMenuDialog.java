/*
 * Shows a titled list of text items and reports the chosen position to a listener. The dialog has
 * no buttons; choosing an item closes it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Список действий с заголовком; выбор сообщается слушателю номером пункта.
 */
public class ContextMenuDialog extends DialogFragment {

	public interface SelectItemListener {
		void onSelectItem(int index);
	}

	private final String mTitle;
	private final String[] mItems;
	private final SelectItemListener mListener;

	public ContextMenuDialog(String title, String[] items, SelectItemListener listener) {
		mTitle = title;
		mItems = items;
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(mTitle)
				.setItems(mItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the position in mItems, so the listener must read it against
						// the same array order.
						mListener.onSelectItem(which);
					}
				})
				.create();
	}
}
