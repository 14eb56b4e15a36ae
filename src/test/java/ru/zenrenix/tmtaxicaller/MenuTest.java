/*
 * Checks the side menu and the screens it leads to: history, news, rates, office details, balance,
 * the server error report and exit. Each test starts the app, answers the city question with
 * Тверь, and works on the new-order screen that follows. Menu items are picked by their visible
 * titles. Started intents are read back one at a time, since started() takes each from the
 * shadow's queue. Server data such as news and balances is set up through stub admin requests
 * before the screens load it.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.gui.forms.ContextMenuDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.ErrorActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.misc.CommonMenuHandler;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class MenuTest extends AppTest {

    private static final String PHONE = "79161112233";

    // экран нового заказа после выбора Твери, где одна служба
    private static Activity newOrder() {
        // The first screen the launcher opens asks for a city; Тверь has one service, so answering
        // it opens the new-order screen.
        Activity existing = startApp();
        chooseTver(existing);
        return next(existing);
    }

    private static ListView openDrawer(Activity activity) {
        // Pressing the home item is what opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        return activity.findViewById(R.id.drawerList);
    }

    private static List<String> titles(ListView drawer) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++)
            titles.add(drawer.getContext().getString(((CommonMenuHandler.CommonMenuItem) drawer.getItemAtPosition(i)).getTitle()));
        return titles;
    }

    private static void choose(Activity activity, String title) {
        ListView drawer = openDrawer(activity);
        // Items are picked by title, not position, so the checks hold when items such as Баланс
        // show up only sometimes.
        drawer.performItemClick(null, titles(drawer).indexOf(title), 0);
    }

    // тексты строк списка: вся строка или её поле textId
    private static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // The adapter is checked on every pass, so a list whose data has not arrived yet gives an
        // empty list for waitFor to retry.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A textId of 0 means the row itself is the TextView.
            texts.add(((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString());
        }
        return texts;
    }

    @Test
    public void theDrawerListsTheMenuAndOpensEachItem() {
        Activity map = newOrder();
        // Without a sign-in and a balance, the list has no Баланс item.
        assertEquals(Arrays.asList("Новый заказ", "История адресов", "Тарифы", "Новости", "О службе такси", "Выбор города",
                "Профиль", "Выход"), titles(openDrawer(map)));
        choose(map, "Новый заказ");
        // Choosing the screen's own item starts nothing.
        assertNull(shadowOf(map).getNextStartedActivity());

        String[] items = {"История адресов", "Тарифы", "Новости", "О службе такси", "Профиль", "Выбор города"};
        String[] screens = {"HistoryActivity", "RatesInfoActivity", "NewsActivity", "OfficeInfoActivity", "EditProfileActivity", "ListActivity"};
        for (int i = 0; i < items.length; i++) {
            // items and screens pair by index, and each started intent is checked by the end of
            // its class name.
            choose(map, items[i]);
            assertTrue(started(map).getComponent().getClassName().endsWith("." + screens[i]));
        }
        // выбор, пока список служб загружается заново, тоже предлагает список, а не прежнюю службу
        ServiceListProvider.initializeTaxiService(map.getApplicationContext());
        choose(map, "Выбор города");
        assertTrue(started(map).getComponent().getClassName().endsWith(".ListActivity"));

        // вспомогательный экран закрывается, открыв другой; его собственный пункт ничего не делает
        choose(map, "История адресов");
        Activity history = next(map);
        choose(history, "История адресов");
        assertNull(shadowOf(history).getNextStartedActivity());
        choose(history, "Новый заказ");
        // Новый заказ leads to the existing orders screen and leaves the history screen open,
        // while Новости opens the news and finishes it.
        assertTrue(started(history).getComponent().getClassName().endsWith(".ExistingOrdersActivity"));
        assertFalse(history.isFinishing());
        choose(history, "Новости");
        assertTrue(started(history).getComponent().getClassName().endsWith(".NewsActivity"));
        assertTrue(history.isFinishing());
    }

    @Test
    public void historyDeletesItemsForGoodAndOrdersFromThem() {
        Activity map = newOrder();
        HistoryProvider saved = new HistoryProvider(map);
        saved.add(new ApiWrapper.GeoInfo(map, "Советская улица", "23", "Тверь", null, new GeoUtils.CommonGeoPoint(56.8610, 35.9000)));
        saved.add(new ApiWrapper.GeoInfo(map, "Тверская улица", "7", "Москва", null, new GeoUtils.CommonGeoPoint(55.7589, 37.6107)));
        // applyUpdates is called before the history screen reads the addresses.
        saved.applyUpdates();
        choose(map, "История адресов");
        Activity history = next(map);
        ListView list = history.findViewById(R.id.listView);
        // The address added last comes first.
        assertEquals(Arrays.asList("Тверская улица, 7, Москва", "Советская улица, 23, Тверь"), texts(list, R.id.textView1));
        // The row's image deletes the address, and reopening the screen shows it is gone from
        // storage too.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1).performClick();
        assertEquals(Arrays.asList("Советская улица, 23, Тверь"), texts(list, R.id.textView1));

        history = open(history.getIntent());
        list = history.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Советская улица, 23, Тверь"), texts(list, R.id.textView1));
        shadowOf(list).performItemClick(0);
        ContextMenuDialog menu = waitForDialog(history, ContextMenuDialog.class);
        // Item 1 of the row's menu starts a new order with this address as the source and address
        // type To.
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(1);
        Intent order = started(history);
        assertEquals(NewOrderInfoActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("Советская улица, 23, Тверь", order.getStringExtra("source"));
        assertEquals(NewOrderInfoActivity.StartingAddressType.To.ordinal(), order.getIntExtra("address_type", -1));
    }

    @Test
    public void newsAreFetchedOnlyForANewVersion() throws Exception {
        Activity map = newOrder();
        choose(map, "Новости");
        Activity news = next(map);
        // The first open fetches the service's news from the server.
        waitFor("the news", () -> texts((ListView) news.findViewById(R.id.newsListView), R.id.headerText).equals(Arrays.asList("Мы работаем в Твери")));

        // пока версия та же, показываются сохранённые новости
        SettingsProvider settings = new SettingsProvider(map);
        JSONArray stored = settings.getNews();
        stored.getJSONObject(0).put("header", "stored");
        // The stored copy is changed, so seeing "stored" proves the screen read storage rather
        // than the server.
        settings.setNews(stored);
        Activity again = open(news.getIntent());
        waitFor("the stored news", () -> texts((ListView) again.findViewById(R.id.newsListView), R.id.headerText).equals(Arrays.asList("stored")));

        // Once the server adds an item, reopening fetches again and shows both items.
        stub("news?key=tmtaxi-service-alpha&header=fresh&body=text");
        Activity fresh = open(news.getIntent());
        waitFor("the new news", () -> texts((ListView) fresh.findViewById(R.id.newsListView), R.id.headerText).equals(Arrays.asList("Мы работаем в Твери", "fresh")));
    }

    @Test
    public void ratesAndOfficeDetailsAreShownAndOpenTheirApps() {
        Activity map = newOrder();
        choose(map, "Тарифы");
        TextView rates = next(map).findViewById(R.id.ratesInfo);
        // The rates and the logo load asynchronously, so both are waited for.
        waitFor("the rates", () -> rates.getText().toString().startsWith("Тариф «Городской»\nПосадка: 99 ₽"));

        choose(map, "О службе такси");
        Activity office = next(map);
        ImageView logo = office.findViewById(R.id.taxiIcon);
        waitFor("the logo", () -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 128);
        String[] texts = {"Такси «Ласточка»", "+7 (495) 111-22-33", "lastochka-taxi.example", "office@lastochka-taxi.example",
                "Круглосуточно по Москве и Твери. Подача от 5 минут."};
        int[] ids = {R.id.nameText, R.id.phoneText, R.id.siteText, R.id.emailText, R.id.descriptionText};
        for (int i = 0; i < ids.length; i++)
            assertEquals(texts[i], ((TextView) office.findViewById(ids[i])).getText().toString());

        // Each contact opens its app: the phone as a tel: URI, the site as an http address, and
        // the e-mail as an EXTRA_EMAIL recipient.
        office.findViewById(R.id.phoneText).performClick();
        assertEquals("tel:+7 (495) 111-22-33", started(office).getDataString());
        office.findViewById(R.id.siteText).performClick();
        assertEquals("http://lastochka-taxi.example", started(office).getDataString());
        office.findViewById(R.id.emailText).performClick();
        assertArrayEquals(new String[] {"office@lastochka-taxi.example"}, started(office).getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void balancesWithThresholdsAndTheItemOnlyWithBonusOrCashless() throws Exception {
        Activity map = newOrder();
        signIn(PHONE);
        // The server's balance for this phone is set after signIn and before the drawer asks for
        // it.
        stub("balance?phone=" + PHONE + "&can_use_bonus=true&bonus_balance=50&use_min_balance_for_use_bonus=true"
                + "&min_balance_for_use_bonus=100&use_cashless=true&balance=500&use_min_balance=true&min_balance=100");
        ListView drawer = openDrawer(map);
        // The Баланс item appears only once the balance has loaded, hence waitFor on the drawer.
        waitFor("the balance item", () -> titles(drawer).contains("Баланс"));
        choose(map, "Баланс");
        Activity balance = next(map);
        ListView items = balance.findViewById(R.id.balanceItems);
        waitFor("the balance", () -> items.getAdapter() != null);
        // The expected rows trace the numbers: a 100 bonus threshold minus 50 bonuses leaves 50 to
        // collect, and 500 on the cashless account minus the 100 limit leaves 400 available.
        assertEquals(Arrays.asList("Бонусов: 50.00", "Оплата бонусами от 100.00", "Осталось накопить: 50.00", "Безналичный счёт: 500 ₽",
                "Кредитный лимит: 100 ₽", "Доступно: 400 ₽", "По умолчанию оплата безналичная"), texts(items, 0));

        // без бонусов и безналичной оплаты пункта баланса нет
        stub("balance?phone=" + PHONE + "&can_use_bonus=false&use_cashless=false&balance=0");
        Activity empty = open(balance.getIntent());
        waitFor("the empty balance", () -> ((ListView) empty.findViewById(R.id.balanceItems)).getAdapter() != null);
        assertFalse(titles(openDrawer(empty)).contains("Баланс"));
    }

    @Test
    public void anUnknownServerErrorIsMailedToTheOffice() {
        Activity map = newOrder();
        // The error mail goes to the office address, so the office info must be stored first.
        waitFor("the office info", () -> new SettingsProvider(map).getOfficeInfo() != null);
        // This estimate is for a blank order with a null listener; the server answers it with
        // error 107, which opens ErrorActivity.
        ApiWrapper.estimateCost(map, new Order(map), null);
        Activity error = next(map);
        assertTrue(error instanceof ErrorActivity);
        assertTrue(((TextView) error.findViewById(R.id.errorInfo)).getText().toString().contains("Ошибка сервера 107"));

        // The send button builds an ACTION_SEND mail to the office address, with the error text
        // first.
        error.findViewById(R.id.sendButton).performClick();
        Intent mail = started(error);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"office@lastochka-taxi.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ошибка сервера 107"));
    }

    @Test
    public void exitAsksThenClosesEveryScreenAndBackLeavesTheApp() {
        Activity map = newOrder();
        choose(map, "Выход");
        click(waitForDialog(map, SimpleConfirmationDialog.class), DialogInterface.BUTTON_POSITIVE);
        // A confirmed exit opens the existing orders screen on top of the stack, and exit() shows
        // it closes at once without killing the process.
        assertFalse(exit(started(map)));

        // назад на экране нового заказа завершает и процесс
        map.onBackPressed();
        assertTrue(exit(started(map)));
    }

    // экран текущих заказов с просьбой о выходе закрывается сразу; возвращает, завершён ли процесс
    private static boolean exit(Intent intent) {
        // CLEAR_TOP lets the orders screen remove every screen above it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Only create runs, because the screen already finishes during create.
        ActivityController<ExistingOrdersActivity> screen = Robolectric.buildActivity(ExistingOrdersActivity.class, intent).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        // The kill record is cleared so the next call starts from none.
        boolean killed = ShadowProcess.wasKilled(android.os.Process.myPid());
        ShadowProcess.clearKilledProcesses();
        return killed;
    }
}
