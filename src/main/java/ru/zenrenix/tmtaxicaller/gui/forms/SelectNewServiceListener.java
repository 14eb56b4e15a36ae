package ru.zenrenix.tmtaxicaller.gui.forms;

/**
 * Вызывается, когда пользователь выбрал другую службу вместо недоступной.
 */
public interface SelectNewServiceListener {
	/**
	 * Runs from a dialog button click on the UI thread.
	 */
	void onSelect();
}
