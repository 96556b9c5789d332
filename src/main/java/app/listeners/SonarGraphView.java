/*
 * Draws the whole sonar screen onto a SurfaceView from a background loop. run() repeatedly locks
 * the surface canvas, stores it in the shared activity.canvas3 field, draws either a loading ring
 * or the full frame, and then posts it. Almost all state lives as public fields on the activity:
 * layout coordinates, paints, bitmaps, trace ring buffers and button flags. This view reads them
 * every frame and writes a few results back, such as threshold line and marker positions, the
 * clamped dB range and expired press flags. drawGraph() draws the spectrum panel as octave bars or
 * a log-frequency curve, and it must run while canvas3 holds a locked canvas, which run() provides
 * by calling it in the middle of a frame.
 */
package app.listeners;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.keuwl.pulseechosonar.PulseEchoSonarMainActivity;

import util.LabelFormatter;

import java.util.Locale;

/**
 * Implements Runnable so that run() can be handed to a thread, while the SurfaceView supplies the
 * surface through holder.
 */
public final class SonarGraphView extends SurfaceView implements Runnable {
    /**
     * The activity whose public fields hold every coordinate, paint, bitmap, buffer and flag drawn
     * here; this view also writes values back into it, so the activity and the drawing loop share
     * that state.
     */
    public final PulseEchoSonarMainActivity activity;
    public Thread thread = null;
    /**
     * run() checks this flag at the top of every pass, so clearing it ends the loop after the pass
     * in progress, including a loading-screen pass.
     */
    public boolean running = false;
    /**
     * Captured once in the constructor; run() uses it to test the surface, lock a canvas and post
     * it.
     */
    public final SurfaceHolder holder;

    /**
     * parent becomes the state source, while context is passed only to SurfaceView; both have the
     * activity type, and nothing here requires them to be the same object.
     */
    public SonarGraphView(PulseEchoSonarMainActivity parent, PulseEchoSonarMainActivity context) {
        super(context);
        this.activity = parent;
        // getHolder() is read once here, so every frame in run() works through the same holder
        // instance.
        this.holder = getHolder();
    }

    /**
     * Draws the spectrum graph, either as octave bars or as a frequency curve.
     */
    public final void drawGraph() {
        // Clamps the activity's dB range in place before drawing, so later frames and any other
        // reader of rangeMin and rangeMax see the corrected values. Each end is first held within
        // ±500, and then the span is checked. For example, rangeMax 20 and rangeMin 15 give a 5 dB
        // span, so rangeMin is lowered to 10 and rangeDB becomes 10.
        if (activity.rangeMax > 500) {
            activity.rangeMax = 500;
        }
        if (activity.rangeMin < -500) {
            activity.rangeMin = -500;
        }
        // rangeDB is the divisor of every level-to-pixel conversion below. The minimum-span rule
        // that follows also catches a span of zero or a negative span (rangeMin above rangeMax) by
        // resetting rangeMin to rangeMax - 10.
        float rangeDB = (activity.rangeMax - activity.rangeMin);
        // Wide spans are cut by raising rangeMin, so the top of the scale is kept; rangeMax 0 and
        // rangeMin -700 end as 0 and -500.
        if (rangeDB > 500) {
            activity.rangeMin = (activity.rangeMax - 500);
            rangeDB = (activity.rangeMax - activity.rangeMin);
        }
        if (rangeDB < 10) {
            activity.rangeMin = (activity.rangeMax - 10);
            rangeDB = (activity.rangeMax - activity.rangeMin);
        }
        // octaveBars chooses between the 30-band bar chart, which returns at its end, and the
        // log-frequency curve in the else branch; both branches share the clamped rangeDB.
        if (activity.octaveBars) {
            // octave bar chart
            activity.canvas3.drawRect(activity.plotLeft, activity.plotTop, activity.plotLeft + activity.plotWidth, activity.plotBottom, activity.translucentPaint);

            // Grid spacing in dB grows with the span in steps of 10: a span of 100 gives
            // ceil(0.83) × 10 = 10 dB, 250 gives 30 dB and 500 gives 50 dB, which keeps the line
            // count at about twelve or fewer.
            float dbStep = (float) (Math.ceil(rangeDB / 120F) * 10);
            // verticalStep is one dbStep expressed in pixels of plotHeight; with plotHeight 400,
            // rangeDB 100 and dbStep 10 it is 40 px.
            float verticalStep = activity.plotHeight * dbStep / rangeDB;
            // The first tick is the lowest multiple of dbStep at or above rangeMin. With rangeMin
            // -95 and dbStep 10, ceil(-9.5) is -9, so the first tick is -90, drawn 5/rangeDB of
            // plotHeight above plotBottom.
            int dbLabel = (int) (Math.ceil(activity.rangeMin / dbStep) * dbStep);
            float verticalTick = activity.plotBottom - (dbLabel - activity.rangeMin) / rangeDB * activity.plotHeight;
            // Walks upward one dbStep per pass until the label value passes rangeMax; verticalTick
            // falls by verticalStep each time, so pixel position and label value stay in step.
            while ((float) dbLabel <= activity.rangeMax) {
                String labelFrequency = String.valueOf(dbLabel);
                float labelWidth = activity.tealBarPaint.measureText(labelFrequency);
                // dbLabel is an int, so this holds only for multiples of 20. With a 10 dB step
                // every other line gets text, and with a 30 dB step only every 60 dB (for example
                // -240, -180, -120) is labelled.
                if (Math.abs(dbLabel % 20) < 1) {
                    // The label is right-aligned 5 px left of the plot, and its baseline is moved
                    // down by 0.35 of sweepStep to sit it on its grid line.
                    activity.canvas3.drawText(labelFrequency, activity.plotLeft - labelWidth - 5, activity.sweepStep * 0.35F + verticalTick, activity.tealBarPaint);
                }
                // The label value advances before the grid line is drawn, but the line still uses
                // the current verticalTick, so each line matches the value just tested.
                dbLabel = (int) (dbLabel + dbStep);
                activity.canvas3.drawLine(activity.plotLeft, verticalTick, activity.plotLeft + activity.plotWidth, verticalTick, activity.translucentPaint);
                verticalTick = verticalTick - verticalStep;
            }
            // The plot width is split into ten columns, one per dbLabels entry; the bar loop below
            // fits three bars into each column.
            float gridStep = activity.plotWidth * 0.1F;
            float gridLabelX = 0.75F * gridStep + activity.plotLeft;
            // The labels sit halfway between the bottom of the second track (secondTrackTop +
            // secondTrackHeight) and plotBottom, below the bars.
            float gridLabelY = (activity.secondTrackTop + activity.secondTrackHeight + activity.plotBottom) * 0.5F;

            // Reads indices 0 to 9, so dbLabels must hold at least ten strings. Each label is
            // drawn along a short vertical path running upward from half its width below
            // gridLabelY to 1.1 half-widths above, so the text reads bottom to top, centred on
            // gridLabelY.
            for (int i = 0; i < 10; i++) {
                String octave = activity.dbLabels[i];
                float labelWidth = activity.tealBarPaint.measureText(octave) * 0.5F;
                // path is one object shared through the activity; reset() drops the previous
                // label's segment so that each drawTextOnPath follows a single line.
                activity.path.reset();
                activity.path.moveTo(gridLabelX, gridLabelY + labelWidth);
                activity.path.lineTo(gridLabelX, gridLabelY - labelWidth * 1.1F);
                activity.canvas3.drawTextOnPath(octave, activity.path, 0F, 0F, activity.tealBarPaint);
                gridLabelX = gridLabelX + gridStep;
            }
            // The half-width of "dB" sets both the vertical caption path and the height of the
            // faded strip behind it, which reaches 2 px beyond that half-width above and below
            // border2.
            float dbLabelWidth = activity.tealBarPaint.measureText("dB") * 0.5F;
            float left = activity.secondTrackLeft;
            float widthStep = activity.sweepStep;
            // start and stop1 are truncated to whole pixels before left is added, so the strip is
            // a whole number of one-pixel lines. With sweepStep 40, start is left + 20, stop1 is
            // left + 60, and stop2 = left + 40 is where the caption goes.
            float start = (int) (widthStep * 0.5F) + left;
            float stop1 = (int) (1.5F * widthStep) + left;
            float stop2 = left + widthStep;
            float border2 = (int) (activity.plotHeight * 0.5F + activity.plotTop);
            // alpha is the opacity step per line. In the example, 255 / 40 floors to 6, so the
            // loop draws 40 lines from stop1 leftward with alpha 0, 6, 12 and so on up to 234,
            // fading in from right to left. If stop1 equals start the division gives infinity, but
            // the loop then does not run.
            int alpha = (int) Math.floor(255F / (stop1 - start));
            int stopAlpha = 0;

            while (stop1 > start) {
                // sweepPaint's alpha is changed in place and left at its last value after the
                // loop.
                activity.sweepPaint.setAlpha(stopAlpha);
                activity.canvas3.drawLine(stop1, border2 - dbLabelWidth - 2F, stop1, border2 + dbLabelWidth + 2F, activity.sweepPaint);
                stop1 = stop1 - 1F;
                stopAlpha += alpha;
            }
            activity.path.reset();
            // Same vertical text path as the column labels, centred on border2 at the middle of
            // the strip.
            activity.path.moveTo(stop2, border2 + dbLabelWidth);
            activity.path.lineTo(stop2, border2 - dbLabelWidth * 1.1F);
            activity.canvas3.drawTextOnPath("dB", activity.path, 0F, 0F, activity.aquaPaint);
            // The count shows only while averaging is on and at least one band average exists. It
            // is right-aligned half a labelSize in from the right edge of the spectrum area, using
            // the width goldPaint measures.
            if (activity.fftAverageOn && activity.bandAverageCount > 0) {
                String averaged = "Averaged " + activity.bandAverageCount;
                float averageWidth = activity.goldPaint.measureText(averaged);
                activity.canvas3.drawText(averaged, activity.spectrumLeft + activity.spectrumWidth - averageWidth - activity.labelSize * 0.5F, activity.bottomLabelY + activity.labelSize, activity.brightYellowPaint);
            }
            // Bar geometry for plotWidth 600: gridStep is 60, barStep 20 and barGap 5. The first
            // bar runs from plotLeft + 2.5 to plotLeft + 17.5 and the next starts at plotLeft +
            // 22.5, so 30 bars fill the plot width exactly.
            float barStep = gridStep / 3F;
            float barGap = 0.25F * barStep;
            // Bars are filled one pixel row at a time from plotBottom upward, starting at alpha 54
            // and adding 200/plotHeight per row, so a bar of full plot height ends near alpha 254;
            // with plotHeight 400 the step is 0.5.
            float fadeInStep = 200F / activity.plotHeight;
            float barLeft = 0.5F * barGap + activity.plotLeft;
            // Reads indices 0 to 29 of bandValid and displayBandLevels, so both need at least 30
            // entries. A band that is not valid leaves an empty slot, but barLeft still advances
            // so later bars stay in their columns.
            for (int i = 0; i < 30; i++) {
                float nextBarLeft = barLeft + barStep;
                float barRight = nextBarLeft - barGap;
                if (activity.bandValid[i]) {
                    float verLine = activity.plotBottom;
                    // Uses the same level-to-pixel mapping as the grid: a level equal to rangeMin
                    // gives plotBottom and no rows, and rangeMax gives plotBottom - plotHeight. A
                    // level below rangeMin puts verLimit below plotBottom, so the fill loops draw
                    // nothing.
                    float verLimit = verLine - (activity.displayBandLevels[i] - activity.rangeMin) / rangeDB * activity.plotHeight;
                    // However high the level, a bar is cut off at secondTrackTop.
                    if (verLimit < activity.secondTrackTop) {
                        verLimit = activity.secondTrackTop;
                    }
                    float fadeValue = 54F;
                    // Averaged bands use the yellow paint and live bands the aqua paint. The alpha
                    // is set on these shared paint objects, so they keep whatever alpha the last
                    // row left.
                    if (activity.fftAverageOn) {
                        while (verLine > verLimit) {
                            activity.brightYellowBarPaint.setAlpha((int) fadeValue);
                            activity.canvas3.drawLine(barLeft, verLine, barRight, verLine, activity.brightYellowBarPaint);
                            verLine = verLine - 1F;
                            fadeValue += fadeInStep;
                        }
                    } else {
                        while (verLine > verLimit) {
                            activity.brightAquaPaint.setAlpha((int) fadeValue);
                            activity.canvas3.drawLine(barLeft, verLine, barRight, verLine, activity.brightAquaPaint);
                            verLine = verLine - 1F;
                            fadeValue += fadeInStep;
                        }
                    }
                }
                barLeft = nextBarLeft;
            }
            return;
        } else {
            // frequency spectrum curve
            activity.canvas3.drawRect(activity.spectrumLeft, activity.spectrumTop, activity.spectrumLeft + activity.spectrumWidth, activity.spectrumBottom, activity.translucentPaint);
            // minorGridX supplies eight starting x positions (indices 0 to 7). Each is repeated
            // every gridStep up to spectrumRight, so the same eight minor lines appear inside
            // every major step.
            for (int minorIndex = 0; minorIndex < 8; minorIndex++) {
                float logFrequency = activity.minorGridX[minorIndex];
                // a start left of the plot begins one decade later
                if (logFrequency < activity.spectrumLeft) {
                    logFrequency = logFrequency + activity.gridStep;
                }
                while (logFrequency < activity.spectrumRight) {
                    activity.canvas3.drawLine(logFrequency, activity.spectrumTop, logFrequency, activity.spectrumBottom, activity.arcShadowPaint);
                    logFrequency = logFrequency + activity.gridStep;
                }
            }
            // Major lines start at gridStart and repeat every gridStep. The frequency labels below
            // begin at the same gridStart, so labels and major lines line up.
            for (float dB = activity.gridStart; dB < activity.spectrumRight; dB = dB + activity.gridStep) {
                activity.canvas3.drawLine(dB, activity.spectrumTop, dB, activity.spectrumBottom, activity.arcPaint);
            }

            // The dB grid repeats the bar-chart logic, measured against spectrumHeight and
            // spectrumBottom and using labelSize for the baseline offset.
            float dbStep = (float) (Math.ceil(rangeDB / 120F) * 10);
            float dbSpacing = activity.spectrumHeight * dbStep / rangeDB;
            int dbLabel = (int) (Math.ceil(activity.rangeMin / dbStep) * dbStep);
            float dbPixel = activity.spectrumBottom - (dbLabel - activity.rangeMin) / rangeDB * activity.spectrumHeight;
            while ((float) dbLabel <= activity.rangeMax) {
                String labelFrequency = String.valueOf(dbLabel);
                float labelWidth = activity.tealBarPaint.measureText(labelFrequency);
                if (Math.abs(dbLabel % 20) < 1) {
                    activity.canvas3.drawText(labelFrequency, activity.spectrumLeft - labelWidth - 5, activity.labelSize * 0.35F + dbPixel, activity.tealBarPaint);
                }
                dbLabel = (int) (dbLabel + dbStep);
                activity.canvas3.drawLine(activity.spectrumLeft, dbPixel, activity.spectrumLeft + activity.spectrumWidth, dbPixel, activity.translucentPaint);
                dbPixel = dbPixel - dbSpacing;
            }
            // decade starts at 2 and rises by one per major line, so the first three major lines
            // get "100", "1 k" and "10 k", each centred on its line one labelSize below
            // spectrumBottom. Any later line keeps the last text set.
            int decade = 2;
            float octave = activity.gridStart;
            String labelFrequency = "";
            while (octave < activity.spectrumRight) {
                if (decade == 2) labelFrequency = "100";
                if (decade == 3) labelFrequency = "1 k";
                if (decade == 4) labelFrequency = "10 k";
                float labelWidth = activity.tealBarPaint.measureText(labelFrequency) * 0.5F;
                activity.canvas3.drawText(labelFrequency, octave - labelWidth, activity.labelSize * 1F + activity.spectrumBottom, activity.tealBarPaint);
                octave = octave + activity.gridStep;
                decade++;
            }
            // The strip and caption are built as in the bar chart. Here border2 is the strip's
            // left end, stop1 its right end and verticalTick its centre y, which is the middle of
            // the plot area (plotTop + plotHeight / 2).
            float dbLabelWidth = activity.tealBarPaint.measureText("dB") * 0.5F;
            float left = activity.secondTrackLeft;
            float widthStep = activity.sweepStep;
            float border2 = (int) (widthStep * 0.5F) + left;
            float stop1 = (int) (1.5F * widthStep) + left;
            float stop2 = left + widthStep;
            float verticalTick = (int) (activity.plotHeight * 0.5F + activity.plotTop);
            // With sweepStep 40, stop1 - border2 is 40, so the alpha step is 6, exactly as in the
            // bar chart.
            int alpha = (int) Math.floor(255F / (stop1 - border2));
            int fadeValue = 0;

            while (stop1 > border2) {
                activity.sweepPaint.setAlpha(fadeValue);
                activity.canvas3.drawLine(stop1, verticalTick - dbLabelWidth - 2F, stop1, verticalTick + dbLabelWidth + 2F, activity.sweepPaint);
                stop1 = stop1 - 1F;
                fadeValue += alpha;
            }
            activity.path.reset();
            activity.path.moveTo(stop2, verticalTick + dbLabelWidth);
            activity.path.lineTo(stop2, verticalTick - dbLabelWidth * 1.1F);
            activity.canvas3.drawTextOnPath("dB", activity.path, 0F, 0F, activity.aquaPaint);
            // In this mode the counter is averageCount rather than the band counter, and the text
            // sits 1.4 labelSize below bottomLabelY.
            if (activity.fftAverageOn && activity.averageCount > 0) {
                String averaged = "Averaged " + activity.averageCount;
                float averageWidth = activity.goldPaint.measureText(averaged);
                activity.canvas3.drawText(averaged, activity.spectrumLeft + activity.spectrumWidth - averageWidth - activity.labelSize * 0.5F, activity.labelSize * 1.4F + activity.bottomLabelY, activity.brightYellowPaint);
            }
            // Both curves depend on echoReady; without it only the grid, the labels and the peak
            // readout are drawn.
            if (activity.echoReady) {
                float x = activity.spectrumLeft;
                float border1 = 0F;
                float fadeInStep = 0F;
                boolean first = true;
                // Builds a polyline over spectrumBinCount bins. x advances by sampleStepX for
                // every bin, but only bins with binUsed set become points. Each point is joined to
                // the previous used point, held in border1 and fadeInStep, so unused bins are
                // bridged by one straight segment, and first suppresses a line before the first
                // point.
                for (int i = 0; i < activity.spectrumBinCount; i++) {
                    if (activity.binUsed[i]) {
                        // Levels outside the dB range are clamped to the spectrum box, so they run
                        // along its top or bottom edge. Example: spectrumBottom 500,
                        // spectrumHeight 400, rangeMin -100, rangeDB 100 and level -50 give 500 -
                        // 0.5 × 400 = 300.
                        float sampleValue = activity.spectrumBottom - (activity.binLevels[i] - activity.rangeMin) / rangeDB * activity.spectrumHeight;
                        if (sampleValue < activity.spectrumTop) sampleValue = activity.spectrumTop;
                        if (sampleValue > activity.spectrumBottom) sampleValue = activity.spectrumBottom;
                        if (!first) {
                            // With averaging on, the live curve uses tickPaint and the averaged
                            // curve is drawn over it in markerPaint; otherwise only the live curve
                            // is drawn, in liveCurvePaint.
                            if (activity.fftAverageOn) {
                                activity.canvas3.drawLine(x, sampleValue, border1, fadeInStep, activity.tickPaint);
                            } else {
                                activity.canvas3.drawLine(x, sampleValue, border1, fadeInStep, activity.liveCurvePaint);
                            }
                        }
                        border1 = x;
                        fadeInStep = sampleValue;
                        first = false;
                    }
                    x = x + activity.sampleStepX;
                }
                // A second pass walks averagedBinUsed and averagedBinLevels the same way. x, the
                // previous point and first are reset so the averaged curve does not join onto the
                // last point of the live curve.
                if (activity.fftAverageOn) {
                    x = activity.spectrumLeft;
                    border1 = 0F;
                    fadeInStep = 0F;
                    first = true;
                    for (int i = 0; i < activity.spectrumBinCount; i++) {
                        if (activity.averagedBinUsed[i]) {
                            float sampleValue = activity.spectrumBottom - (activity.averagedBinLevels[i] - activity.rangeMin) / rangeDB * activity.spectrumHeight;
                            if (sampleValue < activity.spectrumTop) sampleValue = activity.spectrumTop;
                            if (sampleValue > activity.spectrumBottom) sampleValue = activity.spectrumBottom;
                            if (!first) {
                                activity.canvas3.drawLine(x, sampleValue, border1, fadeInStep, activity.markerPaint);
                            }
                            border1 = x;
                            fadeInStep = sampleValue;
                            first = false;
                        }
                        x = x + activity.sampleStepX;
                    }
                }
            }
            String header = "Frequency (Hz)";
            float labelWidth = activity.aquaPaint.measureText(header) * 0.5F;
            // The axis title is centred under the spectrum, 2.1 labelSize below its bottom edge,
            // below the decade labels.
            activity.canvas3.drawText(header, activity.spectrumLeft + activity.spectrumWidth * 0.5F - labelWidth, activity.labelSize * 2.1F + activity.spectrumBottom, activity.aquaPaint);
            // peakValid controls the whole readout: the frequency at the first plot's left edge,
            // the level right-aligned to its right edge using the width goldPaint measures, and
            // the arrow on the curve.
            if (activity.peakValid) {
                // Frequencies below 100 get two decimals and the rest one, so 57.3 is formatted
                // with %.2f and 1234.56 with %.1f.
                if (activity.peakFrequency < 100D) {
                    labelFrequency = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{activity.peakFrequency}, new StringBuilder("Peak Freq = "), " Hz");
                } else {
                    labelFrequency = LabelFormatter.formatLabel(Locale.getDefault(), "%.1f", new Object[]{activity.peakFrequency}, new StringBuilder("Peak Freq = "), " Hz");
                }
                activity.canvas3.drawText(labelFrequency, activity.firstPlotLeft, activity.bottomLabelY, activity.lightGreenPaint);
                labelFrequency = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{activity.peakLevelDb}, new StringBuilder("Peak dB = "), " dB");
                float highlightLevel = activity.goldPaint.measureText(labelFrequency);
                activity.canvas3.drawText(labelFrequency, activity.firstPlotLeft + activity.firstPlotWidth - highlightLevel, activity.bottomLabelY, activity.orangePaint);
                // logMinFrequency and logMaxFrequency are combined with Math.log10, so they are in
                // log10 units. Example: 1 and 4 across a spectrumWidth of 900 give 300 px per
                // decade, and a peak of 1000 lands (3 - 1) × 300 = 600 px right of spectrumLeft.
                float pixelsPerDecade = activity.spectrumWidth / (activity.logMaxFrequency - activity.logMinFrequency);
                float connectorLength = ((float) Math.log10(activity.peakFrequency) - activity.logMinFrequency) * pixelsPerDecade + activity.spectrumLeft;
                float arrowSize = activity.peakArrowSize;
                double spectrumHeight = activity.spectrumHeight;
                // pathDepth is the peak level's y, from the curve mapping but without clamping,
                // raised by arrowSize, so the arrow tip stops arrowSize above the curve point.
                float pathDepth = (float) (activity.spectrumBottom - arrowSize - (activity.peakLevelDb - activity.rangeMin) / rangeDB * spectrumHeight);
                // A vertical shaft of length peakMarkerLength + arrowSize ends at pathDepth, and
                // two diagonals rise from that tip one peakArrowSize to each side, forming a
                // downward-pointing arrow; its paint follows the curve it marks.
                if (activity.fftAverageOn) {
                    activity.canvas3.drawLine(connectorLength, pathDepth - activity.peakMarkerLength - arrowSize, connectorLength, pathDepth, activity.markerPaint);
                    activity.canvas3.drawLine(connectorLength, pathDepth, connectorLength + activity.peakArrowSize, pathDepth - activity.peakArrowSize, activity.markerPaint);
                    activity.canvas3.drawLine(connectorLength, pathDepth, connectorLength - activity.peakArrowSize, pathDepth - activity.peakArrowSize, activity.markerPaint);
                } else {
                    activity.canvas3.drawLine(connectorLength, pathDepth - activity.peakMarkerLength - arrowSize, connectorLength, pathDepth, activity.liveCurvePaint);
                    activity.canvas3.drawLine(connectorLength, pathDepth, connectorLength + activity.peakArrowSize, pathDepth - activity.peakArrowSize, activity.liveCurvePaint);
                    activity.canvas3.drawLine(connectorLength, pathDepth, connectorLength - activity.peakArrowSize, pathDepth - activity.peakArrowSize, activity.liveCurvePaint);
                }
            }
        }
    }

    /**
     * Frame loop: each pass waits for a valid surface, paces itself, then draws either the loading
     * screen or the full interface into activity.canvas3 and posts it. canvas3 holds a locked
     * canvas only between lockCanvas and unlockCanvasAndPost, and drawGraph relies on being called
     * inside that window.
     */
    @Override
    public final void run() {
        while (running) {
            // While the surface is not valid the loop returns straight to the top, drawing
            // nothing, until the surface becomes valid or running is cleared.
            if (!holder.getSurface().isValid()) continue;
            // frameTime is stamped at the start of each pass and copied into lastEventTime at the
            // end of a drawn frame. When lastEventTime was last set by this loop it is not ahead
            // of the current time, so the difference is at most zero, and the thread sleeps 10 ms
            // and stamps frameTime again.
            long currentTime = System.currentTimeMillis();
            activity.frameTime = currentTime;
            if (activity.lastEventTime - currentTime < 10) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                activity.frameTime = System.currentTimeMillis();
            }
            // Until layoutReady is set only the loading spinner is drawn, and the rest of the frame
            // is skipped.
            if (!activity.layoutReady) {
                // loading screen
                Paint paint = new Paint();
                // The loading paints are created fresh on each loading pass. Text size and ring
                // radius scale with frameLimit, the shorter screen side, so both fit in portrait
                // and in landscape.
                paint.setColor(Color.argb(255, 184, 208, 60));
                float frameLimit = activity.screenWidth;
                float screenHeight = activity.screenHeight;
                if (screenHeight < frameLimit) {
                    frameLimit = screenHeight;
                }
                paint.setTextSize(0.11F * frameLimit);
                paint.setStrokeWidth(1F);
                Paint paint5 = new Paint();
                paint5.setColor(Color.argb(255, 196, 222, 75));
                paint5.setStrokeWidth(5F);
                // lockCanvas returns null when no canvas is available; then this pass draws and
                // posts nothing.
                activity.canvas3 = holder.lockCanvas();
                if (activity.canvas3 != null) {
                    activity.canvas3.drawRGB(0, 0, 0);
                    // The arc grows with bitmapLoadCount out of loadStepCount and is capped at a
                    // full circle; a loadStepCount of 0 gives infinity, which the cap turns into
                    // 360.
                    float sweep = activity.bitmapLoadCount * 360F / activity.loadStepCount;
                    if (sweep > 360F) {
                        sweep = 360F;
                    }
                    // Draws one radial tick per degree from 0 up to sweep. Angle 0 points right,
                    // and because y grows downward the ring fills clockwise on screen. Each tick
                    // runs from radius 0.45 × frameLimit inward to 70 % of that, around the screen
                    // centre.
                    for (float i = 0F; i < sweep; i += 1F) {
                        // Base alpha rises from 50 to almost 200 around the ring. Once sweep
                        // passes 120, the first (sweep - 120) × 1.5 degrees get +104 instead of
                        // +50; sweep 240 brightens degrees 0 to 179, and degree 179 gets
                        // (int)(74.6 + 104) = 178.
                        float fade = 150F * i / 360F;
                        int a = (int) (fade + 50F);
                        if (sweep > 120F && i < (sweep - 120F) * 1.5F) {
                            a = (int) (fade + 104F);
                        }
                        paint5.setAlpha(a);
                        double radius = 0.45F * frameLimit;
                        double angle = (float) (i / 180F * Math.PI);
                        float xC = (float) (Math.cos(angle) * radius);
                        float yC = (float) (Math.sin(angle) * radius);
                        float centerX = activity.screenWidth * 0.5F;
                        float centerY = activity.screenHeight * 0.5F;
                        activity.canvas3.drawLine(centerX + xC, centerY + yC, xC * 0.7F + centerX, yC * 0.7F + centerY, paint5);
                    }
                    String msg = "Loading";
                    float v = paint.measureText(msg) * 0.5F;
                    // "Loading" is centred horizontally, with its baseline 4 % of frameLimit below
                    // the screen centre.
                    activity.canvas3.drawText(msg, activity.screenWidth * 0.5F - v, frameLimit * 0.04F + activity.screenHeight * 0.5F, paint);
                    holder.unlockCanvasAndPost(activity.canvas3);
                }
                // Skips the normal frame, so lastEventTime is not updated while the loading screen
                // is shown.
                continue;
            }
            activity.canvas3 = holder.lockCanvas();
            if (activity.canvas3 != null) {
                activity.canvas3.drawRGB(0, 0, 0);
                // Both modes are read once per frame. buttonType selects which control panel (0, 1
                // or 2) is drawn, and oscType, only while panel 0 is shown, selects the lower
                // display: 0 for the echo history, 1 for the spectrum through drawGraph, 2 for the
                // second trace plot.
                int oscType = activity.display2Mode;
                int buttonType = activity.buttonMode;
                // Drawing goes back to front: the backdrop bitmap first, then panel and buttons
                // over it, then text, plots and overlays.
                activity.canvas3.drawBitmap(activity.sprite01Bitmap, activity.backdropLeft, activity.layoutTop, null);
                // One of sprite02 to sprite04 is drawn for buttonType 0 to 2; any other value
                // draws none of them.
                if (buttonType == 0) {
                    activity.canvas3.drawBitmap(activity.sprite02Bitmap, activity.backdropLeft, activity.modeIconTop, null);
                }
                if (buttonType == 1) {
                    activity.canvas3.drawBitmap(activity.sprite03Bitmap, activity.backdropLeft, activity.modeIconTop, null);
                }
                if (buttonType == 2) {
                    activity.canvas3.drawBitmap(activity.sprite04Bitmap, activity.backdropLeft, activity.modeIconTop, null);
                }
                activity.canvas3.drawBitmap(activity.sprite05Bitmap, activity.backdropLeft, activity.middleAreaBottom, null);
                // While frozen, distance mode shows speedOfSound × echoTime with two decimals
                // (speed 340 and time 0.0125 give "4.25 m"), and time mode shows echoTime with
                // five decimals; when not frozen, dashes are shown. Locale.getDefault() means the
                // decimal separator follows the device locale.
                if (activity.distanceMode) {
                    String midRadius;
                    if (activity.frozen) {
                        midRadius = String.format(Locale.getDefault(), "%.2f", activity.speedOfSound * activity.echoTime).concat(" m");
                    } else {
                        midRadius = " --.-- m";
                    }
                    float textWidth = activity.greenPaint.measureText(midRadius);
                    // Right-aligned to distanceTextX by subtracting the measured width.
                    activity.canvas3.drawText(midRadius, activity.distanceTextX - textWidth, activity.distanceTextY, activity.greenPaint);
                } else {
                    String midRadius;
                    if (activity.frozen) {
                        midRadius = String.format(Locale.getDefault(), "%.5f", activity.echoTime).concat(" s");
                    } else {
                        midRadius = " -.---- s";
                    }
                    float textWidth = activity.yellowPaint.measureText(midRadius);
                    activity.canvas3.drawText(midRadius, activity.distanceTextX - textWidth, activity.distanceTextY, activity.yellowPaint);
                }
                // Of this pair, one bitmap goes through filterPaint depending on distanceMode. The
                // same filtered-versus-plain choice marks every toggle and every pressed button
                // below.
                if (activity.distanceMode) {
                    activity.canvas3.drawBitmap(activity.sprite06Bitmap, activity.pulseOffLeft, activity.pulseOffTop, null);
                    activity.canvas3.drawBitmap(activity.sprite07Bitmap, activity.pulseOnLeft, activity.pulseOnTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite06Bitmap, activity.pulseOffLeft, activity.pulseOffTop, activity.filterPaint);
                    activity.canvas3.drawBitmap(activity.sprite07Bitmap, activity.pulseOnLeft, activity.pulseOnTop, null);
                }
                // pressed buttons stay highlighted for a short time
                if (activity.saveDataPending) {
                    // The save button stays filtered until 1500 ms after saveDataPressTime. The
                    // flag is cleared before drawing, so the frame that notices the timeout still
                    // shows the highlight once.
                    if (System.currentTimeMillis() - activity.saveDataPressTime > 1500L) {
                        activity.saveDataPending = false;
                    }
                    activity.canvas3.drawBitmap(activity.sprite08Bitmap, activity.exportButtonLeft, activity.exportButtonTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite08Bitmap, activity.exportButtonLeft, activity.exportButtonTop, null);
                }
                // runMode 0, 1 and 2 each highlight one of three buttons, so the three act as
                // radio buttons; any other value highlights none.
                if (activity.runMode == 0) {
                    activity.canvas3.drawBitmap(activity.sprite09Bitmap, activity.stopButtonLeft, activity.stopButtonTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite09Bitmap, activity.stopButtonLeft, activity.stopButtonTop, null);
                }
                if (activity.runMode == 1) {
                    activity.canvas3.drawBitmap(activity.sprite10Bitmap, activity.modeOneLeft, activity.modeOneTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite10Bitmap, activity.modeOneLeft, activity.modeOneTop, null);
                }
                if (activity.runMode == 2) {
                    activity.canvas3.drawBitmap(activity.sprite11Bitmap, activity.modeTwoLeft, activity.modeTwoTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite11Bitmap, activity.modeTwoLeft, activity.modeTwoTop, null);
                }
                if (activity.filterDialogPending) {
                    // Same timed highlight as the save button, with a 500 ms hold.
                    if (System.currentTimeMillis() - activity.filterDialogPressTime > 500L) {
                        activity.filterDialogPending = false;
                    }
                    activity.canvas3.drawBitmap(activity.sprite12Bitmap, activity.filterButtonLeft, activity.filterButtonTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite12Bitmap, activity.filterButtonLeft, activity.filterButtonTop, null);
                }
                // These read activity.buttonMode directly instead of the per-frame copy: sprite13
                // is highlighted when it is 1, and sprite16 below when it is 2.
                if (activity.buttonMode == 1) {
                    activity.canvas3.drawBitmap(activity.sprite13Bitmap, activity.thresholdToggleLeft, activity.thresholdToggleTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite13Bitmap, activity.thresholdToggleLeft, activity.thresholdToggleTop, null);
                }
                // internalPulseSource chooses which bitmap of this pair is highlighted.
                if (activity.internalPulseSource) {
                    activity.canvas3.drawBitmap(activity.sprite14Bitmap, activity.armOffLeft, activity.armOffTop, null);
                    activity.canvas3.drawBitmap(activity.sprite15Bitmap, activity.armOnLeft, activity.armOnTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite14Bitmap, activity.armOffLeft, activity.armOffTop, activity.filterPaint);
                    activity.canvas3.drawBitmap(activity.sprite15Bitmap, activity.armOnLeft, activity.armOnTop, null);
                }
                if (activity.buttonMode == 2) {
                    activity.canvas3.drawBitmap(activity.sprite16Bitmap, activity.outputZeroLeft, activity.outputZeroTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite16Bitmap, activity.outputZeroLeft, activity.outputZeroTop, null);
                }
                // ---------- selectors
                if (oscType == 0 && buttonType == 0) {
                    // The three selectors highlight the current oscType only while panel 0 is
                    // shown; on panels 1 and 2 all three are drawn plain.
                    activity.canvas3.drawBitmap(activity.sprite17Bitmap, activity.selectorZeroLeft, activity.selectorZeroTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite17Bitmap, activity.selectorZeroLeft, activity.selectorZeroTop, null);
                }
                if (oscType == 1 && buttonType == 0) {
                    activity.canvas3.drawBitmap(activity.sprite18Bitmap, activity.selectorOneLeft, activity.selectorOneTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite18Bitmap, activity.selectorOneLeft, activity.selectorOneTop, null);
                }
                if (oscType == 2 && buttonType == 0) {
                    activity.canvas3.drawBitmap(activity.sprite19Bitmap, activity.selectorTwoLeft, activity.selectorTwoTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite19Bitmap, activity.selectorTwoLeft, activity.selectorTwoTop, null);
                }
                if (activity.clearPending) {
                    // The clear button keeps its highlight for 250 ms.
                    if (System.currentTimeMillis() - activity.clearPressTime > 250L) {
                        activity.clearPending = false;
                    }
                    activity.canvas3.drawBitmap(activity.sprite20Bitmap, activity.clearButtonLeft, activity.clearButtonTop, activity.filterPaint);
                } else {
                    activity.canvas3.drawBitmap(activity.sprite20Bitmap, activity.clearButtonLeft, activity.clearButtonTop, null);
                }
                // ---------- settings buttons
                if (buttonType == 1) {
                    // On the settings panel each dialog button is drawn highlighted first, and its
                    // flag is cleared afterwards once 500 ms have passed since its press time, so
                    // the highlight also covers the first frame after the timeout.
                    if (activity.thresholdDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite21Bitmap, activity.pulseThresholdButtonLeft, activity.pulseThresholdButtonTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.thresholdDialogPressTime > 500L) {
                            activity.thresholdDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite21Bitmap, activity.pulseThresholdButtonLeft, activity.pulseThresholdButtonTop, null);
                    }
                    if (activity.echoThresholdDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite22Bitmap, activity.echoThresholdButtonLeft, activity.echoThresholdButtonTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.echoThresholdDialogPressTime > 500L) {
                            activity.echoThresholdDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite22Bitmap, activity.echoThresholdButtonLeft, activity.echoThresholdButtonTop, null);
                    }
                    if (activity.speedDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite23Bitmap, activity.speedLeft, activity.speedTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.speedDialogPressTime > 500L) {
                            activity.speedDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite23Bitmap, activity.speedLeft, activity.speedTop, null);
                    }
                    if (activity.sampleTimeDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite24Bitmap, activity.sampleTimeLeft, activity.sampleTimeTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.sampleTimeDialogPressTime > 500L) {
                            activity.sampleTimeDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite24Bitmap, activity.sampleTimeLeft, activity.sampleTimeTop, null);
                    }
                    if (activity.inputDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite25Bitmap, activity.inputButtonLeft, activity.inputButtonTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.inputDialogPressTime > 500L) {
                            activity.inputDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite25Bitmap, activity.inputButtonLeft, activity.inputButtonTop, null);
                    }
                    // colorMap highlights sprite26 when set and sprite27 otherwise.
                    if (activity.colorMap) {
                        activity.canvas3.drawBitmap(activity.sprite26Bitmap, activity.sampleOnLeft, activity.sampleOnTop, activity.filterPaint);
                        activity.canvas3.drawBitmap(activity.sprite27Bitmap, activity.sampleOffLeft, activity.sampleOffTop, null);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite26Bitmap, activity.sampleOnLeft, activity.sampleOnTop, null);
                        activity.canvas3.drawBitmap(activity.sprite27Bitmap, activity.sampleOffLeft, activity.sampleOffTop, activity.filterPaint);
                    }
                    // mapMode 0 highlights sprite28 and any other value sprite29; mapMode also
                    // chooses the RMS or Absolute labels of the echo history.
                    if (activity.mapMode == 0) {
                        activity.canvas3.drawBitmap(activity.sprite28Bitmap, activity.outputZeroLeft2, activity.outputZeroTop2, activity.filterPaint);
                        activity.canvas3.drawBitmap(activity.sprite29Bitmap, activity.outputOneLeft, activity.outputOneTop, null);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite28Bitmap, activity.outputZeroLeft2, activity.outputZeroTop2, null);
                        activity.canvas3.drawBitmap(activity.sprite29Bitmap, activity.outputOneLeft, activity.outputOneTop, activity.filterPaint);
                    }
                    // sprite30 is highlighted while averaging is on, and the same flag switches
                    // the spectrum paints in drawGraph.
                    if (activity.fftAverageOn) {
                        activity.canvas3.drawBitmap(activity.sprite30Bitmap, activity.resetSamplesLeft, activity.resetSamplesTop, activity.filterPaint);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite30Bitmap, activity.resetSamplesLeft, activity.resetSamplesTop, null);
                    }
                    // The octaveBars pair mirrors the flag that selects bars or curve in
                    // drawGraph.
                    if (activity.octaveBars) {
                        activity.canvas3.drawBitmap(activity.sprite31Bitmap, activity.trainOnLeft, activity.trainOnTop, activity.filterPaint);
                        activity.canvas3.drawBitmap(activity.sprite32Bitmap, activity.trainOffLeft, activity.trainOffTop, null);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite31Bitmap, activity.trainOnLeft, activity.trainOnTop, null);
                        activity.canvas3.drawBitmap(activity.sprite32Bitmap, activity.trainOffLeft, activity.trainOffTop, activity.filterPaint);
                    }
                    if (activity.storeDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite33Bitmap, activity.storeButtonLeft, activity.storeButtonTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.storeDialogPressTime > 500L) {
                            activity.storeDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite33Bitmap, activity.storeButtonLeft, activity.storeButtonTop, null);
                    }
                    if (activity.recallDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite34Bitmap, activity.recallButtonLeft, activity.recallButtonTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.recallDialogPressTime > 500L) {
                            activity.recallDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite34Bitmap, activity.recallButtonLeft, activity.recallButtonTop, null);
                    }
                }
                if (buttonType == 2) {
                    // On the pulse panel, pulseType 0 to 2 highlights one of three buttons; any
                    // other value highlights none.
                    if (activity.pulseType == 0) {
                        activity.canvas3.drawBitmap(activity.sprite35Bitmap, activity.shapeZeroLeft, activity.shapeZeroTop, activity.filterPaint);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite35Bitmap, activity.shapeZeroLeft, activity.shapeZeroTop, null);
                    }
                    if (activity.pulseType == 1) {
                        activity.canvas3.drawBitmap(activity.sprite36Bitmap, activity.shapeOneLeft, activity.shapeOneTop, activity.filterPaint);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite36Bitmap, activity.shapeOneLeft, activity.shapeOneTop, null);
                    }
                    if (activity.pulseType == 2) {
                        activity.canvas3.drawBitmap(activity.sprite37Bitmap, activity.frequencyLeft, activity.frequencyTop, activity.filterPaint);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite37Bitmap, activity.frequencyLeft, activity.frequencyTop, null);
                    }
                    // waveformSine chooses one of a pair, while waveformInvert highlights its
                    // single button only while set.
                    if (activity.waveformSine) {
                        activity.canvas3.drawBitmap(activity.sprite38Bitmap, activity.gateOnLeft, activity.gateOnTop, activity.filterPaint);
                        activity.canvas3.drawBitmap(activity.sprite39Bitmap, activity.gateOffLeft, activity.gateOffTop, null);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite38Bitmap, activity.gateOnLeft, activity.gateOnTop, null);
                        activity.canvas3.drawBitmap(activity.sprite39Bitmap, activity.gateOffLeft, activity.gateOffTop, activity.filterPaint);
                    }
                    if (activity.waveformInvert) {
                        activity.canvas3.drawBitmap(activity.sprite40Bitmap, activity.invertToggleLeft, activity.invertToggleTop, activity.filterPaint);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite40Bitmap, activity.invertToggleLeft, activity.invertToggleTop, null);
                    }
                    // The dialog buttons on this panel use the same 500 ms draw-then-clear
                    // highlight as the settings panel.
                    if (activity.frequencyDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite41Bitmap, activity.frequencyDialogLeft, activity.frequencyDialogTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.frequencyDialogPressTime > 500L) {
                            activity.frequencyDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite41Bitmap, activity.frequencyDialogLeft, activity.frequencyDialogTop, null);
                    }
                    if (activity.chirpFreqDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite42Bitmap, activity.chirpFreqLeft, activity.chirpFreqTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.chirpFreqDialogPressTime > 500L) {
                            activity.chirpFreqDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite42Bitmap, activity.chirpFreqLeft, activity.chirpFreqTop, null);
                    }
                    if (activity.chirpLengthDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite43Bitmap, activity.chirpLengthLeft, activity.chirpLengthTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.chirpLengthDialogPressTime > 500L) {
                            activity.chirpLengthDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite43Bitmap, activity.chirpLengthLeft, activity.chirpLengthTop, null);
                    }
                    // sprite44 is always drawn plain; it has no highlighted state.
                    activity.canvas3.drawBitmap(activity.sprite44Bitmap, activity.panel2Row4ButtonLeft, activity.panel2Row4ButtonTop, null);
                    if (activity.amplitudeDialogPending) {
                        activity.canvas3.drawBitmap(activity.sprite45Bitmap, activity.amplitudeLeft, activity.amplitudeTop, activity.filterPaint);
                        if (System.currentTimeMillis() - activity.amplitudeDialogPressTime > 500L) {
                            activity.amplitudeDialogPending = false;
                        }
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite45Bitmap, activity.amplitudeLeft, activity.amplitudeTop, null);
                    }
                    // envelopeMode 1 and 2 each highlight one button; 0 or any other value leaves
                    // both plain.
                    if (activity.envelopeMode == 1) {
                        activity.canvas3.drawBitmap(activity.sprite46Bitmap, activity.pulseToggleOneLeft, activity.pulseToggleOneTop, activity.filterPaint);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite46Bitmap, activity.pulseToggleOneLeft, activity.pulseToggleOneTop, null);
                    }
                    if (activity.envelopeMode == 2) {
                        activity.canvas3.drawBitmap(activity.sprite47Bitmap, activity.pulseToggleTwoLeft, activity.pulseToggleTwoTop, activity.filterPaint);
                    } else {
                        activity.canvas3.drawBitmap(activity.sprite47Bitmap, activity.pulseToggleTwoLeft, activity.pulseToggleTwoTop, null);
                    }
                }
                if (buttonType == 1) {
                    // Panel 1 prints the sound speed and sampling time as centred values under
                    // their captions.
                    activity.canvas3.drawText("Sound Speed", activity.soundSpeedLabelX, activity.soundSpeedLabelY, activity.greenBarPaint);
                    float speed = activity.speedOfSound;
                    String speedText;
                    // Precision falls as the speed grows: 0.5 gives "0.500 m/s", 5 gives two
                    // decimals, 343.2 gives "343.2 m/s", and 1480 is rounded to "1480 m/s".
                    if (speed < 1F) {
                        speedText = String.format(Locale.getDefault(), "%.3f", speed).concat(" m/s");
                    } else if (speed < 10F) {
                        speedText = String.format(Locale.getDefault(), "%.2f", speed).concat(" m/s");
                    } else if (speed < 1000F) {
                        speedText = String.format(Locale.getDefault(), "%.1f", speed).concat(" m/s");
                    } else {
                        speedText = String.valueOf(Math.round(speed)) + " m/s";
                    }
                    // Centred on soundSpeedCenterX by subtracting half the measured width.
                    float speedHalfWidth = activity.greenBarPaint.measureText(speedText) * 0.5F;
                    activity.canvas3.drawText(speedText, activity.soundSpeedCenterX - speedHalfWidth, activity.soundSpeedValueY, activity.greenBarPaint);
                    activity.canvas3.drawText("Sampling Time", activity.samplingTimeLabelX, activity.samplingTimeLabelY, activity.yellowBarPaint);
                    // samplingDuration is divided by 44100: 4410 gives 0.1, printed as "0.1000 s",
                    // 44100 gives "1.000 s" and 176400 gives "4.00 s".
                    float samplingSeconds = activity.samplingDuration / 44100F;
                    String samplingText;
                    if (samplingSeconds < 0.2D) {
                        samplingText = String.format(Locale.getDefault(), "%.4f", samplingSeconds).concat(" s");
                    } else if (samplingSeconds < 2F) {
                        samplingText = String.format(Locale.getDefault(), "%.3f", samplingSeconds).concat(" s");
                    } else {
                        samplingText = String.format(Locale.getDefault(), "%.2f", samplingSeconds).concat(" s");
                    }
                    float samplingHalfWidth = activity.yellowBarPaint.measureText(samplingText) * 0.5F;
                    activity.canvas3.drawText(samplingText, activity.samplingTimeCenterX - samplingHalfWidth, activity.samplingTimeValueY, activity.yellowBarPaint);
                }
                if (buttonType == 2) {
                    // start frequency label
                    float freqLow = activity.freqLow;
                    String freqText;
                    // Precision falls as the frequency grows: 50 uses %.3f, 440 %.2f and 4400
                    // %.1f, and 12000 or more is rounded to an integer ("f = 12000 Hz").
                    if (freqLow < 100F) {
                        freqText = LabelFormatter.formatLabel(Locale.getDefault(), "%.3f", new Object[]{activity.freqLow}, new StringBuilder("f = "), " Hz");
                    } else if (freqLow < 1000F) {
                        freqText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{activity.freqLow}, new StringBuilder("f = "), " Hz");
                    } else if (freqLow < 10000F) {
                        freqText = LabelFormatter.formatLabel(Locale.getDefault(), "%.1f", new Object[]{activity.freqLow}, new StringBuilder("f = "), " Hz");
                    } else {
                        freqText = "f = " + String.valueOf(Math.round(activity.freqLow)) + " Hz";
                    }
                    // The start frequency and the count are left-aligned at freqTextLeftX, and the
                    // end frequency and length are right-aligned to freqTextRightX.
                    activity.canvas3.drawText(freqText, activity.freqTextLeftX, activity.freqTextY, activity.lavenderBarPaint);
                    // end frequency label
                    float freqHigh = activity.freqHigh;
                    String freqHighText;
                    if (freqHigh < 100F) {
                        freqHighText = LabelFormatter.formatLabel(Locale.getDefault(), "%.3f", new Object[]{activity.freqHigh}, new StringBuilder("f2 = "), " Hz");
                    } else if (freqHigh < 1000F) {
                        freqHighText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{activity.freqHigh}, new StringBuilder("f2 = "), " Hz");
                    } else if (freqHigh < 10000F) {
                        freqHighText = LabelFormatter.formatLabel(Locale.getDefault(), "%.1f", new Object[]{activity.freqHigh}, new StringBuilder("f2 = "), " Hz");
                    } else {
                        freqHighText = "f2 = " + String.valueOf(Math.round(activity.freqHigh)) + " Hz";
                    }
                    float freqHighWidth = activity.roseBarPaint.measureText(freqHighText);
                    activity.canvas3.drawText(freqHighText, activity.freqTextRightX - freqHighWidth, activity.freqTextY, activity.roseBarPaint);
                    // trainCount is rounded to a whole number.
                    String countText = "Count = " + String.valueOf(Math.round(activity.trainCount));
                    activity.canvas3.drawText(countText, activity.freqTextLeftX, activity.countTextY, activity.countTextPaint);
                    // Multiplying by 2.2675737e-05 equals dividing by 44100 to float precision,
                    // the same divisor used for the sampling time; a chirpDuration of 4410 gives
                    // 0.1.
                    float chirpSeconds = activity.chirpDuration * 2.2675737e-05F;
                    String lengthText = LabelFormatter.formatLabel(Locale.getDefault(), "%.3f", new Object[]{chirpSeconds}, new StringBuilder("Length = "), " s");
                    float lengthWidth = activity.oliveBarPaint.measureText(lengthText);
                    activity.canvas3.drawText(lengthText, activity.freqTextRightX - lengthWidth, activity.countTextY, activity.oliveBarPaint);
                    // ---------- output box
                    activity.canvas3.drawRect(activity.outputLeft, activity.outputTop, activity.outputLeft + activity.sliderTrackWidth, activity.outputTop + activity.sliderTrackHeight, activity.lightBluePaint);
                    // outputStepX sets the horizontal spacing, so sliderSteps points span
                    // (sliderSteps - 1) × outputStepX pixels from outputLeft.
                    float baseX2 = activity.outputLeft;
                    // The output preview joins consecutive buffer values as y coordinates; with
                    // sliderSteps below 2 nothing is drawn.
                    for (int i = 1; i < activity.sliderSteps; i++) {
                        activity.canvas3.drawLine(baseX2, activity.outputPreview[i - 1], baseX2 + activity.outputStepX, activity.outputPreview[i], activity.limeBarPaint);
                        baseX2 += activity.outputStepX;
                    }
                }
                // ---------- first plot
                if (activity.graph1RangeOn && activity.echoCountA > 2) {
                    float starts = activity.echoDetectStartSample * 2.2675737e-05F;
                    float stops = activity.echoDetectEndSample * 2.2675737e-05F;
                    String startText;
                    if (activity.distanceMode) {
                        startText = LabelFormatter.formatLabel(Locale.getDefault(), "%.3f", new Object[]{activity.speedOfSound * starts}, new StringBuilder("Start = "), " m");
                    } else {
                        startText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{starts * 1000F}, new StringBuilder("Start = "), " ms");
                    }
                    activity.canvas3.drawText(startText, activity.firstPlotLeft, activity.firstTextY, activity.skyBluePaint);
                    String endText;
                    if (activity.distanceMode) {
                        endText = LabelFormatter.formatLabel(Locale.getDefault(), "%.3f", new Object[]{activity.speedOfSound * stops}, new StringBuilder("End = "), " m");
                    } else {
                        endText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{stops * 1000F}, new StringBuilder("End = "), " ms");
                    }
                    float endWidth = activity.aquaGreenPaint.measureText(endText);
                    // The end text is right-aligned to the plot's right edge and may use its own
                    // baseline, firstTextEndY.
                    activity.canvas3.drawText(endText, activity.firstPlotLeft + activity.firstPlotWidth - endWidth, activity.firstTextEndY, activity.aquaGreenPaint);
                } else {
                    String pulseText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{activity.pulseThresholdPercent}, new StringBuilder("Pulse Level = "), "%");
                    activity.canvas3.drawText(pulseText, activity.firstPlotLeft, activity.firstTextY, activity.pinkPaint);
                    String echoText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{activity.echoThresholdPercent}, new StringBuilder("Echo Level = "), "%");
                    float echoWidth = activity.goldPaint.measureText(echoText);
                    activity.canvas3.drawText(echoText, activity.firstPlotLeft + activity.firstPlotWidth - echoWidth, activity.firstTextEndY, activity.goldPaint);
                }
                // The outer frame is drawn before the grid, so the grid lines lie over it.
                activity.canvas3.drawRect(activity.firstPlotLeft, activity.firstPlotTop, activity.firstPlotLeft + activity.firstPlotWidth, activity.firstPlotBottom, activity.outerRingPaint);
                // Draws twenty rows of 5 % of the height. Every fifth line, at each quarter, uses
                // the brighter arcPaint, matching the five gain labels placed at quarter heights
                // below.
                float vStep = activity.firstPlotHeight * 0.05F;
                float vDivider = activity.firstPlotTop;
                for (int i = 1; i < 20; i++) {
                    vDivider += vStep;
                    if (i % 5 == 0) {
                        activity.canvas3.drawLine(activity.firstPlotLeft, vDivider, activity.firstPlotLeft + activity.firstPlotWidth, vDivider, activity.arcPaint);
                    } else {
                        activity.canvas3.drawLine(activity.firstPlotLeft, vDivider, activity.firstPlotLeft + activity.firstPlotWidth, vDivider, activity.arcShadowPaint);
                    }
                }
                // 32 columns with every fourth line bright give eight major time divisions across
                // the plot.
                float hStep = activity.firstPlotWidth / 32F;
                float hDivider = activity.firstPlotLeft;
                for (int i = 1; i < 32; i++) {
                    hDivider += hStep;
                    if (i % 4 == 0) {
                        activity.canvas3.drawLine(hDivider, activity.firstPlotTop, hDivider, activity.firstPlotBottom, activity.arcPaint);
                    } else {
                        activity.canvas3.drawLine(hDivider, activity.firstPlotTop, hDivider, activity.firstPlotBottom, activity.arcShadowPaint);
                    }
                }
                // Label format by gainMode: 0 to 3 and 5 use "%3.0f"; 4, 6 and 8 use "%.1f"; 10
                // and 12 use "%.3f"; 7, 9, 11 and any value above 12 use "%.2f".
                int gainMode = activity.gainMode;
                String gainFormat;
                if (gainMode != 8 && gainMode != 6 && gainMode != 4) {
                    gainFormat = "%.2f";
                } else {
                    gainFormat = "%.1f";
                }
                if (gainMode < 4 || gainMode == 5) {
                    gainFormat = "%3.0f";
                }
                if (gainMode == 10 || gainMode == 12) {
                    gainFormat = "%.3f";
                }
                // Labels run from +100/graph1Max at the top to -100/graph1Max at the bottom in
                // quarter-height steps of 50/graph1Max; graph1Max 2 gives 50, 25, 0, -25 and -50.
                float gainHeight = activity.firstPlotHeight * 0.25F;
                float gainTop = activity.firstPlotTop;
                // bottomLabel is not drawn by this plot; the echo history scale reads it later, as
                // "0%" unless mapMode is nonzero.
                String bottomLabel = "0%";
                // longer labels use the smaller paint
                Paint gainPaint = gainMode > 9 ? activity.smallLabelPaint : activity.greenLabelPaint;
                // Each label is right-aligned 5 px left of the plot, and scaleG × 0.35 lowers the
                // baseline to sit the text on its grid line.
                String gainValue = String.format(Locale.getDefault(), gainFormat, 100F / activity.graph1Max).concat("%");
                float radius = gainPaint.measureText(gainValue);
                activity.canvas3.drawText(gainValue, activity.firstPlotLeft - radius - 5F, activity.scaleG * 0.35F + gainTop, gainPaint);
                gainTop += gainHeight;
                gainValue = String.format(Locale.getDefault(), gainFormat, 50F / activity.graph1Max).concat("%");
                radius = gainPaint.measureText(gainValue);
                activity.canvas3.drawText(gainValue, activity.firstPlotLeft - radius - 5F, activity.scaleG * 0.35F + gainTop, gainPaint);
                gainTop += gainHeight;
                radius = gainPaint.measureText("0%");
                activity.canvas3.drawText("0%", activity.firstPlotLeft - radius - 5F, activity.scaleG * 0.35F + gainTop, gainPaint);
                gainTop += gainHeight;
                gainValue = String.format(Locale.getDefault(), gainFormat, -50F / activity.graph1Max).concat("%");
                radius = gainPaint.measureText(gainValue);
                activity.canvas3.drawText(gainValue, activity.firstPlotLeft - radius - 5F, activity.scaleG * 0.35F + gainTop, gainPaint);
                gainTop += gainHeight;
                gainValue = String.format(Locale.getDefault(), gainFormat, -100F / activity.graph1Max).concat("%");
                radius = gainPaint.measureText(gainValue);
                activity.canvas3.drawText(gainValue, activity.firstPlotLeft - radius - 5F, activity.scaleG * 0.35F + gainTop, gainPaint);
                activity.path.reset();
                // gainMode 0 to 12 selects a per-division text from "50" down to "0.005"; a value
                // outside that range leaves only " %/div". The text is drawn rotated on a vertical
                // path centred on secondPlotTop, scaleG × 1.1 right of firstTrackLeft.
                float gainTextX = activity.scaleG * 1.1F + activity.firstTrackLeft;
                String gainText = activity.gainMode == 0 ? "50" : "";
                if (activity.gainMode == 1) {
                    gainText = gainText.concat("25");
                }
                if (activity.gainMode == 2) {
                    gainText = LabelFormatter.concat(gainText, "10");
                }
                if (activity.gainMode == 3) {
                    gainText = LabelFormatter.concat(gainText, "5");
                }
                if (activity.gainMode == 4) {
                    gainText = LabelFormatter.concat(gainText, "2.5");
                }
                if (activity.gainMode == 5) {
                    gainText = LabelFormatter.concat(gainText, "1");
                }
                if (activity.gainMode == 6) {
                    gainText = LabelFormatter.concat(gainText, "0.5");
                }
                if (activity.gainMode == 7) {
                    gainText = LabelFormatter.concat(gainText, "0.25");
                }
                if (activity.gainMode == 8) {
                    gainText = LabelFormatter.concat(gainText, "0.1");
                }
                if (activity.gainMode == 9) {
                    gainText = LabelFormatter.concat(gainText, "0.05");
                }
                if (activity.gainMode == 10) {
                    gainText = LabelFormatter.concat(gainText, "0.025");
                }
                if (activity.gainMode == 11) {
                    gainText = LabelFormatter.concat(gainText, "0.010");
                }
                if (activity.gainMode == 12) {
                    gainText = LabelFormatter.concat(gainText, "0.005");
                }
                gainText = LabelFormatter.concat(gainText, " %/div");
                radius = activity.ringPaint.measureText(gainText) * 0.5F;
                activity.path.moveTo(gainTextX, activity.secondPlotTop + radius);
                activity.path.lineTo(gainTextX, activity.secondPlotTop - radius * 1.1F);
                activity.canvas3.drawTextOnPath(gainText, activity.path, 0F, 0F, activity.ringPaint);
                // The up arrow is orange for 250 ms after a press, gray at the end of the range
                // (gainMode 0), and drawn normally otherwise.
                if (activity.gainUpPressed) {
                    activity.canvas3.drawText("▲", activity.gainUpX, activity.gainUpY, activity.orangeTextPaint);
                    if (System.currentTimeMillis() - activity.gainUpPressTime > 250L) {
                        activity.gainUpPressed = false;
                    }
                } else if (activity.gainMode == 0) {
                    activity.canvas3.drawText("▲", activity.gainUpX, activity.gainUpY, activity.grayTextPaint);
                } else {
                    activity.canvas3.drawText("▲", activity.gainUpX, activity.gainUpY, activity.gridTextPaint);
                }
                // The down arrow follows the same rule, gray once gainMode is 12 or more.
                if (activity.gainDownPressed) {
                    activity.canvas3.drawText("▼", activity.gainDownX, activity.gainDownY, activity.orangeTextPaint);
                    if (System.currentTimeMillis() - activity.gainDownPressTime > 250L) {
                        activity.gainDownPressed = false;
                    }
                } else if (activity.gainMode >= 12) {
                    activity.canvas3.drawText("▼", activity.gainDownX, activity.gainDownY, activity.grayTextPaint);
                } else {
                    activity.canvas3.drawText("▼", activity.gainDownX, activity.gainDownY, activity.gridTextPaint);
                }
                // graph1StartIndex is converted with the 1/44100 factor written as a double; 882
                // gives 0.02, shown as "20.00 ms" or, with speedOfSound 340, "6.800 m".
                float startSeconds = (float) (activity.graph1StartIndex * 2.2675736545352265e-05);
                String startTimeText = activity.distanceMode
                        ? String.format(Locale.getDefault(), "%.3f", activity.speedOfSound * startSeconds).concat(" m")
                        : String.format(Locale.getDefault(), "%.2f", startSeconds * 1000F).concat(" ms");
                activity.canvas3.drawText(startTimeText, activity.firstPlotLeft, activity.scaleG * 1.15F + activity.firstPlotBottom, activity.greenLabelPaint);
                // In distance mode the per-division length is speedOfSound × graph1Scale / 1000,
                // so 340 and 5 give "1.700 m/div". Otherwise precision follows graph1ScaleMode:
                // mode 0 two decimals, modes 1 to 3 one decimal, higher modes a whole number. The
                // text is centred at 72 % of the plot width.
                if (activity.distanceMode) {
                    String scaleText = String.format(Locale.getDefault(), "%.3f", activity.speedOfSound * activity.graph1Scale * 0.001F).concat(" m/div");
                    radius = activity.smallLabelPaint.measureText(scaleText) * 0.5F;
                    activity.canvas3.drawText(scaleText, activity.firstPlotWidth * 0.72F + activity.firstPlotLeft - radius, activity.scaleG * 1.15F + activity.firstPlotBottom, activity.smallLabelPaint);
                } else {
                    String scaleText;
                    if (activity.graph1ScaleMode == 0) {
                        scaleText = String.format(Locale.getDefault(), "%.2f", activity.graph1Scale).concat(" ms/div");
                    } else if (activity.graph1ScaleMode < 4) {
                        scaleText = String.format(Locale.getDefault(), "%.1f", activity.graph1Scale).concat(" ms/div");
                    } else {
                        scaleText = String.valueOf((int) activity.graph1Scale) + " ms/div";
                    }
                    radius = activity.greenLabelPaint.measureText(scaleText) * 0.5F;
                    activity.canvas3.drawText(scaleText, activity.firstPlotWidth * 0.72F + activity.firstPlotLeft - radius, activity.scaleG * 1.15F + activity.firstPlotBottom, activity.greenLabelPaint);
                }
                // The time arrows use the same press timing as the gain arrows; right turns gray
                // at graph1ScaleMode 13 and left at 0.
                if (activity.timeUpPressed) {
                    activity.canvas3.drawText("▶", activity.timeRightX, activity.timeRightY, activity.orangeLabelPaint);
                    if (System.currentTimeMillis() - activity.timeUpPressTime > 250L) {
                        activity.timeUpPressed = false;
                    }
                } else if (activity.graph1ScaleMode == 13) {
                    activity.canvas3.drawText("▶", activity.timeRightX, activity.timeRightY, activity.grayLabelPaint);
                } else {
                    activity.canvas3.drawText("▶", activity.timeRightX, activity.timeRightY, activity.arrowLabelPaint);
                }
                if (activity.timeDownPressed) {
                    activity.canvas3.drawText("◀", activity.timeLeftX, activity.timeLeftY, activity.orangeLabelPaint);
                    if (System.currentTimeMillis() - activity.timeDownPressTime > 250L) {
                        activity.timeDownPressed = false;
                    }
                } else if (activity.graph1ScaleMode == 0) {
                    activity.canvas3.drawText("◀", activity.timeLeftX, activity.timeLeftY, activity.grayLabelPaint);
                } else {
                    activity.canvas3.drawText("◀", activity.timeLeftX, activity.timeLeftY, activity.arrowLabelPaint);
                }
                // older traces fade, the newest one is drawn up to its current progress
                int bufferIndex = activity.currentBuffer + 1;
                if (bufferIndex >= activity.bufferLength) {
                    bufferIndex = 0;
                }
                for (int trace = 0; trace < activity.bufferLength; trace++) {
                    // Earlier traces are more transparent: the first drawn gets alpha 127 and the
                    // second 254. The last trace uses liveTracePaint instead.
                    activity.historyTracePaint.setAlpha(trace * 127 + 127);
                    float traceX = activity.firstPlotLeft + 1F;
                    float halfHeight = activity.firstPlotHeight * 0.5F;
                    // Samples are scaled by 1/32768 and by graph1Max into half the plot height
                    // around secondPlotTop, which acts as this plot's zero line, and are clamped
                    // to the plot box. Example: 16384 with graph1Max 1 and halfHeight 100 lands 50
                    // px above the zero line.
                    float previousY = activity.secondPlotTop - activity.graph1Max * activity.firstTraceHistory[0][bufferIndex] / 32768F * halfHeight;
                    if (previousY <= activity.firstPlotTop) {
                        previousY = activity.firstPlotTop;
                    }
                    if (previousY > activity.firstPlotBottom) {
                        previousY = activity.firstPlotBottom;
                    }
                    int sample = 0;
                    // Each step draws a one-pixel-wide segment from traceX to traceX + 1 and then
                    // moves traceX by traceStepX; firstTraceLength samples give firstTraceLength -
                    // 1 segments.
                    while (sample < activity.firstTraceLength - 1) {
                        sample++;
                        float nextY = activity.secondPlotTop - activity.firstTraceHistory[sample][bufferIndex] / 32768F * activity.graph1Max * (activity.firstPlotHeight * 0.5F);
                        if (nextY <= activity.firstPlotTop) {
                            nextY = activity.firstPlotTop;
                        }
                        if (nextY > activity.firstPlotBottom) {
                            nextY = activity.firstPlotBottom;
                        }
                        // The newest trace is drawn only up to leftLimit, so it grows
                        // across the plot as samples arrive.
                        if (trace == activity.bufferLength - 1) {
                            // Samples past leftLimit are skipped for the live trace only, while
                            // the earlier traces are always drawn in full.
                            if (sample <= activity.leftLimit) {
                                activity.canvas3.drawLine(traceX, previousY, traceX + 1F, nextY, activity.liveTracePaint);
                            }
                        } else {
                            activity.canvas3.drawLine(traceX, previousY, traceX + 1F, nextY, activity.historyTracePaint);
                        }
                        traceX += activity.traceStepX;
                        previousY = nextY;
                    }
                    bufferIndex++;
                    if (bufferIndex >= activity.bufferLength) {
                        bufferIndex = 0;
                    }
                }
                // Threshold lines use the trace scale, so a line sits where a sample at that
                // percentage of full scale would; 50 % with graph1Max 1 and halfPlot 100 is 50 px
                // above zero. The unclamped y is written to the activity first and then clamped
                // there, so pulseLineY and echoLineY end inside the plot box.
                float zeroY = activity.secondPlotTop;
                float halfPlot = activity.firstPlotHeight * 0.5F;
                float plotMax = activity.graph1Max;
                float pulseY = activity.pulseLineY = zeroY - activity.pulseThresholdPercent / 100F * plotMax * halfPlot;
                float echoY = activity.echoLineY = zeroY - activity.echoThresholdPercent / 100F * plotMax * halfPlot;
                float plotTop = activity.firstPlotTop;
                if (pulseY < plotTop) {
                    activity.pulseLineY = plotTop;
                }
                float plotBottom = activity.firstPlotBottom;
                if (activity.pulseLineY > plotBottom) {
                    activity.pulseLineY = plotBottom;
                }
                if (echoY < plotTop) {
                    activity.echoLineY = plotTop;
                }
                if (activity.echoLineY > plotBottom) {
                    activity.echoLineY = plotBottom;
                }
                // Marker x comes from the echo-detect sample positions relative to the visible
                // range graph1StartIndex to graph1EndIndex, clamped to the plot. Example: start 0,
                // end 4410, width 800 and echoDetectStartSample 441 give 80 px right of plotLeft.
                // The second plot overwrites these activity fields when it is drawn.
                float plotLeft = activity.firstPlotLeft;
                float startIndex = activity.graph1StartIndex;
                float indexSpan = activity.graph1EndIndex - startIndex;
                float plotWidth = activity.firstPlotWidth;
                float startX = activity.startMarkerX = (activity.echoDetectStartSample - startIndex) / indexSpan * plotWidth + plotLeft;
                float endX = activity.endMarkerX = (activity.echoDetectEndSample - startIndex) / indexSpan * plotWidth + plotLeft;
                if (startX < plotLeft) {
                    activity.startMarkerX = plotLeft;
                }
                float plotRight = plotLeft + plotWidth;
                if (activity.startMarkerX > plotRight) {
                    activity.startMarkerX = plotRight;
                }
                if (endX < plotLeft) {
                    activity.endMarkerX = plotLeft;
                }
                if (activity.endMarkerX > plotRight) {
                    activity.endMarkerX = plotRight;
                }
                // echoCountA picks which element glows: 1 the pulse line, 2 the echo line, 3 the
                // start marker, any other nonzero value the end marker, and 0 or range off
                // nothing. Each glow stacks outer, inner and core paints on the same line.
                if (activity.graph1RangeOn && activity.echoCountA == 1) {
                    // Markers are drawn as two halves split at the zero line. Later segments cover
                    // earlier ones, so the start marker is on top in the upper half and the end
                    // marker in the lower half.
                    activity.canvas3.drawLine(activity.startMarkerX, zeroY, activity.startMarkerX, plotBottom, activity.startMarkerPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.firstPlotTop, activity.endMarkerX, activity.secondPlotTop, activity.endMarkerPaint);
                    activity.canvas3.drawLine(activity.startMarkerX, activity.firstPlotTop, activity.startMarkerX, activity.secondPlotTop, activity.startMarkerPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.secondPlotTop, activity.endMarkerX, activity.firstPlotBottom, activity.endMarkerPaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.pulseLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.pulseLineY, activity.pulseGlowOuterPaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.pulseLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.pulseLineY, activity.pulseGlowInnerPaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.pulseLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.pulseLineY, activity.pulseLinePaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.echoLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.echoLineY, activity.echoLinePaint);
                } else if (activity.graph1RangeOn && activity.echoCountA == 2) {
                    activity.canvas3.drawLine(activity.startMarkerX, zeroY, activity.startMarkerX, plotBottom, activity.startMarkerPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.firstPlotTop, activity.endMarkerX, activity.secondPlotTop, activity.endMarkerPaint);
                    activity.canvas3.drawLine(activity.startMarkerX, activity.firstPlotTop, activity.startMarkerX, activity.secondPlotTop, activity.startMarkerPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.secondPlotTop, activity.endMarkerX, activity.firstPlotBottom, activity.endMarkerPaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.echoLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.echoLineY, activity.echoGlowOuterPaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.echoLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.echoLineY, activity.echoGlowInnerPaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.echoLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.echoLineY, activity.echoLinePaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.pulseLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.pulseLineY, activity.pulseLinePaint);
                } else if (activity.graph1RangeOn && activity.echoCountA == 3) {
                    // The threshold lines are split at the middle of the plot. The drawing order
                    // puts pulse over echo on the left half and echo over pulse on the right, so
                    // both stay visible where they overlap.
                    float midX = plotWidth * 0.5F + plotLeft;
                    activity.canvas3.drawLine(midX, activity.pulseLineY, plotRight, activity.pulseLineY, activity.pulseLinePaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.echoLineY, midX, activity.echoLineY, activity.echoLinePaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.pulseLineY, midX, activity.pulseLineY, activity.pulseLinePaint);
                    activity.canvas3.drawLine(midX, activity.echoLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.echoLineY, activity.echoLinePaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.firstPlotTop, activity.endMarkerX, activity.firstPlotBottom, activity.endMarkerPaint);
                    activity.canvas3.drawLine(activity.startMarkerX, activity.firstPlotTop, activity.startMarkerX, activity.firstPlotBottom, activity.startGlowOuterPaint);
                    activity.canvas3.drawLine(activity.startMarkerX, activity.firstPlotTop, activity.startMarkerX, activity.firstPlotBottom, activity.startGlowInnerPaint);
                    activity.canvas3.drawLine(activity.startMarkerX, activity.firstPlotTop, activity.startMarkerX, activity.firstPlotBottom, activity.startMarkerPaint);
                } else if (activity.graph1RangeOn && activity.echoCountA != 0) {
                    float midX = plotWidth * 0.5F + plotLeft;
                    activity.canvas3.drawLine(midX, activity.pulseLineY, plotRight, activity.pulseLineY, activity.pulseLinePaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.echoLineY, midX, activity.echoLineY, activity.echoLinePaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.pulseLineY, midX, activity.pulseLineY, activity.pulseLinePaint);
                    activity.canvas3.drawLine(midX, activity.echoLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.echoLineY, activity.echoLinePaint);
                    activity.canvas3.drawLine(activity.startMarkerX, activity.firstPlotTop, activity.startMarkerX, activity.firstPlotBottom, activity.startMarkerPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.firstPlotTop, activity.endMarkerX, activity.firstPlotBottom, activity.endGlowOuterPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.firstPlotTop, activity.endMarkerX, activity.firstPlotBottom, activity.endGlowInnerPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.firstPlotTop, activity.endMarkerX, activity.firstPlotBottom, activity.endMarkerPaint);
                } else {
                    activity.canvas3.drawLine(activity.startMarkerX, zeroY, activity.startMarkerX, plotBottom, activity.startMarkerPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.firstPlotTop, activity.endMarkerX, activity.secondPlotTop, activity.endMarkerPaint);
                    activity.canvas3.drawLine(activity.startMarkerX, activity.firstPlotTop, activity.startMarkerX, activity.secondPlotTop, activity.startMarkerPaint);
                    activity.canvas3.drawLine(activity.endMarkerX, activity.secondPlotTop, activity.endMarkerX, activity.firstPlotBottom, activity.endMarkerPaint);
                    float leftNow = activity.firstPlotLeft;
                    float widthNow = activity.firstPlotWidth;
                    float midX = widthNow * 0.5F + leftNow;
                    activity.canvas3.drawLine(midX, activity.pulseLineY, leftNow + widthNow, activity.pulseLineY, activity.pulseLinePaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.echoLineY, midX, activity.echoLineY, activity.echoLinePaint);
                    activity.canvas3.drawLine(activity.firstPlotLeft, activity.pulseLineY, midX, activity.pulseLineY, activity.pulseLinePaint);
                    activity.canvas3.drawLine(midX, activity.echoLineY, activity.firstPlotLeft + activity.firstPlotWidth, activity.echoLineY, activity.echoLinePaint);
                }
                // While busy, a square half a scaleG wide is drawn just right of the plot's
                // top-right corner.
                if (activity.busy) {
                    float indicatorLeft = activity.firstPlotLeft + activity.firstPlotWidth;
                    float unit = activity.scaleG;
                    float indicatorTop = activity.firstPlotTop;
                    activity.canvas3.drawRect(0.3F * unit + indicatorLeft, 0.15F * unit + indicatorTop, 0.8F * unit + indicatorLeft, unit * 0.65F + indicatorTop, activity.levelIndicatorPaint);
                }
                // The spectrum is drawn after the first plot and only on panel 0 with oscType 1,
                // into the same locked canvas3.
                if (oscType == 1 && buttonType == 0) {
                    drawGraph();
                }
                // ---------- second plot
                if (oscType == 2 && buttonType == 0) {
                    // Repeats the first plot's layout with the graph2 fields, secondTraceHistory,
                    // graph2Middle as the zero line and rightLimit for the live trace; the header
                    // choice uses echoCountB.
                    if (activity.graph2RangeOn && activity.echoCountB > 2) {
                        float starts = activity.echoDetectStartSample * 2.2675737e-05F;
                        float stops = activity.echoDetectEndSample * 2.2675737e-05F;
                        String startText;
                        if (activity.distanceMode) {
                            startText = LabelFormatter.formatLabel(Locale.getDefault(), "%.3f", new Object[]{activity.speedOfSound * starts}, new StringBuilder("Start = "), " m");
                        } else {
                            startText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{starts * 1000F}, new StringBuilder("Start = "), " ms");
                        }
                        activity.canvas3.drawText(startText, activity.graph2Left, activity.graph2TextY, activity.skyBluePaint);
                        String endText;
                        if (activity.distanceMode) {
                            endText = LabelFormatter.formatLabel(Locale.getDefault(), "%.3f", new Object[]{activity.speedOfSound * stops}, new StringBuilder("End = "), " m");
                        } else {
                            endText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{stops * 1000F}, new StringBuilder("End = "), " ms");
                        }
                        float endWidth = activity.aquaGreenPaint.measureText(endText);
                        activity.canvas3.drawText(endText, activity.graph2Left + activity.graph2Width - endWidth, activity.graph2TextEndY, activity.aquaGreenPaint);
                    } else {
                        String pulseText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{activity.pulseThresholdPercent}, new StringBuilder("Pulse Level = "), "%");
                        activity.canvas3.drawText(pulseText, activity.graph2Left, activity.graph2TextY, activity.pinkPaint);
                        String echoText = LabelFormatter.formatLabel(Locale.getDefault(), "%.2f", new Object[]{activity.echoThresholdPercent}, new StringBuilder("Echo Level = "), "%");
                        float echoWidth = activity.goldPaint.measureText(echoText);
                        activity.canvas3.drawText(echoText, activity.graph2Left + activity.graph2Width - echoWidth, activity.graph2TextEndY, activity.goldPaint);
                    }
                    activity.canvas3.drawRect(activity.graph2Left, activity.graph2Top, activity.graph2Left + activity.graph2Width, activity.graph2Bottom, activity.outerRingPaint);
                    float graph2VStep = activity.graph2Height * 0.05F;
                    float graph2VDivider = activity.graph2Top;
                    for (int i = 1; i < 20; i++) {
                        graph2VDivider += graph2VStep;
                        if (i % 5 == 0) {
                            activity.canvas3.drawLine(activity.graph2Left, graph2VDivider, activity.graph2Left + activity.graph2Width, graph2VDivider, activity.arcPaint);
                        } else {
                            activity.canvas3.drawLine(activity.graph2Left, graph2VDivider, activity.graph2Left + activity.graph2Width, graph2VDivider, activity.arcShadowPaint);
                        }
                    }
                    float graph2HStep = activity.graph2Width / 32F;
                    float graph2HDivider = activity.graph2Left;
                    for (int i = 1; i < 32; i++) {
                        graph2HDivider += graph2HStep;
                        if (i % 4 == 0) {
                            activity.canvas3.drawLine(graph2HDivider, activity.graph2Top, graph2HDivider, activity.graph2Bottom, activity.arcPaint);
                        } else {
                            activity.canvas3.drawLine(graph2HDivider, activity.graph2Top, graph2HDivider, activity.graph2Bottom, activity.arcShadowPaint);
                        }
                    }
                    // Same format table as the first plot, keyed on graph2GainMode.
                    int graph2GainMode = activity.graph2GainMode;
                    String graph2Format;
                    if (graph2GainMode != 8 && graph2GainMode != 6 && graph2GainMode != 4) {
                        graph2Format = "%.2f";
                    } else {
                        graph2Format = "%.1f";
                    }
                    if (graph2GainMode < 4 || graph2GainMode == 5) {
                        graph2Format = "%3.0f";
                    }
                    if (graph2GainMode == 10 || graph2GainMode == 12) {
                        graph2Format = "%.3f";
                    }
                    float graph2LabelStep = activity.graph2Height * 0.25F;
                    float graph2LabelTop = activity.graph2Top;
                    Paint graph2LabelPaint = graph2GainMode > 9 ? activity.smallLabelPaint : activity.greenLabelPaint;
                    // Quarter-height labels of 50/graph2Max each, from +100/graph2Max at graph2Top
                    // down to -100/graph2Max.
                    String graph2Value = String.format(Locale.getDefault(), graph2Format, 100F / activity.graph2Max).concat("%");
                    float graph2LabelWidth = graph2LabelPaint.measureText(graph2Value);
                    activity.canvas3.drawText(graph2Value, activity.graph2Left - graph2LabelWidth - 5F, activity.scaleG * 0.35F + graph2LabelTop, graph2LabelPaint);
                    graph2LabelTop += graph2LabelStep;
                    graph2Value = String.format(Locale.getDefault(), graph2Format, 50F / activity.graph2Max).concat("%");
                    graph2LabelWidth = graph2LabelPaint.measureText(graph2Value);
                    activity.canvas3.drawText(graph2Value, activity.graph2Left - graph2LabelWidth - 5F, activity.scaleG * 0.35F + graph2LabelTop, graph2LabelPaint);
                    graph2LabelTop += graph2LabelStep;
                    graph2LabelWidth = graph2LabelPaint.measureText("0%");
                    activity.canvas3.drawText("0%", activity.graph2Left - graph2LabelWidth - 5F, activity.scaleG * 0.35F + graph2LabelTop, graph2LabelPaint);
                    graph2LabelTop += graph2LabelStep;
                    graph2Value = String.format(Locale.getDefault(), graph2Format, -50F / activity.graph2Max).concat("%");
                    graph2LabelWidth = graph2LabelPaint.measureText(graph2Value);
                    activity.canvas3.drawText(graph2Value, activity.graph2Left - graph2LabelWidth - 5F, activity.scaleG * 0.35F + graph2LabelTop, graph2LabelPaint);
                    graph2LabelTop += graph2LabelStep;
                    graph2Value = String.format(Locale.getDefault(), graph2Format, -100F / activity.graph2Max).concat("%");
                    graph2LabelWidth = graph2LabelPaint.measureText(graph2Value);
                    activity.canvas3.drawText(graph2Value, activity.graph2Left - graph2LabelWidth - 5F, activity.scaleG * 0.35F + graph2LabelTop, graph2LabelPaint);
                    float graph2StartSeconds = (float) (activity.graph2StartIndex * 2.2675736545352265e-05);
                    String graph2StartText = activity.distanceMode
                            ? String.format(Locale.getDefault(), "%.3f", activity.speedOfSound * graph2StartSeconds).concat(" m")
                            : String.format(Locale.getDefault(), "%.2f", graph2StartSeconds * 1000F).concat(" ms");
                    activity.canvas3.drawText(graph2StartText, activity.graph2Left, activity.scaleG * 1.15F + activity.graph2Bottom, activity.greenLabelPaint);
                    activity.path.reset();
                    // The per-division caption is rotated on a vertical path centred on
                    // graph2Middle, scaleG × 1.1 right of secondTrackLeft.
                    float graph2GainTextX = activity.scaleG * 1.1F + activity.secondTrackLeft;
                    String graph2GainText = activity.graph2GainMode == 0 ? "50" : "";
                    if (activity.graph2GainMode == 1) {
                        graph2GainText = graph2GainText.concat("25");
                    }
                    if (activity.graph2GainMode == 2) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "10");
                    }
                    if (activity.graph2GainMode == 3) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "5");
                    }
                    if (activity.graph2GainMode == 4) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "2.5");
                    }
                    if (activity.graph2GainMode == 5) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "1");
                    }
                    if (activity.graph2GainMode == 6) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "0.5");
                    }
                    if (activity.graph2GainMode == 7) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "0.25");
                    }
                    if (activity.graph2GainMode == 8) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "0.1");
                    }
                    if (activity.graph2GainMode == 9) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "0.05");
                    }
                    if (activity.graph2GainMode == 10) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "0.025");
                    }
                    if (activity.graph2GainMode == 11) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "0.01");
                    }
                    if (activity.graph2GainMode == 12) {
                        graph2GainText = LabelFormatter.concat(graph2GainText, "0.005");
                    }
                    graph2GainText = LabelFormatter.concat(graph2GainText, " %/div");
                    float graph2GainHalf = activity.ringPaint.measureText(graph2GainText) * 0.5F;
                    activity.path.moveTo(graph2GainTextX, activity.graph2Middle + graph2GainHalf);
                    activity.path.lineTo(graph2GainTextX, activity.graph2Middle - graph2GainHalf * 1.1F);
                    activity.canvas3.drawTextOnPath(graph2GainText, activity.path, 0F, 0F, activity.ringPaint);
                    // The arrows follow the first plot's rules: orange for 250 ms after a press,
                    // gray at graph2GainMode 0 for up and 12 or more for down.
                    if (activity.graph2GainUpPressed) {
                        activity.canvas3.drawText("▲", activity.graph2GainUpX, activity.graph2GainUpY, activity.orangeTextPaint);
                        if (System.currentTimeMillis() - activity.graph2GainUpPressTime > 250L) {
                            activity.graph2GainUpPressed = false;
                        }
                    } else if (activity.graph2GainMode == 0) {
                        activity.canvas3.drawText("▲", activity.graph2GainUpX, activity.graph2GainUpY, activity.grayTextPaint);
                    } else {
                        activity.canvas3.drawText("▲", activity.graph2GainUpX, activity.graph2GainUpY, activity.gridTextPaint);
                    }
                    if (activity.graph2GainDownPressed) {
                        activity.canvas3.drawText("▼", activity.graph2GainDownX, activity.graph2GainDownY, activity.orangeTextPaint);
                        if (System.currentTimeMillis() - activity.graph2GainDownPressTime > 250L) {
                            activity.graph2GainDownPressed = false;
                        }
                    } else if (activity.graph2GainMode >= 12) {
                        activity.canvas3.drawText("▼", activity.graph2GainDownX, activity.graph2GainDownY, activity.grayTextPaint);
                    } else {
                        activity.canvas3.drawText("▼", activity.graph2GainDownX, activity.graph2GainDownY, activity.gridTextPaint);
                    }
                    // The scale text is built as for the first plot, from graph2Scale and
                    // graph2ScaleMode.
                    if (activity.distanceMode) {
                        String graph2ScaleText = String.format(Locale.getDefault(), "%.3f", activity.speedOfSound * activity.graph2Scale * 0.001F).concat(" m/div");
                        float graph2ScaleHalf = activity.smallLabelPaint.measureText(graph2ScaleText) * 0.5F;
                        activity.canvas3.drawText(graph2ScaleText, activity.graph2Width * 0.72F + activity.graph2Left - graph2ScaleHalf, activity.scaleG * 1.15F + activity.graph2Bottom, activity.smallLabelPaint);
                    } else {
                        String graph2ScaleText;
                        if (activity.graph2ScaleMode == 0) {
                            graph2ScaleText = String.format(Locale.getDefault(), "%.2f", activity.graph2Scale).concat(" ms/div");
                        } else if (activity.graph2ScaleMode < 4) {
                            graph2ScaleText = String.format(Locale.getDefault(), "%.1f", activity.graph2Scale).concat(" ms/div");
                        } else {
                            graph2ScaleText = String.valueOf((int) activity.graph2Scale) + " ms/div";
                        }
                        float graph2ScaleHalf = activity.greenLabelPaint.measureText(graph2ScaleText) * 0.5F;
                        activity.canvas3.drawText(graph2ScaleText, activity.graph2Width * 0.72F + activity.graph2Left - graph2ScaleHalf, activity.scaleG * 1.15F + activity.graph2Bottom, activity.greenLabelPaint);
                    }
                    if (activity.graph2TimeUpPressed) {
                        activity.canvas3.drawText("▶", activity.graph2TimeRightX, activity.graph2TimeRightY, activity.orangeLabelPaint);
                        if (System.currentTimeMillis() - activity.graph2TimeUpPressTime > 250L) {
                            activity.graph2TimeUpPressed = false;
                        }
                    } else if (activity.graph2ScaleMode == 13) {
                        activity.canvas3.drawText("▶", activity.graph2TimeRightX, activity.graph2TimeRightY, activity.grayLabelPaint);
                    } else {
                        activity.canvas3.drawText("▶", activity.graph2TimeRightX, activity.graph2TimeRightY, activity.arrowLabelPaint);
                    }
                    if (activity.graph2TimeDownPressed) {
                        activity.canvas3.drawText("◀", activity.graph2TimeLeftX, activity.graph2TimeLeftY, activity.orangeLabelPaint);
                        if (System.currentTimeMillis() - activity.graph2TimeDownPressTime > 250L) {
                            activity.graph2TimeDownPressed = false;
                        }
                    } else if (activity.graph2ScaleMode == 0) {
                        activity.canvas3.drawText("◀", activity.graph2TimeLeftX, activity.graph2TimeLeftY, activity.grayLabelPaint);
                    } else {
                        activity.canvas3.drawText("◀", activity.graph2TimeLeftX, activity.graph2TimeLeftY, activity.arrowLabelPaint);
                    }
                    // The same ring walk over bufferLength traces, oldest first, with the trace at
                    // currentBuffer drawn live.
                    int graph2BufferIndex = activity.currentBuffer + 1;
                    if (graph2BufferIndex >= activity.bufferLength) {
                        graph2BufferIndex = 0;
                    }
                    for (int trace = 0; trace < activity.bufferLength; trace++) {
                        activity.historyTracePaint.setAlpha(trace * 127 + 127);
                        float traceX = activity.graph2Left + 1F;
                        float halfHeight = activity.graph2Height * 0.5F;
                        float previousY = activity.graph2Middle - activity.graph2Max * activity.secondTraceHistory[0][graph2BufferIndex] / 32768F * halfHeight;
                        if (previousY <= activity.graph2Top) {
                            previousY = activity.graph2Top;
                        }
                        if (previousY > activity.graph2Bottom) {
                            previousY = activity.graph2Bottom;
                        }
                        int sample = 0;
                        while (sample < activity.secondTraceLength - 1) {
                            sample++;
                            float nextY = activity.graph2Middle - activity.secondTraceHistory[sample][graph2BufferIndex] / 32768F * activity.graph2Max * (activity.graph2Height * 0.5F);
                            if (nextY <= activity.graph2Top) {
                                nextY = activity.graph2Top;
                            }
                            if (nextY > activity.graph2Bottom) {
                                nextY = activity.graph2Bottom;
                            }
                            if (trace == activity.bufferLength - 1) {
                                // The live trace of this plot stops at rightLimit rather than
                                // leftLimit.
                                if (sample <= activity.rightLimit) {
                                    activity.canvas3.drawLine(traceX, previousY, traceX + 1F, nextY, activity.liveTracePaint);
                                }
                            } else {
                                activity.canvas3.drawLine(traceX, previousY, traceX + 1F, nextY, activity.historyTracePaint);
                            }
                            traceX += activity.traceStepX;
                            previousY = nextY;
                        }
                        graph2BufferIndex++;
                        if (graph2BufferIndex >= activity.bufferLength) {
                            graph2BufferIndex = 0;
                        }
                    }
                    float graph2ZeroY = activity.graph2Middle;
                    float graph2HalfPlot = activity.graph2Height * 0.5F;
                    float graph2PlotMax = activity.graph2Max;
                    // The threshold y values go into graph2PulseLineY and graph2EchoLineY, kept
                    // apart from the first plot's fields and clamped to graph2Top and
                    // graph2Bottom.
                    float graph2PulseY = activity.graph2PulseLineY = graph2ZeroY - activity.pulseThresholdPercent / 100F * graph2PlotMax * graph2HalfPlot;
                    float graph2EchoY = activity.graph2EchoLineY = graph2ZeroY - activity.echoThresholdPercent / 100F * graph2PlotMax * graph2HalfPlot;
                    float graph2PlotTop = activity.graph2Top;
                    if (graph2PulseY < graph2PlotTop) {
                        activity.graph2PulseLineY = graph2PlotTop;
                    }
                    float graph2PlotBottom = activity.graph2Bottom;
                    if (activity.graph2PulseLineY > graph2PlotBottom) {
                        activity.graph2PulseLineY = graph2PlotBottom;
                    }
                    if (graph2EchoY < graph2PlotTop) {
                        activity.graph2EchoLineY = graph2PlotTop;
                    }
                    if (activity.graph2EchoLineY > graph2PlotBottom) {
                        activity.graph2EchoLineY = graph2PlotBottom;
                    }
                    float graph2PlotLeft = activity.graph2Left;
                    float graph2StartIndex = activity.graph2StartIndex;
                    float graph2IndexSpan = activity.graph2EndIndex - graph2StartIndex;
                    float graph2PlotWidth = activity.graph2Width;
                    // Unlike the threshold lines, the marker positions go into the shared
                    // startMarkerX and endMarkerX, replacing the first plot's values for the rest
                    // of this frame and after it.
                    float graph2StartX = activity.startMarkerX = (activity.echoDetectStartSample - graph2StartIndex) / graph2IndexSpan * graph2PlotWidth + graph2PlotLeft;
                    float graph2EndX = activity.endMarkerX = (activity.echoDetectEndSample - graph2StartIndex) / graph2IndexSpan * graph2PlotWidth + graph2PlotLeft;
                    if (graph2StartX < graph2PlotLeft) {
                        activity.startMarkerX = graph2PlotLeft;
                    }
                    float graph2PlotRight = graph2PlotLeft + graph2PlotWidth;
                    if (activity.startMarkerX > graph2PlotRight) {
                        activity.startMarkerX = graph2PlotRight;
                    }
                    if (graph2EndX < graph2PlotLeft) {
                        activity.endMarkerX = graph2PlotLeft;
                    }
                    if (activity.endMarkerX > graph2PlotRight) {
                        activity.endMarkerX = graph2PlotRight;
                    }
                    // Same glow and draw-order rules as the first plot, selected by echoCountB.
                    if (activity.graph2RangeOn && activity.echoCountB == 1) {
                        activity.canvas3.drawLine(activity.startMarkerX, graph2ZeroY, activity.startMarkerX, graph2PlotBottom, activity.startMarkerPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Top, activity.endMarkerX, activity.graph2Middle, activity.endMarkerPaint);
                        activity.canvas3.drawLine(activity.startMarkerX, activity.graph2Top, activity.startMarkerX, activity.graph2Middle, activity.startMarkerPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Middle, activity.endMarkerX, activity.graph2Bottom, activity.endMarkerPaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2PulseLineY, activity.graph2Left + activity.graph2Width, activity.graph2PulseLineY, activity.pulseGlowOuterPaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2PulseLineY, activity.graph2Left + activity.graph2Width, activity.graph2PulseLineY, activity.pulseGlowInnerPaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2PulseLineY, activity.graph2Left + activity.graph2Width, activity.graph2PulseLineY, activity.pulseLinePaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2EchoLineY, activity.graph2Left + activity.graph2Width, activity.graph2EchoLineY, activity.echoLinePaint);
                    } else if (activity.graph2RangeOn && activity.echoCountB == 2) {
                        activity.canvas3.drawLine(activity.startMarkerX, graph2ZeroY, activity.startMarkerX, graph2PlotBottom, activity.startMarkerPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Top, activity.endMarkerX, activity.graph2Middle, activity.endMarkerPaint);
                        activity.canvas3.drawLine(activity.startMarkerX, activity.graph2Top, activity.startMarkerX, activity.graph2Middle, activity.startMarkerPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Middle, activity.endMarkerX, activity.graph2Bottom, activity.endMarkerPaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2EchoLineY, activity.graph2Left + activity.graph2Width, activity.graph2EchoLineY, activity.echoGlowOuterPaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2EchoLineY, activity.graph2Left + activity.graph2Width, activity.graph2EchoLineY, activity.echoGlowInnerPaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2EchoLineY, activity.graph2Left + activity.graph2Width, activity.graph2EchoLineY, activity.echoLinePaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2PulseLineY, activity.graph2Left + activity.graph2Width, activity.graph2PulseLineY, activity.pulseLinePaint);
                    } else if (activity.graph2RangeOn && activity.echoCountB == 3) {
                        float graph2MidX = graph2PlotWidth * 0.5F + graph2PlotLeft;
                        activity.canvas3.drawLine(graph2MidX, activity.graph2PulseLineY, graph2PlotRight, activity.graph2PulseLineY, activity.pulseLinePaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2EchoLineY, graph2MidX, activity.graph2EchoLineY, activity.echoLinePaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2PulseLineY, graph2MidX, activity.graph2PulseLineY, activity.pulseLinePaint);
                        activity.canvas3.drawLine(graph2MidX, activity.graph2EchoLineY, activity.graph2Left + activity.graph2Width, activity.graph2EchoLineY, activity.echoLinePaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Top, activity.endMarkerX, activity.graph2Bottom, activity.endMarkerPaint);
                        activity.canvas3.drawLine(activity.startMarkerX, activity.graph2Top, activity.startMarkerX, activity.graph2Bottom, activity.startGlowOuterPaint);
                        activity.canvas3.drawLine(activity.startMarkerX, activity.graph2Top, activity.startMarkerX, activity.graph2Bottom, activity.startGlowInnerPaint);
                        activity.canvas3.drawLine(activity.startMarkerX, activity.graph2Top, activity.startMarkerX, activity.graph2Bottom, activity.startMarkerPaint);
                    } else if (activity.graph2RangeOn && activity.echoCountB != 0) {
                        float graph2MidX = graph2PlotWidth * 0.5F + graph2PlotLeft;
                        activity.canvas3.drawLine(graph2MidX, activity.graph2PulseLineY, graph2PlotRight, activity.graph2PulseLineY, activity.pulseLinePaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2EchoLineY, graph2MidX, activity.graph2EchoLineY, activity.echoLinePaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2PulseLineY, graph2MidX, activity.graph2PulseLineY, activity.pulseLinePaint);
                        activity.canvas3.drawLine(graph2MidX, activity.graph2EchoLineY, activity.graph2Left + activity.graph2Width, activity.graph2EchoLineY, activity.echoLinePaint);
                        activity.canvas3.drawLine(activity.startMarkerX, activity.graph2Top, activity.startMarkerX, activity.graph2Bottom, activity.startMarkerPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Top, activity.endMarkerX, activity.graph2Bottom, activity.endGlowOuterPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Top, activity.endMarkerX, activity.graph2Bottom, activity.endGlowInnerPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Top, activity.endMarkerX, activity.graph2Bottom, activity.endMarkerPaint);
                    } else {
                        activity.canvas3.drawLine(activity.startMarkerX, graph2ZeroY, activity.startMarkerX, graph2PlotBottom, activity.startMarkerPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Top, activity.endMarkerX, activity.graph2Middle, activity.endMarkerPaint);
                        activity.canvas3.drawLine(activity.startMarkerX, activity.graph2Top, activity.startMarkerX, activity.graph2Middle, activity.startMarkerPaint);
                        activity.canvas3.drawLine(activity.endMarkerX, activity.graph2Middle, activity.endMarkerX, activity.graph2Bottom, activity.endMarkerPaint);
                        float graph2LeftNow = activity.graph2Left;
                        float graph2WidthNow = activity.graph2Width;
                        float graph2MidX = graph2WidthNow * 0.5F + graph2LeftNow;
                        activity.canvas3.drawLine(graph2MidX, activity.graph2PulseLineY, graph2LeftNow + graph2WidthNow, activity.graph2PulseLineY, activity.pulseLinePaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2EchoLineY, graph2MidX, activity.graph2EchoLineY, activity.echoLinePaint);
                        activity.canvas3.drawLine(activity.graph2Left, activity.graph2PulseLineY, graph2MidX, activity.graph2PulseLineY, activity.pulseLinePaint);
                        activity.canvas3.drawLine(graph2MidX, activity.graph2EchoLineY, activity.graph2Left + activity.graph2Width, activity.graph2EchoLineY, activity.echoLinePaint);
                    }
                    // The busy square is placed at the top-right of the second plot.
                    if (activity.busy) {
                        float indicatorLeft = activity.graph2Left + activity.graph2Width;
                        float unit = activity.scaleG;
                        float indicatorTop = activity.graph2Top;
                        activity.canvas3.drawRect(0.3F * unit + indicatorLeft, 0.15F * unit + indicatorTop, 0.8F * unit + indicatorLeft, unit * 0.65F + indicatorTop, activity.levelIndicatorPaint);
                    }
                }
                // ---------- echo history
                if (oscType == 0 && buttonType == 0) {
                    // The history is labelled with the echo-detect window: the start at the left
                    // and the end right-aligned, both scaleG × 1.15 below graph2Bottom, in metres
                    // or milliseconds.
                    float rangeStart = activity.echoDetectStartSample * 2.2675737e-05F;
                    float rangeEnd = activity.echoDetectEndSample * 2.2675737e-05F;
                    String rangeStartText = activity.distanceMode
                            ? String.format(Locale.getDefault(), "%.3f", activity.speedOfSound * rangeStart).concat(" m")
                            : String.format(Locale.getDefault(), "%.2f", rangeStart * 1000F).concat(" ms");
                    activity.canvas3.drawText(rangeStartText, activity.graph2Left, activity.scaleG * 1.15F + activity.graph2Bottom, activity.rangeTextPaint);
                    String rangeEndText;
                    if (activity.distanceMode) {
                        rangeEndText = String.format(Locale.getDefault(), "%.3f", activity.speedOfSound * rangeEnd).concat(" m");
                    } else {
                        rangeEndText = String.format(Locale.getDefault(), "%.2f", rangeEnd * 1000F).concat(" ms");
                    }
                    float rangeEndWidth = activity.rangeTextPaint.measureText(rangeEndText);
                    activity.canvas3.drawText(rangeEndText, activity.graph2Left + activity.graph2Width - rangeEndWidth, activity.scaleG * 1.15F + activity.graph2Bottom, activity.rangeTextPaint);
                    activity.path.reset();
                    float monitorTextX = activity.scaleG * 1.1F + activity.secondTrackLeft;
                    // monitorGain 0 to 12 maps to "x 1" through "x 10000", and " Gain" is
                    // appended; an out-of-range value leaves only " Gain".
                    String monitorText = activity.monitorGain == 0 ? "x 1" : "";
                    if (activity.monitorGain == 1) {
                        monitorText = monitorText.concat("x 2");
                    }
                    if (activity.monitorGain == 2) {
                        monitorText = LabelFormatter.concat(monitorText, "x 5");
                    }
                    if (activity.monitorGain == 3) {
                        monitorText = LabelFormatter.concat(monitorText, "x 10");
                    }
                    if (activity.monitorGain == 4) {
                        monitorText = LabelFormatter.concat(monitorText, "x 20");
                    }
                    if (activity.monitorGain == 5) {
                        monitorText = LabelFormatter.concat(monitorText, "x 50");
                    }
                    if (activity.monitorGain == 6) {
                        monitorText = LabelFormatter.concat(monitorText, "x 100");
                    }
                    if (activity.monitorGain == 7) {
                        monitorText = LabelFormatter.concat(monitorText, "x 200");
                    }
                    if (activity.monitorGain == 8) {
                        monitorText = LabelFormatter.concat(monitorText, "x 500");
                    }
                    if (activity.monitorGain == 9) {
                        monitorText = LabelFormatter.concat(monitorText, "x 1000");
                    }
                    if (activity.monitorGain == 10) {
                        monitorText = LabelFormatter.concat(monitorText, "x 2000");
                    }
                    if (activity.monitorGain == 11) {
                        monitorText = LabelFormatter.concat(monitorText, "x 5000");
                    }
                    if (activity.monitorGain == 12) {
                        monitorText = LabelFormatter.concat(monitorText, "x 10000");
                    }
                    monitorText = LabelFormatter.concat(monitorText, " Gain");
                    float monitorHalf = activity.ringPaint.measureText(monitorText) * 0.5F;
                    activity.path.moveTo(monitorTextX, activity.graph2Middle + monitorHalf);
                    activity.path.lineTo(monitorTextX, activity.graph2Middle - monitorHalf * 1.1F);
                    activity.canvas3.drawTextOnPath(monitorText, activity.path, 0F, 0F, activity.ringPaint);
                    // The top scale label is 100 % divided by the gain factor, so x 2 shows 50 %,
                    // x 5 shows 20 % and x 10000 shows 0.01 %. An out-of-range monitorGain leaves
                    // the gain caption built above in monitorText.
                    int monitorGain = activity.monitorGain;
                    if (monitorGain == 0) {
                        monitorText = "100%";
                    }
                    if (monitorGain == 1) {
                        monitorText = "50%";
                    }
                    if (monitorGain == 2) {
                        monitorText = "20%";
                    }
                    if (monitorGain == 3) {
                        monitorText = "10%";
                    }
                    if (monitorGain == 4) {
                        monitorText = "5%";
                    }
                    if (monitorGain == 5) {
                        monitorText = "2%";
                    }
                    if (monitorGain == 6) {
                        monitorText = "1%";
                    }
                    if (monitorGain == 7) {
                        monitorText = "0.5%";
                    }
                    if (monitorGain == 8) {
                        monitorText = "0.2%";
                    }
                    if (monitorGain == 9) {
                        monitorText = "0.1%";
                    }
                    if (monitorGain == 10) {
                        monitorText = "0.05%";
                    }
                    if (monitorGain == 11) {
                        monitorText = "0.02%";
                    }
                    if (monitorGain == 12) {
                        monitorText = "0.01%";
                    }
                    // Gains above 9 have longer labels, so they use the smaller paint.
                    Paint scalePaint = monitorGain > 9 ? activity.smallScaleLabelPaint : activity.scaleLabelPaint;
                    float topLabelWidth = scalePaint.measureText(monitorText);
                    activity.canvas3.drawText(monitorText, activity.scaleLeft - topLabelWidth - 2F, activity.scaleG * 0.35F + activity.scaleTop, scalePaint);
                    // The bottom label becomes the negated top label unless mapMode is 0, so at x
                    // 1 RMS reads 100 % to 0 % and Absolute reads 100 % to -100 %.
                    String negativeLabel = "-" + monitorText;
                    // the absolute map reaches down to the negative level
                    if (activity.mapMode != 0) {
                        bottomLabel = negativeLabel;
                    }
                    float bottomLabelWidth = scalePaint.measureText(bottomLabel);
                    activity.canvas3.drawText(bottomLabel, activity.scaleLeft - bottomLabelWidth - 2F, activity.scaleG * 0.35F + (activity.scaleTop + activity.colorBarHeight), scalePaint);
                    activity.path.reset();
                    // The mode caption is rotated like the gain caption, scaleG × 2.5 right of
                    // secondTrackLeft, centred on graph2Middle.
                    float modeTextX = activity.scaleG * 2.5F + activity.secondTrackLeft;
                    String modeText = activity.mapMode == 0 ? "RMS" : "Absolute";
                    float modeHalf = activity.modeLabelPaint.measureText(modeText) * 0.5F;
                    activity.path.moveTo(modeTextX, activity.graph2Middle + modeHalf);
                    activity.path.lineTo(modeTextX, activity.graph2Middle - modeHalf * 1.1F);
                    activity.canvas3.drawTextOnPath(modeText, activity.path, 0F, 0F, activity.modeLabelPaint);
                    // The monitor gain arrows are gray at opposite ends: up at 12 or more and down
                    // at 0.
                    if (activity.monitorGainUpPressed) {
                        activity.canvas3.drawText("▲", activity.monitorGainUpX, activity.monitorGainUpY, activity.orangeTextPaint);
                        if (System.currentTimeMillis() - activity.monitorGainUpPressTime > 250L) {
                            activity.monitorGainUpPressed = false;
                        }
                    } else if (activity.monitorGain >= 12) {
                        activity.canvas3.drawText("▲", activity.monitorGainUpX, activity.monitorGainUpY, activity.grayTextPaint);
                    } else {
                        activity.canvas3.drawText("▲", activity.monitorGainUpX, activity.monitorGainUpY, activity.gridTextPaint);
                    }
                    if (activity.monitorGainDownPressed) {
                        activity.canvas3.drawText("▼", activity.monitorGainDownX, activity.monitorGainDownY, activity.orangeTextPaint);
                        if (System.currentTimeMillis() - activity.monitorGainDownPressTime > 250L) {
                            activity.monitorGainDownPressed = false;
                        }
                    } else if (activity.monitorGain == 0) {
                        activity.canvas3.drawText("▼", activity.monitorGainDownX, activity.monitorGainDownY, activity.grayTextPaint);
                    } else {
                        activity.canvas3.drawText("▼", activity.monitorGainDownX, activity.monitorGainDownY, activity.gridTextPaint);
                    }
                    activity.canvas3.drawBitmap(activity.echogramBitmap, activity.historyLeft, activity.historyTop, null);
                    // cursor line after the newest row, followed by three trailing lines that wrap around
                    int cursorY = (int) (activity.historyTop + activity.rowY + 1F);
                    activity.canvas3.drawLine(activity.historyLeft, cursorY, activity.historyLeft + activity.graphWidth, cursorY, activity.historyCursorPaint);
                    int trailRow = activity.rowY + 2;
                    if ((float) trailRow > activity.historyHeight) {
                        trailRow = (int) ((float) trailRow - activity.historyHeight);
                    }
                    activity.canvas3.drawLine(activity.historyLeft, activity.historyTop + trailRow, activity.historyLeft + activity.graphWidth, activity.historyTop + trailRow, activity.historyTrailPaint1);
                    trailRow = trailRow + 1;
                    if ((float) trailRow > activity.historyHeight) {
                        trailRow = (int) ((float) trailRow - activity.historyHeight);
                    }
                    activity.canvas3.drawLine(activity.historyLeft, activity.historyTop + trailRow, activity.historyLeft + activity.graphWidth, activity.historyTop + trailRow, activity.historyTrailPaint2);
                    trailRow = trailRow + 1;
                    if ((float) trailRow > activity.historyHeight) {
                        trailRow = (int) ((float) trailRow - activity.historyHeight);
                    }
                    activity.canvas3.drawLine(activity.historyLeft, activity.historyTop + trailRow, activity.historyLeft + activity.graphWidth, activity.historyTop + trailRow, activity.historyTrailPaint3);
                    // The border is drawn after the bitmap and lines so it stays visible, starting
                    // one pixel up and left of the bitmap.
                    activity.canvas3.drawRect(activity.historyLeft - 1F, activity.historyTop - 1F, activity.historyLeft + activity.graphWidth, activity.historyTop + activity.historyHeight, activity.historyBorderPaint);
                    // The colour bar bitmap and its outline sit at scaleLeft and scaleTop, with
                    // the scale labels drawn to their left earlier.
                    activity.canvas3.drawBitmap(activity.colorBarBitmap, activity.scaleLeft, activity.scaleTop, null);
                    activity.canvas3.drawRect(activity.scaleLeft, activity.scaleTop, activity.scaleLeft + activity.colorBarWidth, activity.scaleTop + activity.colorBarHeight, activity.historyBorderPaint);
                }
                if (activity.progressVisible) {
                    // dotCount is the progress fraction of 13 dots rounded up: 5 of 10 gives
                    // ceil(6.5) = 7.
                    int dotCount = (int) Math.ceil((float) activity.progressCount / activity.progressTotal * 13F);
                    float backdropLeft = activity.backdropLeft;
                    float backdropWidth = activity.layoutWidth;
                    float dotX = 0.36F * backdropWidth + backdropLeft;
                    // Dots start at 36 % of the layout width and are spaced so that 13 dots span
                    // 38.4 % of it in 12 gaps; radius and height scale with layoutWidth / 90.
                    float dotStep = 0.384F * backdropWidth / 12F;
                    float dotRadius = backdropWidth / 90F;
                    for (int i = 0; i < dotCount; i++) {
                        activity.canvas3.drawCircle(dotX, 8.6F * dotRadius + activity.layoutTop, dotRadius, activity.progressDotPaint);
                        dotX += dotStep;
                    }
                }
                // The pacing check at the top compares against this value on the next pass; only
                // fully drawn frames update it.
                activity.lastEventTime = activity.frameTime;
                // Posting releases canvas3, so it comes after every draw call, including
                // drawGraph.
                holder.unlockCanvasAndPost(activity.canvas3);
            }
        }
    }
}
