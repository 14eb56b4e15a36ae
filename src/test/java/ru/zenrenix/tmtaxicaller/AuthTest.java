/*
 * Drives the profile and confirmation screens directly against the server that AppTest starts. It
 * covers sign-in with an SMS code, sign-in for a phone the server already knows, refused input,
 * and how profile changes add or drop the push registration. Each form is opened through
 * openProfile, which first selects the service. The SMS code and the current push registrations
 * are read back with stub admin requests. Handlers such as handleSendCode and handleCommit are
 * called with a null view instead of clicking buttons.
 */
package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.gui.forms.ConfirmAuthActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.InvalidCodeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.WarningDialog;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/** Sign-in by phone and SMS code, profile changes and the push registration that follows them. */
public class AuthTest extends AppTest {

    private static final String PHONE = "79001234567";
    /**
     * This is what the phone field shows once the ten digits after PHONE's leading 7 are typed, as
     * the first test asserts.
     */
    private static final String FORMATTED = "+7 (900) 123-45-67";

    @Test
    public void aNewUserSignsInWithTheSmsCodeAndIsRegisteredForPush() throws Exception {
        EditProfileActivity profile = openProfile(new Intent().putExtra("do_login", true));
        text(profile, R.id.userNameEdit).setText("Иван");
        text(profile, R.id.phoneNumberEdit).setText("9001234567");
        assertEquals(FORMATTED, text(profile, R.id.phoneNumberEdit).getText().toString());
        profile.handleSendCode(null);

        ConfirmAuthActivity confirm = (ConfirmAuthActivity) next(profile);
        // The sms admin request returns the code the server sent to this phone.
        text(confirm, R.id.codeEdit).setText(stub("sms?phone=" + PHONE));
        confirm.handleCommit(null);
        // The code is checked over the network, so the test waits for the screen to finish instead
        // of asserting at once.
        waitFor("the code accepted", confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        // вход при создании заказа: тот экран сам повторяет запрос
        assertNull(shadowOf(confirm).getNextStartedActivity());
        // The confirmation result is handed to the profile by hand. RESULT_OK finishes the
        // profile, and by then the token and the push registration for PHONE must exist.
        shadowOf(profile).receiveResult(new Intent(profile, ConfirmAuthActivity.class), Activity.RESULT_OK, null);
        assertTrue(profile.isFinishing());
        assertFalse(settings().getAuthToken().isEmpty());
        assertTrue(pushes().contains(PHONE));
    }

    @Test
    public void aKnownPhoneAskedForAuthSignsInAtOnceAndReturnsToTheOrders() throws Exception {
        signIn(PHONE);
        // The server already knows the phone, but without a local token the app has to ask for
        // authorization again.
        settings().setAuthToken("");
        EditProfileActivity profile = openProfile(new Intent().putExtra("do_auth_request", true));
        // do_auth_request makes the form ask first. Agreeing starts a sign-in with no typed code,
        // and it ends by opening the orders list.
        click(waitForDialog(profile, SimpleConfirmationDialog.class), DialogInterface.BUTTON_POSITIVE);

        waitFor("the fast sign-in", profile::isFinishing);
        assertFalse(settings().getAuthToken().isEmpty());
        assertEquals(ExistingOrdersActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsEmptyOrWrongCodeAndAnEarlyNewCodeAreRefused() throws Exception {
        EditProfileActivity profile = openProfile(new Intent().putExtra("do_login", true));
        profile.handleSendCode(null);
        // Errors come one field at a time: the name first, then the phone once the name is set and
        // its error cleared.
        assertEquals("Укажите имя", text(profile, R.id.userNameEdit).getError().toString());
        text(profile, R.id.userNameEdit).setText("Иван");
        profile.handleSendCode(null);
        assertNull(text(profile, R.id.userNameEdit).getError());
        assertEquals("Укажите номер телефона", text(profile, R.id.phoneNumberEdit).getError().toString());

        // An already formatted number is accepted as input too.
        text(profile, R.id.phoneNumberEdit).setText(FORMATTED);
        profile.handleSendCode(null);
        ConfirmAuthActivity confirm = (ConfirmAuthActivity) next(profile);
        confirm.handleCommit(null);
        // Committing with no code entered brings up a WarningDialog.
        waitForDialog(confirm, WarningDialog.class);

        // A wrong code brings up InvalidCodeDialog with the wait before a new code. Asking for one
        // anyway only shows a toast with that wait, and the screen stays open.
        text(confirm, R.id.codeEdit).setText("00000");
        confirm.handleCommit(null);
        InvalidCodeDialog invalid = waitForDialog(confirm, InvalidCodeDialog.class);
        String message = shadowOf((AlertDialog) invalid.getDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Неверный код. Новый код можно запросить через "));
        click(invalid, DialogInterface.BUTTON_POSITIVE);
        waitFor("the wait told", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Новый код можно запросить через "));
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void loadingWithATokenRegistersForPushAndAChangedProfileDropsItOrIsReverted() throws Exception {
        signIn(PHONE);
        EditProfileActivity profile = openProfile(new Intent());
        // With a stored token, opening the profile registers for push by itself; the registration
        // arrives asynchronously, hence waitFor.
        waitFor("the push registration", () -> pushes().contains(PHONE));

        // несохранённое изменение: выход спрашивает и возвращает прежнее
        text(profile, R.id.userNameEdit).setText("Пётр");
        profile.onBackPressed();
        click(waitForDialog(profile, SimpleConfirmationDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        // Agreeing to leave discards the edit, so the saved name is unchanged.
        assertEquals("Иван", settings().getUserName());

        // новый телефон: регистрация снята, запрошен код; выход без подтверждения возвращает прежний
        profile = openProfile(new Intent());
        text(profile, R.id.phoneNumberEdit).setText("9007654321");
        profile.handleSendCode(null);
        assertTrue(next(profile) instanceof ConfirmAuthActivity);
        // Sending a code for a new phone drops the old registration on the server, again
        // asynchronously.
        waitFor("the push registration dropped", () -> !pushes().contains(PHONE));
        profile.onBackPressed();
        click(waitForDialog(profile, SimpleConfirmationDialog.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue(profile.isFinishing());
        assertEquals("+" + PHONE, settings().getPhoneNumber());

        // the new phone confirmed meanwhile: leaving keeps the saved profile
        profile = openProfile(new Intent());
        text(profile, R.id.phoneNumberEdit).setText("9007654321");
        profile.handleSendCode(null);
        // signIn stores the new phone and token as a finished sign-in would, so leaving needs no
        // confirmation and the new phone stays.
        signIn("79007654321");
        profile.onBackPressed();
        waitFor("the check", profile::isFinishing);
        assertEquals("+79007654321", settings().getPhoneNumber());
    }

    // служба выбрана раньше
    private static void useService() {
        // This is the same key as AppTest.SERVICE, the service that signIn uses.
        settings().setLastProgramKey("tmtaxi-service-alpha");
        ServiceListProvider.initializeTaxiServiceIfNeeded(app());
    }

    private static EditProfileActivity openProfile(Intent intent) {
        useService();
        final EditProfileActivity profile = (EditProfileActivity) open(intent.setClass(app(), EditProfileActivity.class));
        // Tests touch the form only once its phone field can be found.
        waitFor("the profile form", () -> profile.findViewById(R.id.phoneNumberEdit) != null);
        return profile;
    }

    /**
     * Wraps the checked IOException so the call can sit inside the BooleanSupplier lambdas given
     * to waitFor.
     */
    private static String pushes() {
        try {
            return stub("push");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static SettingsProvider settings() {
        return new SettingsProvider(app());
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
