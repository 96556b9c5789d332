/*
 * Runs the full measurement under the ScreenSurface and EchoRoom shadows, where the emitted pulse
 * returns as an echo over a 6 m path. It checks the echo readout in distance and time views,
 * stopping the run, and the echo line dragged on the first plot.
 */
package com.keuwl.pulseechosonar;

import static com.keuwl.pulseechosonar.TestSupport.drag;
import static com.keuwl.pulseechosonar.TestSupport.repeat;
import static com.keuwl.pulseechosonar.TestSupport.started;
import static com.keuwl.pulseechosonar.TestSupport.tap;
import static com.keuwl.pulseechosonar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.EchoRoom;
import stubs.ScreenSurface;

/** The pulse goes out through the room stand-in, and its echo from the wall 3 m away comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = {ScreenSurface.class, EchoRoom.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasurementTest {

    @Test
    public void repeatShowsTheEchoPathAndDelayUntilStop() {
        ActivityController<PulseEchoSonarMainActivity> controller = started();
        PulseEchoSonarMainActivity a = controller.get();
        repeat(a);
        // In distance mode the path is speed × echo time: 343 m/s × 17.5 ms ≈ 6 m.
        assertEquals(6.0, a.speedOfSound * a.echoTime, 0.1);
        // Pulse-off switches the readout to time (distanceMode false); 6 / 343 s is 17.49 ms,
        // checked within 0.3 ms.
        tap(a, a.pulseOffLeft + 5, a.pulseOffTop + 5);
        assertFalse(a.distanceMode);
        assertEquals(6.0 / 343, a.echoTime, 0.0003);
        tap(a, a.stopButtonLeft + 5, a.stopButtonTop + 5);
        assertEquals(0, a.runMode);
        assertFalse(a.pulseActive);
        controller.pause();
    }

    @Test
    public void echoLineDraggedAboveTheEchoStopsTheReadout() {
        ActivityController<PulseEchoSonarMainActivity> controller = started();
        PulseEchoSonarMainActivity a = controller.get();
        repeat(a);
        // The echo comes back at 0.3 x 80 % = 24 % of full scale; the echo line moves from 5 % to about 40 %.
        float x = a.firstPlotLeft + a.firstPlotWidth * 0.6F;
        // A level of p % sits p × firstPlotHeight / 2 above secondPlotTop, so the drag starts on
        // the 5 % line and ends at 40 %.
        float from = a.secondPlotTop - 0.05F * a.firstPlotHeight / 2;
        drag(a, x, from, x, a.secondPlotTop - 0.4F * a.firstPlotHeight / 2);
        assertEquals(40, a.echoThresholdPercent, 1);
        assertEquals(0, a.echoCountA);
        // waitFor also returns on timeout, so this waits for the display to unfreeze and then
        // watches half a second to see that no echo freezes it again.
        waitFor(() -> !a.frozen, 2000);
        assertFalse(a.frozen);
        waitFor(() -> a.frozen, 500);
        assertFalse(a.frozen);
        controller.pause();
    }
}
