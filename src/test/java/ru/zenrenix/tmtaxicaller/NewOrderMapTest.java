/*
 * Exercises the new-order map screen. The text above the pin comes from a geocoding source chosen
 * by a per-service option, stubbed before the app starts, and moving the map must refresh it. The
 * helpers open the map through the city choice, move the map by marking the move as a scroll and
 * then recentering, and wait while advancing the main looper in 100 ms steps so that delayed
 * lookups run. The tests cover a Yandex lookup and a local lookup, an answer for a point the map
 * has left, a single map after recreation, refusal of an empty address, and a search result that
 * moves the map.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import ru.zenrenix.tmtaxicaller.domain.FromAddress;
import ru.zenrenix.tmtaxicaller.gui.forms.FromAddressDetailsActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderMapActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.WarningDialog;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;

public class NewOrderMapTest extends AppTest {

    /** The new-order map of the service of Тверь, after the start asks for the city. */
    static Activity openMap() {
        Activity existingOrders = startApp();
        chooseTver(existingOrders);
        return next(existingOrders);
    }

    /** Waits, letting the delayed map and geocoding steps run, until the address above the pin is the text. */
    static void waitForAddress(Activity map, String text) {
        // Each poll advances the paused main looper by 100 ms of clock time. Without idleFor, the
        // delayed map and geocoding callbacks would never fire and the text would never change.
        TextView address = map.findViewById(R.id.fromAddressText);
        waitFor("the address " + text, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text.equals(address.getText().toString());
        });
    }

    static MapView mapView(Activity map) {
        // Only the direct children of the content fragment's view are searched. The first MapView
        // found is returned, or null when there is none.
        ViewGroup view = (ViewGroup) map.getFragmentManager().findFragmentById(R.id.content).getView();
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i) instanceof MapView)
                return (MapView) view.getChildAt(i);
        return null;
    }

    /** Drags the map so that the point comes under the pin. */
    static void moveMap(Activity map, double latitude, double longitude) {
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.content)).setIsMovedWithScroll(true);
        // The scroll flag is set before recentering so that the fragment handles this change of
        // centre as a user drag.
        mapView(map).getController().setCenter(new GeoPoint(latitude, longitude));
    }

    @Test
    public void yandexAddressOfThePointGoesToTheOrderDetails() throws Exception {
        // geocoding_source 0 with map_type 1; the fragment check below ties map_type 1 to the
        // Yandex-tiled osmdroid fragment.
        stub("option?key=tmtaxi-service-alpha&name=geocoding_source&value=0");
        stub("option?key=tmtaxi-service-alpha&name=map_type&value=1");
        Activity map = openMap();
        assertTrue(map.getFragmentManager().findFragmentById(R.id.content) instanceof OsmYandexMapFragment);
        // The first lookup must have answered before the map is moved, so the moves below start
        // new lookups.
        waitFor("the first address", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((TextView) map.findViewById(R.id.fromAddressText)).length() > 0;
        });

        // the map is moved on before the first point is looked up; the pin is then set on the house
        moveMap(map, 55.7700, 37.6300);
        // 250 ms passes between the two moves, so the first point's lookup is overtaken by the
        // second move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        moveMap(map, 55.7590, 37.6105);
        waitForAddress(map, "Тверская улица, 7, Москва");
        MapFragment fragment = (MapFragment) map.getFragmentManager().findFragmentById(R.id.content);
        // The centre must settle on the house at 55.7589, not at the 55.7590 the map was moved to.
        // computeScroll advances the animation that would otherwise wait for drawing.
        waitFor("the map at the house", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            mapView(map).computeScroll(); // the frames a screen would draw
            return Math.abs(fragment.getMapCenter().getLatitude() - 55.7589) < 1e-5;
        });

        map.findViewById(R.id.makeOrderButton).performClick();
        // The order form gets both the address text and the settled latitude of the house.
        FromAddress from = ((NewOrderInfoActivity) next(map)).getOrderFragment().getOrder().getFrom();
        assertEquals("Тверская улица, 7, Москва", from.getSource());
        assertEquals(55.7589, from.getLatitude(), 1e-6);
    }

    @Test
    public void localDatabaseGivesTheAddressOrNotFound() throws Exception {
        // geocoding_source 1 selects the local database.
        stub("option?key=tmtaxi-service-alpha&name=geocoding_source&value=1");
        Activity map = openMap();
        // nothing of the local set lies within the searched radius of the service's map centre
        waitForAddress(map, map.getString(R.string.addressNotFoundString));

        moveMap(map, 55.7590, 37.6105);
        waitForAddress(map, "Тверская улица, 7, Москва");
    }

    @Test
    public void yandexIsNotAskedForAPointTheMapHasLeft() throws Exception {
        // geocoding_source 4 is used for the stale-lookup case.
        stub("option?key=tmtaxi-service-alpha&name=geocoding_source&value=4");
        Activity map = openMap();
        waitFor("the first address", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return ((TextView) map.findViewById(R.id.fromAddressText)).length() > 0;
        });

        // the lookup of an empty spot is under way when the map is moved to the house
        moveMap(map, 55.7450, 37.6500);
        // 550 ms lets the lookup of the empty spot start, which the visible progress bar confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
        View progress = map.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        moveMap(map, 55.7590, 37.6105);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The old answer must finish first; the address that is then shown is still that of the
        // house.
        waitFor("the empty answer", () -> progress.getVisibility() != View.VISIBLE);
        waitForAddress(map, "Тверская улица, 7, Москва");
    }

    @Test
    public void aRecreatedScreenKeepsItsOneMap() {
        Activity existingOrders = startApp();
        chooseTver(existingOrders);
        ActivityController<NewOrderMapActivity> screen = Robolectric.buildActivity(NewOrderMapActivity.class, started(existingOrders)).setup();
        screen.recreate();
        // maps is an AppTest helper counting map views; recreation must not leave a second one.
        assertEquals(1, maps(screen.get()));
    }

    @Test
    public void anEmptyAddressIsRefused() {
        // The button is pressed without waiting for any address, so the text is still empty and
        // only a warning appears.
        Activity map = openMap();
        map.findViewById(R.id.makeOrderButton).performClick();
        waitForDialog(map, WarningDialog.class);
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    /** Waits for the suggestion with the text and taps it. */
    static void pick(Activity search, String text) {
        ListView list = search.findViewById(R.id.listView);
        int[] position = {-1};
        waitFor("the suggestion " + text, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (text.equals(list.getAdapter().getItem(i).toString()))
                    position[0] = i;
            return position[0] >= 0;
        });
        // A null view is passed because the list's click listener receives the position.
        list.performItemClick(null, position[0], 0);
    }

    @Test
    public void searchPicksAStreetThenAHouseAndTheMapMovesThere() {
        Activity map = openMap();
        // Waiting for the not-found text makes sure the start lookup is done before the search
        // opens.
        waitForAddress(map, map.getString(R.string.addressNotFoundString));
        map.findViewById(R.id.card_view).performClick();
        Activity search = next(map);
        ((EditText) search.findViewById(R.id.addressEdit)).setText("Тверск");
        // The street is picked first; the list then offers its houses, and the house is picked
        // from those.
        pick(search, "Тверская улица, Москва");
        pick(search, "Тверская улица, 7, Москва");

        FromAddressDetailsActivity details = (FromAddressDetailsActivity) next(search);
        ((EditText) details.findViewById(R.id.entranceEdit)).setText("2");
        details.handleContunueWithAddress(null);
        // Robolectric does not deliver results between activities, so the details result is handed
        // by hand to the search's pending request.
        shadowOf(search).receiveResult(shadowOf(search).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(details).getResultIntent());
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        // The search passes on the house's coordinates, 55.7589 and 37.6107, along with the
        // entrance typed in the details screen.
        assertEquals(55.7589, result.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(37.6107, result.getDoubleExtra("longitude", 0), 1e-6);
        assertEquals("2", result.getStringExtra("entrance"));

        // The same hand delivery applies from the search back to the map.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        waitForAddress(map, "Тверская улица, 7, Москва");
        MapFragment fragment = (MapFragment) map.getFragmentManager().findFragmentById(R.id.content);
        waitFor("the map at the house", () -> Math.abs(fragment.getMapCenter().getLatitude() - 55.7589) < 1e-5);
    }
}
