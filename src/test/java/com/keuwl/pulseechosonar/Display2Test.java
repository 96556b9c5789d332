/*
 * Runs the activity with the ScreenSurface and EchoRoom shadows and native graphics, so bitmaps
 * hold real pixels, and checks the second display. It covers the echogram, the spectrum and its
 * third-octave bands, the second scope trace and the colour mapping. Some tests run the full
 * measurement loop and wait on the activity's fields. Others feed a synthetic sweep through
 * capture and analyse directly on a laid-out activity.
 */
package com.keuwl.pulseechosonar;

import static com.keuwl.pulseechosonar.TestSupport.analyse;
import static com.keuwl.pulseechosonar.TestSupport.capture;
import static com.keuwl.pulseechosonar.TestSupport.centre;
import static com.keuwl.pulseechosonar.TestSupport.laidOut;
import static com.keuwl.pulseechosonar.TestSupport.repeat;
import static com.keuwl.pulseechosonar.TestSupport.started;
import static com.keuwl.pulseechosonar.TestSupport.tap;
import static com.keuwl.pulseechosonar.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import stubs.EchoRoom;
import stubs.ScreenSurface;

/** The rules the echogram and spectrum rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = {ScreenSurface.class, EchoRoom.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Display2Test {

    @Test
    public void echogramShowsTheEchoAsABrightColumnRowByRow() {
        ActivityController<PulseEchoSonarMainActivity> controller = started();
        PulseEchoSonarMainActivity a = controller.get();
        repeat(a);
        // Waits until more than five echogram rows are drawn, so row 1 is filled.
        waitFor(() -> a.rowY > 5, 3000);
        // The echo's path of 6 m falls at (771 - 441) / (4410 - 441) of the window; the first rows show it in red.
        int echoColumn = (int) ((771F - 441) / (4410 - 441) * a.graphWidth);
        // A 6 m path at 343 m/s takes 17.5 ms, or 771 samples at 44100 Hz, and (771 − 441) / 3969
        // ≈ 0.083 of the graph width; the scan takes the strongest red from 3 columns left to 6
        // right of that column, to allow for rounding.
        int red = 0;
        for (int x = echoColumn - 3; x <= echoColumn + 6; x++) red = Math.max(red, Color.red(a.echogramBitmap.getPixel(x, 1)));
        assertTrue(red > 200);
        // With no echo, the far right of the first row is full blue, the low end of the colour
        // map, while the lowest rows are still black.
        assertEquals(Color.BLUE, a.echogramBitmap.getPixel((int) a.graphWidth - 5, 1));
        assertEquals(Color.BLACK, a.echogramBitmap.getPixel(5, (int) a.historyHeight - 2));
        controller.pause();
    }

    @Test
    public void spectrumOfTheFourKilohertzBurstPeaksInItsBandAndCurve() {
        ActivityController<PulseEchoSonarMainActivity> controller = started();
        PulseEchoSonarMainActivity a = controller.get();
        // Tapping the first selector switches the second display to the spectrum, mode 1.
        tap(a, a.selectorOneLeft + 5, a.selectorOneTop + 5);
        assertEquals(1, a.display2Mode);
        repeat(a);
        waitFor(() -> a.peakValid, 3000);
        assertEquals(4000, a.peakFrequency, 100);
        int loudest = 0;
        // Of the 30 third-octave bands, band 22, the one holding 4 kHz, must carry the most level.
        for (int band = 0; band < 30; band++) if (a.displayBandLevels[band] > a.displayBandLevels[loudest]) loudest = band;
        assertEquals(22, loudest);
        controller.pause();
    }

    @Test
    public void scopeTwoShowsTheSweepAtItsOwnScale() {
        ActivityController<PulseEchoSonarMainActivity> controller = started();
        PulseEchoSonarMainActivity a = controller.get();
        tap(a, a.selectorTwoLeft + 5, a.selectorTwoTop + 5);
        repeat(a);
        tap(a, a.stopButtonLeft + 5, a.stopButtonTop + 5);
        // After stop the trace holds 353 cells; waiting for busy to clear means the last sweep is
        // written before it is read.
        waitFor(() -> !a.busy && a.rightLimit == 353, 3000);
        // 10 samples a cell: the pulse fills cells 0 to 11, the echo (sample 771) cells 77 to 88.
        float echo = 0;
        float gap = 0;
        // Cells 76 to 90 bracket the echo with a cell's margin on each side, and cells up to 20
        // skip the pulse; every other cell must stay quiet.
        for (int c = 0; c < 353; c++) {
            float level = Math.abs(a.secondTraceHistory[c][a.currentBuffer]);
            if (c >= 76 && c <= 90) echo = Math.max(echo, level); else if (c > 20) gap = Math.max(gap, level);
        }
        assertTrue(echo > 4000);
        assertTrue(gap < 1000);
        float[] down = centre(a.plot2LowerLabelLeft, a.plot2LowerLabelTop, a.plot2LowerLabelWidth, a.plot2LowerLabelHeight);
        // A tap on the lower label of plot 2 sets its full scale to 2.
        tap(a, down[0], down[1]);
        assertEquals(2, a.graph2Max, 0);
        controller.pause();
    }

    /** One sweep: a trigger spike, then a tone of the given frequency and amplitude. */
    private static short[] sweep(float frequency, float amplitude) {
        // The sweep holds 5000 samples at 44100 Hz; the spike at 100 gives the trigger, and the
        // tone's phase counts from sample 0, so the tone starts mid-cycle at 101.
        short[] samples = new short[5000];
        samples[100] = 10000;
        for (int i = 101; i < samples.length; i++) {
            samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * i / 44100));
        }
        return samples;
    }

    @Test
    public void spectrumPeakOfAToneAndBandValidityAtTheLowEnd() throws Exception {
        PulseEchoSonarMainActivity a = laidOut();
        a.runMode = 2;
        capture(a, sweep(1000, 3000));
        // capture only prepares the spectrum input (fftPrepared); the peak and bands come from
        // analyse, run here directly on the test thread.
        assertTrue(a.fftPrepared);
        analyse(a);
        assertTrue(a.echoReady);
        assertTrue(a.peakValid);
        assertEquals(1000, a.peakFrequency, 2);
        // The 3969-sample window resolves third-octave bands from 44.7 Hz up: band 2 is under two bins wide.
        assertFalse(a.bandValid[2]);
        assertTrue(a.bandValid[3]);
        assertFalse(a.bandValid[29]);
        // Any window type but 2 analyses the sweep unwindowed.
        a.windowType = 0;
        capture(a, sweep(1000, 3000));
        analyse(a);
        assertTrue(a.peakValid);
        assertEquals(1000, a.peakFrequency, 2);
    }

    @Test
    public void averagingCountsSweepsAndClearResetsIt() throws Exception {
        PulseEchoSonarMainActivity a = laidOut();
        a.runMode = 2;
        // With averaging on, each analysed sweep adds to both the spectrum average and the band
        // average.
        a.fftAverageOn = true;
        for (int i = 0; i < 2; i++) {
            capture(a, sweep(4000, 3000));
            analyse(a);
        }
        assertEquals(2, a.averageCount);
        assertEquals(2, a.bandAverageCount);
        assertEquals(4000, a.peakFrequency, 3);
        float[] clear = centre(a.clearButtonLeft, a.clearButtonTop, a.bottomButton4Width, a.bottomButton4Height);
        // The clear button on the bottom row empties both averages and drops the peak until the
        // next analysis.
        tap(a, clear[0], clear[1]);
        assertEquals(0, a.averageCount);
        assertEquals(0, a.bandAverageCount);
        assertFalse(a.peakValid);
    }

    @Test
    public void hueSectorEdgesGivePureColours() {
        PulseEchoSonarMainActivity a = laidOut();
        float[][] expected = {{1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 1, 1}, {0, 0, 1}, {1, 0, 1}, {1, 0, 0}};
        // Hue goes in 60° steps across the six sector edges, and 360 wraps back to pure red, the
        // same as 0.
        for (int sector = 0; sector <= 6; sector++) {
            a.hue = sector * 60;
            a.hsvToRgb();
            assertArrayEquals("hue " + a.hue, expected[sector], new float[]{a.red, a.green, a.blue}, 1e-6F);
        }
    }

    @Test
    public void colourBarEndsFollowTheMapMode() {
        PulseEchoSonarMainActivity a = laidOut();
        // With the colour map on, the bar runs from red at the top to blue at the bottom in both
        // map modes.
        int bottom = a.colorBarBitmap.getHeight() - 1;
        assertEquals(Color.RED, a.colorBarBitmap.getPixel(0, 0));
        assertEquals(Color.BLUE, a.colorBarBitmap.getPixel(0, bottom));
        a.mapMode = 1;
        // drawSpectrum redraws the colour bar, so each mode change is followed by a call before
        // the pixels are read.
        a.drawSpectrum();
        assertEquals(Color.RED, a.colorBarBitmap.getPixel(0, 0));
        assertEquals(Color.BLUE, a.colorBarBitmap.getPixel(0, bottom));
        a.colorMap = false;
        a.drawSpectrum();
        // In grey with map mode 1 the top is 0xFFFEFEFE, each channel 254 rather than 255; map
        // mode 0 reaches pure white.
        assertEquals(Color.WHITE & 0xFFFEFEFE, a.colorBarBitmap.getPixel(0, 0));
        assertEquals(Color.BLACK, a.colorBarBitmap.getPixel(0, bottom));
        a.mapMode = 0;
        a.drawSpectrum();
        assertEquals(Color.WHITE, a.colorBarBitmap.getPixel(0, 0));
        assertEquals(Color.BLACK, a.colorBarBitmap.getPixel(0, bottom));
    }
}
