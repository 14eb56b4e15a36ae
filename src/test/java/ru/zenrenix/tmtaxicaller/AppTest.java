package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.api.HttpUtils;
import ru.zenrenix.tmtaxicaller.gui.forms.StartActivity;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Runs the app's own screens under Robolectric: starts the launcher, follows the activities it
 * opens and waits for answers that come back from the network threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The stand-in's plain HTTP port: push, geocoder and admin requests. */
    public static final int STUB_HTTP_PORT = 18080;
    /**
     * The API goes over HTTPS on this port. Admin requests use the plain port.
     */
    public static final int STUB_HTTPS_PORT = 18443;
    public static final String API = "https://localhost:" + STUB_HTTPS_PORT + "/taxi_caller_api/1.1/";
    /** The service of Тверь. */
    public static final String SERVICE = "tmtaxi-service-alpha";

    // static state the app keeps between screens, cleared so that each test starts as a new process
    private static final String[] APP_STATE = {
            "wrap.ServiceListProvider", "wrap.Customization", "wrap.CrewCache", "wrap.BalanceProvider",
            "wrap.OfficeInfoCache", "wrap.NewsProvider", "wrap.OrdersLoader", "wrap.PushRegistrationProvider",
            "wrap.ApiWrapper", "db.LocalDb", "domain.OrderList", "gui.misc.CommonMenuHandler",
            "gui.forms.EditProfileActivity", "gui.forms.ExistingOrdersActivity"};

    /** Starts the service stand-in (stubs/server/run.sh) once per test run, unless it is running. */
    @BeforeClass
    public static synchronized void startStubServer() throws Exception {
        // The server may already be running, started by an earlier test class or by hand. Then
        // both ports answer and nothing is started.
        if (isListening(STUB_HTTP_PORT) && isListening(STUB_HTTPS_PORT))
            return;
        // The log file cannot be opened unless target exists.
        new File("target").mkdirs();
        final Process server = new ProcessBuilder("bash", "stubs/server/run.sh")
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        // The server started here is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The server gets up to 120 s, checked every 200 ms. The wait fails at once if the process
        // exits.
        long end = System.currentTimeMillis() + 120000;
        while (!(isListening(STUB_HTTP_PORT) && isListening(STUB_HTTPS_PORT))) {
            if (!server.isAlive() || System.currentTimeMillis() > end)
                throw new IllegalStateException("the stub server did not start, see target/stub-server.log");
            Thread.sleep(200);
        }
    }

    @Before
    public void resetState() throws Exception {
        stub("reset");
        // Static non-final fields become null, or false for booleans. Static final maps are
        // emptied. Other final fields stay as they are.
        for (String name : APP_STATE)
            for (Field field : Class.forName("ru.zenrenix.tmtaxicaller." + name).getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()))
                    continue;
                field.setAccessible(true);
                // A non-final static primitive other than boolean would make set throw, so the
                // listed classes may keep only references and booleans there.
                if (!Modifier.isFinal(field.getModifiers()))
                    field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
                else if (field.get(null) instanceof Map)
                    ((Map<?, ?>) field.get(null)).clear();
            }
    }

    private static boolean isListening(int port) {
        // Any accepted connection counts as listening.
        try (Socket ignored = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** An admin request of the stand-in, e.g. stub("refuse?on=true"); returns the reply's text. */
    public static String stub(String request) throws IOException {
        // Admin requests always go over plain HTTP on STUB_HTTP_PORT.
        try (InputStream in = new URL("http://localhost:" + STUB_HTTP_PORT + "/stub/" + request).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Each turn idles the main looper so callbacks posted from network threads run, then
        // sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Starts the launcher and returns the screen it opens. */
    public static Activity startApp() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return next(start);
    }

    /** Waits until the activity starts another one and sets that one up. */
    public static Activity next(Activity from) {
        return open(started(from));
    }

    /** Waits until the activity starts another one; returns its intent. */
    public static Intent started(final Activity from) {
        // getNextStartedActivity consumes the intent, so the first non-null one is kept in the
        // array. A lambda cannot assign a local.
        final Intent[] started = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Answers the city list the start shows with Тверь, which has one service. */
    public static void chooseTver(Activity start) {
        // started(start) is the city list request, answered as if Тверь was picked.
        shadowOf(start).receiveResult(started(start), Activity.RESULT_OK, new Intent().putExtra("selected_city", "Тверь"));
    }

    /** Signs the phone in on the stand-in with the code it sends and stores name, phone and token as sign-in does. */
    public static String signIn(String phone) throws Exception {
        HttpUtils.callGet(API + "start_auth?name=Ivan&phone=" + phone, null, SERVICE, null, 0);
        String token = HttpUtils.callGet(API + "finish_auth?phone=" + phone + "&code=" + stub("sms?phone=" + phone), null, SERVICE, null, 0)
                .getJSONObject("data").getString("auth_token");
        SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
        settings.setUserName("Иван");
        // The phone is stored as digits with a leading "+", e.g. +79001234567.
        settings.setPhoneNumber("+" + phone);
        settings.setAuthToken(token);
        return token;
    }

    /** Presses a button of the dialog; its handler runs on the next turn of the looper. */
    public static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String message(DialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            // The intent must name its activity class explicitly, otherwise getComponent() is
            // null.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Hands the result the callee finished with back to the activity that started it. */
    public static void answer(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** How many map fragments the activity holds. */
    public static int maps(Activity activity) {
        int maps = 0;
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof ru.zenrenix.tmtaxicaller.map.MapFragment)
                maps++;
        return maps;
    }

    /** The dialog the activity shows now, or null. */
    public static DialogFragment dialog(Activity activity) {
        // Fragments being removed are skipped, so a dismissed dialog is not returned.
        for (Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && fragment.isAdded() && !fragment.isRemoving())
                return (DialogFragment) fragment;
        return null;
    }

    /** Waits for a dialog of the given class and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T waitForDialog(final Activity activity, final Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(dialog(activity)));
        T result = (T) dialog(activity);
        assertNotNull(result);
        return result;
    }
}
