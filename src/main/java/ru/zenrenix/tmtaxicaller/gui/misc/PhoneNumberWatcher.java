package ru.zenrenix.tmtaxicaller.gui.misc;

import android.widget.EditText;

public class PhoneNumberWatcher {

	public static void setupPhoneEdit(EditText edit) {
	}
}
