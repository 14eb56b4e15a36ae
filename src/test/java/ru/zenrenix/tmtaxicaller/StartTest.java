package ru.zenrenix.tmtaxicaller;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.NetworkErrorDialog;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensExistingOrdersWhichReportsAnUnreachableService() {
        Activity activity = startApp();
        assertTrue(activity instanceof ExistingOrdersActivity);
        waitForDialog(activity, NetworkErrorDialog.class);
    }
}
