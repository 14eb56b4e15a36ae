package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.DialogFragment;

import ru.zenrenix.tmtaxicaller.domain.Order;

public class StopOverEditor extends DialogFragment {

	public StopOverEditor(Order order) {
	}
}
