package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

public class ContextMenuDialog extends DialogFragment {

	public interface SelectItemListnener {
		void onSelectItem(int index);
	}

	public ContextMenuDialog(String title, String[] items, SelectItemListnener listener) {
	}
}
