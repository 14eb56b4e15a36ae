/*
 * Runs the start flow through helpers inherited from AppTest and checks where it leads. Choosing a
 * city, and then a service where the city has several, must open NewOrderMapActivity and store the
 * chosen program key in SettingsProvider. Further cases cover a list screen recreated after its
 * handed-over lists are lost, a service that is closed or asks for a newer app version, an
 * unreachable server with a retry, and choosing the city from the device's location. Server state
 * is changed with stub before startApp, so the first requests already see it.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ListActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NetworkErrorDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ServiceUnavailableDialog;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class StartTest extends AppTest {

    /** Picks a row of a city or service list and hands the choice back to the start screen. */
    private static void pick(Activity start, Activity list, String row) {
        ListView listView = list.findViewById(R.id.listView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            // Service rows are ServiceInfo objects matched by getName(); city rows are matched by
            // toString().
            String text = item instanceof ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider.ServiceInfo
                    ? ((ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider.ServiceInfo) item).getName() : item.toString();
            if (text.equals(row)) {
                // performItemClick runs the list's item-click listener for position i, just as a
                // tap on that row would.
                shadowOf(listView).performItemClick(i);
                answer(start, list);
                return;
            }
        }
        // Failing here names the missing row instead of letting a later wait time out.
        throw new AssertionError(row + " is not listed");
    }

    @Test
    public void cityThenServiceLeadToTheNewOrderScreenAndTheChoiceIsKept() {
        Activity start = startApp();
        // The city list is started by the start screen, so next is asked of start.
        Activity cities = next(start);
        assertEquals(3, ((ListView) cities.findViewById(R.id.listView)).getAdapter().getCount());

        pick(start, cities, "Москва");
        Activity services = next(start);
        ListView serviceList = services.findViewById(R.id.listView);
        assertEquals(2, serviceList.getAdapter().getCount());
        // The ListView holds no child views until populateItems makes them from the adapter, and
        // without it getChildAt(0) would be null.
        shadowOf(serviceList).populateItems();
        serviceList.getChildAt(0).findViewById(R.id.infoIcon).performClick();
        // The office screen is started by the service list, not by the start screen, hence
        // next(services).
        Activity office = next(services);
        // Row 0 of Moscow's two services is expected to be Ласточка, whose office screen shows
        // this name.
        assertEquals("Такси «Ласточка»", ((TextView) office.findViewById(R.id.nameText)).getText().toString());

        // The service list is still in place after the office screen, so picking from it goes back
        // to start as usual.
        pick(start, services, "Такси «Тройка»");
        assertTrue(next(start) instanceof NewOrderMapActivity);
        // A fresh SettingsProvider reads the stored value, which shows the choice was saved and
        // not only held in memory.
        assertEquals("tmtaxi-service-beta", new SettingsProvider(start).getLastProgramKey());

        // With a service already saved, a second launch goes straight to the new order screen
        // without the city list.
        assertTrue(next(startApp()) instanceof NewOrderMapActivity);
    }

    @Test
    public void aCityWithOneServiceTakesItWithoutAsking() {
        Activity start = startApp();
        // Тверь lists a single service, so no service list appears between the city choice and the
        // map.
        pick(start, next(start), "Тверь");
        assertTrue(next(start) instanceof NewOrderMapActivity);
        assertEquals("tmtaxi-service-alpha", new SettingsProvider(start).getLastProgramKey());
    }

    @Test
    public void aListScreenRestoredAfterTheProcessRestartedCloses() {
        // Only the intent of the city list is taken; the activity is not built until after the
        // lists are cleared.
        Intent cities = started(startApp());
        // a new process holds none of the lists handed over before
        ((SparseArray<?>) ReflectionHelpers.getStaticField(ListActivity.class, "mLists")).clear();
        // The recreated list finds nothing to show and has already called finish by the time open
        // returns it.
        assertTrue(open(cities).isFinishing());
    }

    @Test
    public void aClosedServiceIsReportedAndAnotherCanBeChosen() throws Exception {
        // Set before startApp so the status check that follows the city choice already sees
        // work_status 2.
        stub("option?key=tmtaxi-service-alpha&name=work_status&value=2");
        Activity start = startApp();
        pick(start, next(start), "Тверь");
        ServiceUnavailableDialog dialog = waitForDialog(start, ServiceUnavailableDialog.class);
        // Status value 2 is expected to select entry 2 of serviceStatusMessages, so the status
        // number indexes that array.
        assertEquals(start.getResources().getStringArray(R.array.serviceStatusMessages)[2], message(dialog));

        // The positive button leads back to a list for choosing again instead of leaving the user
        // stuck.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(next(start) instanceof ListActivity);
    }

    @Test
    public void anOutdatedAppVersionIsReported() throws Exception {
        stub("option?key=tmtaxi-service-alpha&name=min_android_version&value=2");
        Activity start = startApp();
        pick(start, next(start), "Тверь");
        // The same ServiceUnavailableDialog is used, but with deprecatedVersionMessage in place of
        // a status message.
        assertEquals(start.getString(R.string.deprecatedVersionMessage), message(waitForDialog(start, ServiceUnavailableDialog.class)));
    }

    @Test
    public void anUnreachableServiceIsReportedAndTheRetrySucceedsOnceItAnswers() throws Exception {
        stub("refuse?on=true");
        Activity start = startApp();
        // With the server refusing, the first screen is ExistingOrdersActivity, and the network
        // error is shown on it.
        assertTrue(start instanceof ExistingOrdersActivity);
        NetworkErrorDialog dialog = waitForDialog(start, NetworkErrorDialog.class);

        // Refusal is switched off before the click, so the retry that the positive button triggers
        // gets an answer.
        stub("refuse?on=false");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(next(start) instanceof ListActivity);
    }

    @Test
    public void theCurrentLocationRowPicksTheCityThatHoldsIt() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location klin = new Location(LocationManager.GPS_PROVIDER);
        klin.setLatitude(56.336);
        klin.setLongitude(36.73);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The location is given before startApp, so it is already there when the city list looks
        // it up.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, klin);

        Activity start = startApp();
        Activity cities = next(start);
        TextView row = cities.findViewById(R.id.currentLocationItem);
        // The row's text is filled in later, so the test waits until it reads Клин before clicking
        // it.
        waitFor("the current location row", () -> row.getText().toString().equals("Клин"));
        row.performClick();
        // The location row does not go through pick, so the choice is handed back to the start
        // screen here.
        answer(start, cities);
        assertTrue(next(start) instanceof NewOrderMapActivity);
        // The city found at these coordinates is expected to be served by the beta service, so no
        // service list appears.
        assertEquals("tmtaxi-service-beta", new SettingsProvider(start).getLastProgramKey());
    }
}
