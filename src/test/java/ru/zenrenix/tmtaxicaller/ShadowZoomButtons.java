package ru.zenrenix.tmtaxicaller;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's shadow skips ZoomButtonsController's constructor, so osmdroid's calls to these two
 * methods would fail on fields it never set; on a device they work.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

    /**
     * Both bodies stay empty on purpose, since any body that read the controller's own fields
     * would fail as described above.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
