/*
 * Drives the new-order form end to end under Robolectric. Each test signs in, starts the app in
 * Тверь with map_type set to 0 and reaches the order form. Address searches are answered by
 * feeding result intents straight back into the activity, and the time, stop and crew dialogs are
 * filled before the order is committed. Results are checked on the device (the started screen or a
 * warning dialog) and on the server side, by reading back the recorded orders through
 * stub("orders"). answerAddress takes the last intent the activity started, so it must come right
 * after the click that opens the search.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.tmtaxicaller.api.HttpUtils;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.forms.CrewInfoEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectTimeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.StopOverEditor;
import ru.zenrenix.tmtaxicaller.gui.forms.WarningDialog;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider;

/**
 * signIn, startApp, stub, waitFor, waitForDialog, click, started, next and message are called
 * unqualified and are not declared here, so they come from AppTest.
 */
public class NewOrderInfoTest extends AppTest {


    @Test
    public void anOrderWithAStopALaterTimeAndWishesIsCreated() throws Exception {
        NewOrderInfoActivity activity = openNewOrder();
        Order order = activity.getOrderFragment().getOrder();

        answerAddress(activity, order.getFrom().getGroupHeader(), "Советская улица", "23", 56.8610, 35.9000);
        answerAddress(activity, order.getTo().getGroupHeader(), "проспект Чайковского", "19", 56.8470, 35.9060);

        // The stop editor opens from the stop-over card, and its addStop button then starts the
        // address search itself.
        order.getStopOver().getCardView().performClick();
        DialogFragment stops = waitForDialog(activity, StopOverEditor.class);
        stops.getDialog().findViewById(R.id.addStop).performClick();
        // The view is null because the addStop click has already started the search; the
        // stop_index of that request is echoed back by answerAddress.
        answerAddress(activity, null, "Трёхсвятская улица", "28", 56.8553, 35.9057);
        click(stops, AlertDialog.BUTTON_POSITIVE);

        // Tomorrow at 10:30 local time. The seconds stay at the current value until they are
        // zeroed before the final comparison.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 1);
        later.set(Calendar.HOUR_OF_DAY, 10);
        later.set(Calendar.MINUTE, 30);
        order.getTime().getCardView().performClick();
        DialogFragment time = waitForDialog(activity, SelectTimeDialog.class);
        // Clicking timeNow first switches away from "now", so the date and time pickers set below
        // take effect.
        time.getDialog().findViewById(R.id.timeNow).performClick();
        ((DatePicker) time.getDialog().findViewById(R.id.datePicker)).updateDate(later.get(Calendar.YEAR),
                later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) time.getDialog().findViewById(R.id.timePicker)).setCurrentHour(10);
        ((TimePicker) time.getDialog().findViewById(R.id.timePicker)).setCurrentMinute(30);
        click(time, AlertDialog.BUTTON_POSITIVE);

        // The second tab and the first property chosen here are what the request below expects as
        // crew_group 2 and requirement 1.
        order.getOrderedCrewInfo().getCardView().performClick();
        DialogFragment crew = waitForDialog(activity, CrewInfoEditor.class);
        ((ViewGroup) crew.getDialog().findViewById(R.id.tabHost)).getChildAt(1).performClick(); // Комфорт
        ((ViewGroup) crew.getDialog().findViewById(R.id.crewProperties)).getChildAt(0).performClick(); // Детское кресло
        click(crew, AlertDialog.BUTTON_POSITIVE);

        // The same server prices the same route in stop order. The screen's figure must therefore
        // equal this cost once formatted with %.0f, e.g. 187.4 is shown as "187 ₽".
        JSONObject route = new JSONObject("{crew_group: 2, requirements: [1], addresses: [{lat: 56.8610, lon: 35.9000},"
                + " {lat: 56.8553, lon: 35.9057}, {lat: 56.8470, lon: 35.9060}]}");
        // An empty token is passed, so the cost is asked for without a signed-in session.
        double cost = HttpUtils.callPost(API + "calc_order_cost", "", route, SERVICE).getJSONObject("data").getDouble("cost");
        final TextView costValue = activity.findViewById(R.id.costValue);
        waitFor("the cost", () -> String.format("%.0f ₽", cost).equals(costValue.getText().toString()));

        // The handler is called directly with a null view, as a button click would call it.
        activity.handleCommitNewOrder(null);
        Intent started = started(activity);
        assertEquals(OrderInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1001", started.getStringExtra("order_id"));

        // stub("orders") returns the orders the server holds as a JSON array; the one order
        // created here is element 0.
        JSONObject created = new JSONArray(stub("orders")).getJSONObject(0);
        JSONArray addresses = created.getJSONArray("addresses");
        assertEquals(3, addresses.length());
        assertEquals(56.8610, addresses.getJSONObject(0).getDouble("lat"), 1e-6);
        assertEquals(56.8553, addresses.getJSONObject(1).getDouble("lat"), 1e-6);
        assertEquals(56.8470, addresses.getJSONObject(2).getDouble("lat"), 1e-6);
        assertEquals(2, created.getInt("crew_group"));
        assertEquals("[1]", created.getJSONArray("requirements").toString());
        // source_time has a yyyyMMddHHmmss form and no milliseconds. With the seconds of later
        // zeroed, 10:30:00 tomorrow on both sides gives a difference well under the one-minute
        // tolerance.
        long sourceTime = new SimpleDateFormat("yyyyMMddHHmmss").parse(created.getString("source_time")).getTime();
        later.set(Calendar.SECOND, 0);
        assertTrue(created.getString("source_time"), Math.abs(sourceTime - later.getTimeInMillis()) < 60000);
        // Three history entries, matching the three addresses answered above.
        assertEquals(3, new HistoryProvider(activity).getItems().size());
    }

    @Test
    public void theEstimateSaysWhyAnUnrecognizedAddressAsksAndAPastTimeIsRefused() throws Exception {
        NewOrderInfoActivity activity = openNewOrder();
        Order order = activity.getOrderFragment().getOrder();
        final TextView costError = activity.findViewById(R.id.costErrorMessage);
        // The reason is already shown before any address is entered.
        waitFor("the estimate's reason", () -> "Стоимость не рассчитана. Укажите адрес подачи.".equals(costError.getText().toString()));

        order.getFrom().getGroupHeader().performClick();
        // Only "source" is returned, with no latitude, longitude or suggest item, so the address
        // stays unrecognized.
        shadowOf(activity).receiveResult(started(activity), Activity.RESULT_OK, new Intent().putExtra("source", "у старого моста"));

        // "not now" at the time the dialog offers: the current minute, begun already
        order.getTime().getCardView().performClick();
        DialogFragment time = waitForDialog(activity, SelectTimeDialog.class);
        time.getDialog().findViewById(R.id.timeNow).performClick();
        click(time, AlertDialog.BUTTON_POSITIVE);

        activity.handleCommitNewOrder(null);
        // Confirming the unrecognized address lets the commit go on to the time check, which
        // fails.
        click(waitForDialog(activity, SimpleConfirmationDialog.class), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.errorInvalidDate), message(waitForDialog(activity, WarningDialog.class)));
        // An empty array shows that no order reached the server.
        assertEquals("[]", stub("orders"));
    }

    @Test
    public void aScreenRecreatedWithTheCrewChoiceOpenStaysAndClosesTheChoice() throws Exception {
        Intent intent = openNewOrder().getIntent();
        ActivityController<NewOrderInfoActivity> screen = Robolectric.buildActivity(NewOrderInfoActivity.class, intent).setup();
        screen.get().getOrderFragment().getOrder().getOrderedCrewInfo().getCardView().performClick();
        waitForDialog(screen.get(), CrewInfoEditor.class);

        screen.recreate();
        // Runs the main-looper tasks posted during recreation before the dialog is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(screen.get()));
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void aMissingRequiredDestinationStopsCreation() throws Exception {
        // The option is stubbed before the app starts, so the form sees the destination as
        // required from the start; only the pickup is then answered.
        stub("option?key=" + SERVICE + "&name=destination_required&value=true");
        NewOrderInfoActivity activity = openNewOrder();
        Order order = activity.getOrderFragment().getOrder();
        answerAddress(activity, order.getFrom().getGroupHeader(), "Советская улица", "23", 56.8610, 35.9000);

        activity.handleCommitNewOrder(null);
        assertEquals("Адрес «Куда» не указан или не распознан", message(waitForDialog(activity, WarningDialog.class)));
        assertEquals("[]", stub("orders"));
    }

    /** Signs in on the stand-in, starts the app without a map in Тверь and opens the new order. */
    private static NewOrderInfoActivity openNewOrder() throws Exception {
        // The sign-in comes first, and the map_type option is set before startApp so that the app
        // starts with it.
        signIn("79001112233");
        stub("option?key=" + SERVICE + "&name=map_type&value=0");

        Activity existingOrders = startApp();
        chooseTver(existingOrders);
        // The crew groups must be loaded, three of them, before the form opens; the crew editor
        // and the cost request depend on them.
        waitFor("the crew groups", () -> CrewCache.instance(existingOrders).getCrewGroups().size() == 3);
        return (NewOrderInfoActivity) next(existingOrders);
    }

    /** Clicks the view and answers the address request as the address search does. */
    private static void answerAddress(Activity activity, View view, String street, String house, double lat, double lon) {
        // A null view means the search was already started by an earlier click.
        if (view != null)
            view.performClick();
        // The request must be read after the click; it is the search intent the result is matched
        // to.
        Intent request = started(activity);
        // The item is built as the search would build it; its text, JSON and coordinates all
        // travel as extras, and stop_index is echoed back, or -1 when the request has none.
        SuggestItem item = new ApiWrapper.GeoInfo(activity, street, house, "Тверь", null, new GeoUtils.CommonGeoPoint(lat, lon));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("source", item.toString())
                .putExtra("latitude", lat).putExtra("longitude", lon).putExtra("suggest_item_param", item.toJSON().toString())
                .putExtra("stop_index", request.getIntExtra("stop_index", -1)));
    }
}
