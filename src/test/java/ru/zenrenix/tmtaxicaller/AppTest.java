package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.tmtaxicaller.gui.forms.StartActivity;

/**
 * Runs the app's own screens under Robolectric: starts the launcher, follows the activities it
 * opens and waits for answers that come back from the network threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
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
    public static Activity next(final Activity from) {
        final Intent[] started = new Intent[1];
        waitFor("an activity started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return open(started[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The dialog the activity shows now, or null. */
    public static DialogFragment dialog(Activity activity) {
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
