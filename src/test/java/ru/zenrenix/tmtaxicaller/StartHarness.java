/*
 * Walks the app screen by screen from StartActivity and records each one. Each pass waits for the
 * current activity to start another, describes the current one if it is not finishing, then builds
 * the started activity from the captured intent with the inherited open helper. Describing prints
 * the class name, the title, and every non-empty text of visible views in depth-first order, does
 * the same for a shown dialog fragment, and writes PNG snapshots under SCREENS. The walk stops
 * once the wait ends with no new activity, which includes a dialog other than WaitForOrdersDialog
 * appearing first. Native graphics mode makes view.draw put real pixels into the bitmaps.
 */
package ru.zenrenix.tmtaxicaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.tmtaxicaller.gui.forms.StartActivity;

/**
 * Starts the app as its launcher does and follows every screen it opens, printing each screen's
 * activity, title, visible texts and dialog and saving a picture of it under target/screens/.
 * Not part of the test run: mvn -q test -Dtest=StartHarness
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness extends AppTest {

    /**
     * Relative to the JVM's working directory, so the pictures land wherever the test is run from.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void run() throws IOException {
        // mkdirs also creates target if it is missing; its boolean result is ignored, so a
        // directory that cannot be made shows up later as a failure in save.
        SCREENS.mkdirs();
        // setup() takes the activity through create, start, resume and visible, so it has a window
        // and views before it is described.
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        while (true) {
            // Called before describe, so a screen is recorded only after the wait, once it has had
            // time to fill in its texts or show a dialog.
            Intent started = waitForStart(activity);
            // An activity that finished itself while starting the next one is passed over, but its
            // intent is still followed.
            if (!activity.isFinishing())
                describe(activity);
            // A null intent also comes back when a dialog stopped the wait, so the screen that
            // shows it is the last one recorded.
            if (started == null)
                return;
            activity = open(started);
        }
    }

    // the next screen the activity opens, or null when it opens none for a few seconds
    private static Intent waitForStart(Activity activity) {
        // A one-element array, because the lambda may only capture effectively final locals and
        // must still hand the intent back.
        final Intent[] started = new Intent[1];
        try {
            // getNextStartedActivity removes the intent from the shadow's queue, so each started
            // screen is returned once, and started[0] stays null when the wait ends because of a
            // dialog.
            waitFor("next screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                    || dialog(activity) != null && !(dialog(activity) instanceof ru.zenrenix.tmtaxicaller.gui.forms.WaitForOrdersDialog));
        } catch (AssertionError e) {
            // waitFor signals a timeout by throwing AssertionError, which here just means no next
            // screen.
            return null;
        }
        return started[0];
    }

    private static void describe(Activity activity) {
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + name + ", title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("   texts: " + texts);
        save(activity.getWindow().getDecorView(), name);
        DialogFragment dialog = dialog(activity);
        // getDialog() can be null for a fragment whose dialog has not been created, so both checks
        // are needed before reaching its window.
        if (dialog != null && dialog.getDialog() != null) {
            StringBuilder dialogTexts = new StringBuilder();
            View dialogView = dialog.getDialog().getWindow().getDecorView();
            collectTexts(dialogView, dialogTexts);
            System.out.println("   dialog " + dialog.getClass().getSimpleName() + ": " + dialogTexts);
            // For example, a NetworkErrorDialog over ExistingOrdersActivity is saved as
            // ExistingOrdersActivity-NetworkErrorDialog.png.
            save(dialogView, name + "-" + dialog.getClass().getSimpleName());
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Returning here skips the whole subtree, so texts inside a hidden or gone container are
        // never listed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Button and EditText extend TextView, so button labels and field contents are collected
        // too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(" [").append(((TextView) view).getText()).append(']');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void save(View view, String name) {
        // Bitmap.createBitmap rejects a zero width or height, which a view that was never laid out
        // has, so such a view gives a 1×1 picture.
        int width = Math.max(view.getWidth(), 1), height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream truncates an existing file, so a second visit to the same activity
        // class replaces its earlier picture.
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Rethrown unchecked so that describe and run need no extra throws clause.
            throw new RuntimeException(e);
        }
        System.out.println("   picture: " + file);
    }
}
