package com.keuwl.pulseechosonar;

import static com.keuwl.pulseechosonar.TestSupport.started;
import static com.keuwl.pulseechosonar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RobolectricTestRunner;

import stubs.EchoRoom;
import stubs.ScreenSurface;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = {ScreenSurface.class, EchoRoom.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void activityStartsLaysOutItsScreenAndDrawsIt() {
        ActivityController<PulseEchoSonarMainActivity> controller = started();
        PulseEchoSonarMainActivity a = controller.get();
        assertEquals(a.loadStepCount, a.bitmapLoadCount);
        assertNotNull(a.sprite47Bitmap);
        assertNotNull(a.filterPaint);
        // 360 dp at xxhdpi scale 3 gives 1080 pixels.
        assertEquals(1080, a.screenWidth);
        // The drawn frame shows the Single button's sprite where the layout put it.
        waitFor(() -> ScreenSurface.lastFrame() != null && ScreenSurface.lastFrame().getPixel((int) a.modeOneLeft + 8,
                (int) a.modeOneTop + 8) != 0xFF000000, 5000);
        // The wait above returns once that pixel is no longer opaque black, which means a frame
        // with the sprite has been posted; pixel (8, 8) of the sprite should then match the screen
        // at the button's corner plus 8.
        assertEquals(a.sprite10Bitmap.getPixel(8, 8), ScreenSurface.lastFrame().getPixel((int) a.modeOneLeft + 8, (int) a.modeOneTop + 8));
        controller.pause();
    }
}
