package com.keuwl.pulseechosonar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class StartTest {

    @Test
    public void activityStartsAndLaysOutItsScreen() throws Exception {
        ActivityController<PulseEchoSonarMainActivity> controller = Robolectric.buildActivity(PulseEchoSonarMainActivity.class).setup();
        PulseEchoSonarMainActivity activity = controller.get();
        long end = System.currentTimeMillis() + 10000;
        while (!activity.flagAlias && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(activity.flagAlias);
        assertEquals(activity.channelCount, activity.bitmapLoadCount);
        assertNotNull(activity.sprite47Bitmap);
        assertNotNull(activity.filterPaint);
        assertEquals(1080, activity.screenWidth);
        controller.pause();
    }
}
