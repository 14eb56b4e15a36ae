package ru.zenrenix.tmtaxicaller.gui.forms;

/**
 * Экран, который продолжает заказ, когда пользователь подтвердил нераспознанный адрес.
 */
public interface ConfirmUnknownAddressListener {
	/**
	 * Called after the user presses OK in ConfirmUnknownAddressDialog.
	 */
	void confirmUnknownAddress();
}
