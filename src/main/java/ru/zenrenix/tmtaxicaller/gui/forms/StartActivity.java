/*
 * A launcher screen with no UI. It initializes the taxi service list, marks the next
 * ExistingOrdersActivity start as the first call, opens that screen and finishes itself, so it
 * does not stay in the back stack.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;

/**
 * Точка входа: готовит список служб и открывает экран текущих заказов.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ServiceListProvider.initializeTaxiService(getApplicationContext());
		ExistingOrdersActivity.setFirstCall(true);
		startActivity(new Intent(this, ExistingOrdersActivity.class));
		finish();
	}
}
