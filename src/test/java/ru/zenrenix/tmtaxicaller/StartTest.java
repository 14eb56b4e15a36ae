package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NetworkErrorDialog;

public class StartTest extends AppTest {

    @Test
    public void startLoadsTheServiceListAndAsksForTheCity() {
        Activity existingOrders = startApp();
        assertTrue(existingOrders instanceof ExistingOrdersActivity);

        Activity cities = next(existingOrders);
        assertTrue(cities instanceof ListActivity);
        ListView list = cities.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Москва", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void anUnreachableServiceShowsTheNetworkError() throws Exception {
        stub("refuse?on=true");
        Activity activity = startApp();
        waitForDialog(activity, NetworkErrorDialog.class);
    }
}
