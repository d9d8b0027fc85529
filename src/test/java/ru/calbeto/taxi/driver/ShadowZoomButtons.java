/*
 * Makes ZoomButtonsController's three setters do nothing under Robolectric; every other method
 * keeps the behaviour of ShadowZoomButtonsController, which this class extends.
 */
package ru.calbeto.taxi.driver;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host quirk: Robolectric's own ZoomButtonsController shadow skips the real constructor, so the
 * controls the real setters touch are never made and MapView.setZoom throws. These setters only
 * change on-screen zoom buttons, so here they do nothing. Registered in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtons extends ShadowZoomButtonsController {

    /**
     * Because these bodies are empty, no test can observe the zoom buttons' enabled or visible
     * state.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
