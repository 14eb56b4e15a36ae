/*
 * Follows a created order on the order info screen as the server moves it through its states.
 * Orders are created directly through the API with a token that is signed in once per test
 * instance. A stub call then changes the order's state on the server, and the screen's polling
 * picks up each change. Checks read the action bar title, the visible texts of the list's parts,
 * button visibility, the timer's digit drawables and the latitudes of the map pins. Every screen
 * that is built is kept and paused after each test.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.api.HttpUtils;
import ru.zenrenix.tmtaxicaller.gui.forms.ConfirmOrderRejectDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class OrderInfoTest extends AppTest {

    /**
     * PHONE is the number signed in once by createOrder for each test instance.
     */
    private static final String PHONE = "79005550011";
    // Тверская улица 7 -> улица Арбат 25
    private static final String ROUTE = "[{address:'Тверская улица, 7',lat:55.7589,lon:37.6107},{address:'улица Арбат, 25',lat:55.7494,lon:37.5910}]";

    /**
     * Every controller built by show, so the After method can pause each one and the recreation
     * test can reach the last one.
     */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    /**
     * Signed in lazily by createOrder and reused, so both orders in the two-order test belong to
     * one client.
     */
    private String mToken;

    @After
    public void leaveScreens() {
        // пауза останавливает опрос заказа
        for (ActivityController<?> screen : mScreens)
            screen.pause();
    }

    @Test
    public void aPriorOrderIsFollowedToItsEndWithCrewPinsTimerAndBill() throws Exception {
        // The pickup is ten minutes ahead, in the yyyyMMddHHmmss form the server reads, which
        // makes it a prior order.
        String id = createOrder("source_time_is_now:false,source_time:'"
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(new Date().getTime() + 600000)) + "'");
        OrderInfoActivity screen = show(id);
        waitForTitle(screen, "Предварительный заказ");
        assertTrue(texts(screen).contains("Тверская улица, 7"));
        assertTrue(shown(screen, R.id.rejectButton));

        stub("order?order_id=" + id + "&state=crew_assigned");
        waitForTitle(screen, "Машина назначена");
        assertTrue(texts(screen), texts(screen).contains("Kia Rio") && texts(screen).contains("А123ВС777"));
        assertTrue(shown(screen, R.id.rejectButton) && shown(screen, R.id.callButton));
        // до подачи почти десять минут: 09:5x
        assertEquals(ResourceUtils.getNumberResource(screen, 0), digit(screen, R.id.minutesTens));
        assertEquals(ResourceUtils.getNumberResource(screen, 9), digit(screen, R.id.minutes));
        List<Double> pins = pins(screen);
        // Pins are rounded to four places so that exact matching works. The pickup and the 55.7639
        // point show, while the destination does not show before the client is inside.
        assertTrue(pins.toString(), pins.contains(55.7589) && pins.contains(55.7639) && !pins.contains(55.7494));

        stub("order?order_id=" + id + "&state=crew_at_place");
        waitForTitle(screen, "Машина ожидает");
        assertTrue(shown(screen, R.id.rejectButton));

        stub("order?order_id=" + id + "&state=client_inside");
        waitForTitle(screen, "В пути");
        assertFalse(shown(screen, R.id.rejectButton) || shown(screen, R.id.callButton));
        // The destination pin is only expected once the client is inside.
        waitFor("the destination pin", () -> pins(screen).contains(55.7494));

        stub("order?order_id=" + id + "&state=finished");
        waitForTitle(screen, "Заказ выполнен");
        String texts = texts(screen);
        assertTrue(texts, texts.contains("Расстояние: 2 км") && texts.contains("150 ₽") && texts.contains("Хорошо"));
        assertFalse(texts.contains("Kia Rio") || shown(screen, R.id.rejectButton));
        // part returns null when no part holds the view, so the seconds digit has left the
        // finished screen.
        assertNull(part(screen, R.id.seconds));
    }

    @Test
    public void theDriverIsCalledAndTheOrderCancelledAfterAsking() throws Exception {
        // No fields are given, so the server's default time applies.
        String id = createOrder("");
        stub("order?order_id=" + id + "&state=crew_assigned");
        OrderInfoActivity screen = show(id);
        waitForTitle(screen, "Машина назначена");

        screen.findViewById(R.id.callButton).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79161234501", dial.getDataString());

        screen.findViewById(R.id.rejectButton).performClick();
        ConfirmOrderRejectDialog ask = waitForDialog(screen, ConfirmOrderRejectDialog.class);
        click(ask, DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancelled order left", screen::isFinishing);
        // Cancelling is seen on the server as the order's aborted state.
        assertTrue(stub("orders").contains("\"state\":\"aborted\""));
        assertEquals(ExistingOrdersActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFinishedOrderIsRatedOnce() throws Exception {
        String id = createOrder("");
        stub("order?order_id=" + id + "&state=finished");
        OrderInfoActivity screen = show(id);
        waitForTitle(screen, "Заказ выполнен");

        View smile = part(screen, R.id.smilePlus);
        smile.performClick();
        waitFor("the rating sent", () -> "Спасибо за отзыв".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stub("orders").contains("\"rating\":5"));
        assertFalse(shown(smile));

        // заказ открыт снова: оценивать больше нечем
        OrderInfoActivity again = show(id);
        waitForTitle(again, "Заказ выполнен");
        assertFalse(shown(part(again, R.id.smileMinus)));
    }

    @Test
    public void aSingleCurrentOrderOpensAloneAndOfTwoTheTappedOne() throws Exception {
        String first = createOrder("");
        Activity alone = startApp();
        assertEquals(first, started(alone).getStringExtra("order_id"));
        assertNull(shadowOf(alone).getNextStartedActivity());

        String second = createOrder("");
        Activity existing = startApp();
        final ListView list = existing.findViewById(R.id.ordersListView);
        waitFor("the order list", () -> list.isShown() && list.getAdapter().getCount() == 2);
        assertTrue(((TextView) existing.findViewById(R.id.existingOrdersInfo)).getText().toString().startsWith("У вас 2"));

        // A row view is built from the adapter to pass to performItemClick, together with its
        // position 1, the second order.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Тверская улица, 7", ((TextView) row.findViewById(R.id.orderTitle)).getText().toString());
        list.performItemClick(row, 1, 1);
        Intent opened = shadowOf(existing).getNextStartedActivity();
        assertEquals(second, opened.getStringExtra("order_id"));
        // show(opened) builds the screen from the very intent the list started.
        waitForTitle(show(opened), "Поиск машины");

        // the recreated screen (a turn) keeps its one map, with the pickup pin
        ActivityController<?> screen = mScreens.get(mScreens.size() - 1);
        screen.recreate();
        Activity turned = (Activity) screen.get();
        assertEquals(1, maps(turned));
        waitFor("the pickup pin", () -> pins(turned).contains(55.7589));
    }

    @Test
    public void anUnknownOrderIsToldAndAnAuthErrorSendsToSignIn() throws Exception {
        String id = createOrder("");
        OrderInfoActivity unknown = show("999");
        waitFor("the message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("order not found", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) unknown.findViewById(R.id.orderInfo)).getAdapter());

        OrderInfoActivity screen = show(id);
        waitForTitle(screen, "Поиск машины");
        // The token is replaced while the screen is polling; its next request must fail
        // authentication.
        new SettingsProvider(RuntimeEnvironment.getApplication()).setAuthToken("expired");
        waitFor("the sign-in asked", screen::isFinishing);
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(id, signIn.getStringExtra("order_id"));
    }

    // клиент вошёл (телефон подтверждён кодом из SMS) и заказал машину через службу; номер заказа
    private String createOrder(String fields) throws Exception {
        new SettingsProvider(RuntimeEnvironment.getApplication()).setLastProgramKey(SERVICE);
        if (mToken == null)
            mToken = signIn(PHONE);
        JSONObject order = new JSONObject("{" + fields + (fields.isEmpty() ? "" : ",") + "addresses:" + ROUTE + "}");
        return HttpUtils.callPost(API + "create_order", mToken, order, SERVICE).getJSONObject("data").getString("order_id");
    }

    private OrderInfoActivity show(String orderId) {
        return show(new Intent(RuntimeEnvironment.getApplication(), OrderInfoActivity.class).putExtra("order_id", orderId));
    }

    private OrderInfoActivity show(Intent intent) {
        // setup takes the screen through create, start and resume, so it begins polling at once.
        ActivityController<OrderInfoActivity> screen = Robolectric.buildActivity(OrderInfoActivity.class, intent).setup();
        mScreens.add(screen);
        return screen.get();
    }

    private static void waitForTitle(final Activity screen, final String title) {
        // String.valueOf turns a missing title into "null", so the wait keeps polling instead of
        // failing.
        waitFor(title, () -> title.equals(String.valueOf(screen.getActionBar().getTitle())));
    }

    private static boolean shown(Activity screen, int id) {
        return shown(screen.findViewById(id));
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    // виды пунктов заказа, которые показывает список
    private static List<View> parts(Activity screen) {
        ListView list = screen.findViewById(R.id.orderInfo);
        List<View> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            result.add(list.getAdapter().getView(i, null, list));
        return result;
    }

    /**
     * Returns the view from the first part that contains the id, or null when none does.
     */
    private static View part(Activity screen, int id) {
        for (View part : parts(screen))
            if (part.findViewById(id) != null)
                return part.findViewById(id);
        return null;
    }

    private static String texts(Activity screen) {
        StringBuilder result = new StringBuilder();
        for (View part : parts(screen))
            collect(part, result);
        return result.toString();
    }

    /**
     * A hidden view is skipped together with its children; each visible text is added on its own
     * line.
     */
    private static void collect(View view, StringBuilder result) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            result.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), result);
    }

    private static int digit(Activity screen, int id) {
        // The id the drawable was created from is compared with ResourceUtils.getNumberResource.
        return shadowOf(((ImageView) part(screen, id)).getDrawable()).getCreatedFromResId();
    }

    // широты точек на карте
    private static List<Double> pins(Activity screen) {
        List<Double> result = new ArrayList<>();
        for (Overlay overlay : ((MapView) find(screen.getWindow().getDecorView(), MapView.class)).getOverlays())
            if (overlay instanceof ItemizedIconOverlay)
                for (int i = 0; i < ((ItemizedIconOverlay<?>) overlay).size(); i++)
                    result.add(Math.round(((ItemizedIconOverlay<?>) overlay).getItem(i).getPoint().getLatitude() * 1e4) / 1e4);
        return result;
    }

    /**
     * A depth-first search that checks each view before its children and returns the first match,
     * or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
