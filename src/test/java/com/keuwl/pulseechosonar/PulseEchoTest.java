/*
 * Checks the trigger and echo detection rules, single-shot runs, the gain and time arrows and
 * pulse building on a laid-out activity under Robolectric. Sweeps built by spikes, arrays with the
 * given values at the given positions, go straight to capture. The echo time, frozen flag and run
 * mode that result are then read from the activity's fields.
 */
package com.keuwl.pulseechosonar;

import static com.keuwl.pulseechosonar.TestSupport.capture;
import static com.keuwl.pulseechosonar.TestSupport.centre;
import static com.keuwl.pulseechosonar.TestSupport.laidOut;
import static com.keuwl.pulseechosonar.TestSupport.spikes;
import static com.keuwl.pulseechosonar.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import app.listeners.SettingsClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules the pulse and echo measurement rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class PulseEchoTest {

    @Test
    public void negativeLevelsTriggerAndDetectOnNegativeSamplesOnly() {
        PulseEchoSonarMainActivity a = laidOut();
        a.pulseThresholdPercent = -20;
        a.echoThresholdPercent = -5;
        // The limits in sample units are derived from the percentages, so computeLimits must run
        // after they change.
        a.computeLimits();
        a.runMode = 2;
        // A positive spike must not trigger; the negative one does, and the negative echo 800 samples later counts.
        capture(a, spikes(6000, new int[]{100, 1000, 1600, 1800}, new int[]{10000, -10000, 3000, -3000}));
        // −20 % is about −6554 in sample units, which −10000 at 1000 crosses; −5 % is about −1638,
        // crossed by −3000 at 1800, giving 800 samples.
        assertTrue(a.frozen);
        assertEquals(800 / 44100F, a.echoTime, 1e-6F);
    }

    @Test
    public void echoCountsOnlyInsideTheDetectionWindowBoundsIncluded() {
        PulseEchoSonarMainActivity a = laidOut();
        a.echoDetectEndSample = 2000;
        a.computeLimits();
        a.runMode = 2;
        // The trigger at 100 leaves echoes 440 and 2001 samples later, just outside the 441 to
        // 2000 window, so nothing freezes.
        capture(a, spikes(5000, new int[]{100, 540, 2101}, new int[]{10000, 3000, 3000}));
        assertFalse(a.frozen);
        capture(a, spikes(5000, new int[]{100, 541}, new int[]{10000, 3000}));
        // Both ends count: echoes 441 and 2000 samples after the trigger each give an echo time.
        assertEquals(441 / 44100F, a.echoTime, 1e-6F);
        capture(a, spikes(5000, new int[]{100, 2100}, new int[]{10000, 3000}));
        assertEquals(2000 / 44100F, a.echoTime, 1e-6F);
    }

    @Test
    public void singleShotReturnsToStopAfterOneSweep() {
        PulseEchoSonarMainActivity a = laidOut();
        float[] single = centre(a.modeOneLeft, a.modeOneTop, a.tabRow1Button2Width, a.tabRow1Button2Height);
        // The single-shot button on the first tab row sets run mode 1 and turns the pulse on.
        tap(a, single[0], single[1]);
        assertEquals(1, a.runMode);
        assertTrue(a.pulseActive);
        // One captured sweep is enough to end the shot.
        capture(a, spikes(5000, new int[]{100}, new int[]{10000}));
        assertEquals(0, a.runMode);
        assertFalse(a.pulseActive);
    }

    @Test
    public void gainAndTimeArrowsStopAtTheEndsOfTheirTables() {
        PulseEchoSonarMainActivity a = laidOut();
        float[] up = centre(a.plot1UpperLabelLeft, a.plot1UpperLabelTop, a.plot1UpperLabelWidth, a.plot1UpperLabelHeight);
        float[] down = centre(a.plot1LowerLabelLeft, a.plot1LowerLabelTop, a.plot1LowerLabelWidth, a.plot1LowerLabelHeight);
        float[] next = centre(a.plot1NextButtonLeft, a.plot1NextButtonTop, a.plot1NextButtonWidth, a.plot1NextButtonHeight);
        float[] prev = centre(a.plot1PrevButtonLeft, a.plot1PrevButtonTop, a.plot1PrevButtonWidth, a.plot1PrevButtonHeight);
        // The up arrow stops at gain mode 0, full scale 1; 14 taps down stop at the last entry,
        // 12, with full scale 10000.
        tap(a, up[0], up[1]);
        assertEquals(0, a.gainMode);
        assertEquals(1, a.graph1Max, 0);
        for (int i = 0; i < 14; i++) tap(a, down[0], down[1]);
        assertEquals(12, a.gainMode);
        assertEquals(10000, a.graph1Max, 0);
        // Fifteen taps each way run past both ends of the time table: the last entry, 13, spans
        // 353 cells × 1000 samples, and the first has scale 0.05.
        for (int i = 0; i < 15; i++) tap(a, next[0], next[1]);
        assertEquals(13, a.graph1ScaleMode);
        assertEquals(353 * 1000, a.graph1EndIndex - a.graph1StartIndex, 0);
        for (int i = 0; i < 15; i++) tap(a, prev[0], prev[1]);
        assertEquals(0, a.graph1ScaleMode);
        assertEquals(0.05F, a.graph1Scale, 0);
    }

    @Test
    public void pulseLengthFollowsTypeCountAndTheTrainCountClamp() {
        PulseEchoSonarMainActivity a = laidOut();
        // The default pulse is 110 samples long and peaks near 80 % of 32767, about 26214.
        assertEquals(110, a.pulseLength);
        float peak = 0;
        for (int k = 0; k < a.pulseLength; k++) peak = Math.max(peak, a.pulseSamples[k]);
        assertEquals(0.8F * 32767, peak, 300);
        a.pulseType = 2;
        a.buildWaveform();
        assertEquals(2205, a.pulseLength);
        a.pulseType = 0;
        // buildWaveform raises a train count of 0 to 1.
        a.trainCount = 0;
        a.buildWaveform();
        assertEquals(1, a.trainCount);
        // 500 samples of sampling hold 500 / 44.1 ≈ 11.3 periods of 1000 Hz, so a request for 50
        // is cut to 11; 11 × 44.1 = 485.1 gives 485 samples, and a toast says so.
        a.samplingDuration = 500;
        a.freqLow = 1000;
        EditText count = new EditText(a);
        count.setText("50");
        new SettingsClickListener(a, count, 7).onClick(null, 0);
        assertEquals(11, a.trainCount);
        assertEquals(485, a.pulseLength);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could only fit 11 waveforms"));
    }
}
