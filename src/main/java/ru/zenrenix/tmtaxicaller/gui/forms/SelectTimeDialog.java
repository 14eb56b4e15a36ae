package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.domain.Order;

public class SelectTimeDialog extends DialogFragment {

	public SelectTimeDialog(Order order) {
	}
}
