/*
 * Runs a one-screen audio pulse-echo tool whose settings, sample buffers, layout values and paints
 * are public fields that SonarGraphView, the SonarWorker tasks and the dialog listeners read and
 * write directly. onCreate builds the three built-in presets, restores the user's five memory
 * slots from preferences, loads the Standard preset and derives scales and limits before it starts
 * the layout task. onResume starts the render, pulse and analysis threads and posts the restart
 * task, and onPause stops them by clearing their flags. Presets move between the current fields
 * and their 8-slot arrays by reflection on the names in PRESETS. Touches are hit-tested against
 * rectangles held in the layout fields, then open dialogs, step arrows or start drags.
 */
package com.keuwl.pulseechosonar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import app.listeners.CancelClickListener;
import app.listeners.DismissListener;
import app.listeners.ItemClickListener;
import app.listeners.RadioChoiceClickListener;
import app.listeners.RadioIndexClickListener;
import app.listeners.RadioModeClickListener;
import app.listeners.SettingsClickListener;
import app.listeners.SettingsController;
import app.listeners.SonarGraphView;
import app.listeners.SonarWorker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The one screen of the app: it owns every value that the render thread (SonarGraphView), the
 * worker tasks (SonarWorker) and the dialog listeners read and write, starts those threads, and
 * maps touches to the buttons, arrows and drags.
 */
public class PulseEchoSonarMainActivity extends Activity implements View.OnTouchListener {
    /** Plot gain steps, index 0..12: "50 %/div" at 1 down to "0.005 %/div" at 10000. */
    public static final float[] GAIN = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000};
    /** Time scale steps in ms per division, which is also samples per cell (353 cells = 8 div x 44.1 samples/ms). */
    public static final float[] SCALE = {0.05F, 0.1F, 0.2F, 0.5F, 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000};
    /** The 30 preset arrays and the setting each one holds, in the order RadioChoiceClickListener writes them. */
    static final String[][] PRESETS = {{"distanceModes", "distanceMode"}, {"display2Modes", "display2Mode"},
            {"buttonModes", "buttonMode"}, {"internalPulseSources", "internalPulseSource"},
            {"memSpeedOfSounds", "speedOfSound"}, {"colorMaps", "colorMap"}, {"fftAverageOns", "fftAverageOn"},
            {"fftOctaves", "octaveBars"}, {"memWaveformInverts", "waveformInvert"}, {"memWaveformSines", "waveformSine"},
            {"envelopeModes", "envelopeMode"}, {"memPulseTypes", "pulseType"},
            {"memPulseThresholdPercents", "pulseThresholdPercent"}, {"echoThresholdPercents", "echoThresholdPercent"},
            {"memSamplingDurations", "samplingDuration"}, {"memPulseFrequencies", "freqLow"},
            {"memPulse2ndFrequencies", "freqHigh"}, {"gainModes", "gainMode"}, {"gain2Modes", "graph2GainMode"},
            {"graph1ScaleModes", "graph1ScaleMode"}, {"graph2ScaleModes", "graph2ScaleMode"},
            {"graph1StartIndexes", "graph1StartIndex"}, {"graph2StartIndexes", "graph2StartIndex"},
            {"memTrainCounts", "trainCount"}, {"chirpDurations", "chirpDuration"}, {"memPulseAmplitudes", "pulseAmplitude"},
            {"mapGainModes", "monitorGain"}, {"mapModes", "mapMode"}, {"echoDetectStartSamples", "echoDetectStartSample"},
            {"echoDetectEndSamples", "echoDetectEndSample"}};

    /**
     * Static, so it is shared across instances. The Input dialog shows DEFAULT, MIC and any other
     * source as radio rows 0, 1 and 2.
     */
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Set in onCreate to the frame that holds sonarView, and used as the content view; each new
     * instance replaces it.
     */
    public static FrameLayout mainFrame;

    public SonarGraphView sonarView;
    public Handler handler;
    /**
     * SonarWorker task 3, built once so the same object can be posted from onResume and after a
     * permission grant; onPause's removeCallbacksAndMessages drops any pending post of it.
     */
    public Runnable restartRunnable;
    public Toast toast;
    /**
     * Stopped if initialized, released and set to null in onPause, after the joins.
     */
    public AudioRecord audioRecord;
    public AudioTrack audioTrack;
    /**
     * pulseThread runs task 0 and is joined in onPause; drawThread is joined only when it has been
     * set, so it may stay null.
     */
    public Thread drawThread, pulseThread;
    public Canvas canvas, canvas3, colorBarCanvas;
    public Path path = new Path();

    // Threads and hand-over flags.
    public volatile boolean recording, playing, analysisRunning, busy, fftPrepared, layoutReady, peakValid, echoReady,
            pulseActive, saveRequested, audioPermissionGranted;

    // Settings (the 30 that presets hold) and the run state.
    public boolean distanceMode, internalPulseSource, colorMap, fftAverageOn, octaveBars, waveformInvert, waveformSine;
    /**
     * gainMode, graph2GainMode and monitorGain index GAIN (0..12), and graph1ScaleMode and
     * graph2ScaleMode index SCALE (0..13); the arrow handlers keep them inside these ranges.
     */
    public int display2Mode, buttonMode, envelopeMode, pulseType, samplingDuration, gainMode, graph2GainMode,
            graph1ScaleMode, graph2ScaleMode, graph1StartIndex, graph2StartIndex, trainCount, chirpDuration, monitorGain,
            mapMode, runMode, currentIndex;
    /**
     * The two threshold percents are percent of 16-bit full scale, held within -100..100 when
     * dragged; the two detect-sample values are sample positions that computeLimits keeps inside
     * 0..samplingDuration.
     */
    public float speedOfSound, pulseThresholdPercent, echoThresholdPercent, freqLow, freqHigh, pulseAmplitude,
            echoDetectStartSample, echoDetectEndSample;
    /**
     * Every preset array has 8 slots: 0-4 are the user's memories, saved to preferences, and 5-7
     * are the Standard, Chirp and Spectrum built-ins. Each array's element type must match its
     * setting's type, because the reflective copies box and unbox through Array.
     */
    public boolean[] distanceModes = new boolean[8], internalPulseSources = new boolean[8], colorMaps = new boolean[8],
            fftAverageOns = new boolean[8], fftOctaves = new boolean[8], memWaveformInverts = new boolean[8],
            memWaveformSines = new boolean[8];
    public int[] display2Modes = new int[8], buttonModes = new int[8], envelopeModes = new int[8],
            memPulseTypes = new int[8], memSamplingDurations = new int[8], gainModes = new int[8],
            gain2Modes = new int[8], graph1ScaleModes = new int[8], graph2ScaleModes = new int[8],
            graph1StartIndexes = new int[8], graph2StartIndexes = new int[8], memTrainCounts = new int[8],
            chirpDurations = new int[8], mapGainModes = new int[8], mapModes = new int[8];
    public float[] memSpeedOfSounds = new float[8], memPulseThresholdPercents = new float[8],
            echoThresholdPercents = new float[8], memPulseFrequencies = new float[8], memPulse2ndFrequencies = new float[8],
            memPulseAmplitudes = new float[8], echoDetectStartSamples = new float[8], echoDetectEndSamples = new float[8];
    /**
     * removeDcOffset starts on and is switched by the Filter dialog through reset(boolean).
     */
    public boolean needsRedraw, removeDcOffset = true, frozen, echoFound, graph1RangeOn, graph2RangeOn;

    // Capture, pulse and analysis buffers (sizes from the workers' own loops).
    public int bufferLength = 2, firstTraceLength = 353, secondTraceLength = 353, currentBuffer, leftLimit,
            rightLimit, lastColumn = -1, lastGraph1Index = -1, lastGraph2Index = -1, columnX, rowY, sweepCount,
            recordBufferSize, readSize = 1024, pulseIndex, pulseLength, fftCapacity = 8192, fftLength, windowType = 2,
            activeChannelCount, peakBin, averageCount, bandAverageCount, spectrumBinCount, echoCountA, echoCountB,
            drawIntervalMs, bitmapLoadCount, loadStepCount = 51, progressCount, progressTotal = 1, screenWidth,
            screenHeight, screenDensity;
    /**
     * sampleBuffers is indexed [sample][slot] at 44100 samples per second, with bufferLength slots
     * per sample, and currentBuffer picks the slot that writeSweep saves. The two history arrays
     * are [cell][slot] over the 353 cells of each plot.
     */
    public float[][] sampleBuffers, firstTraceHistory, secondTraceHistory;
    public short[] readBuffer, pcmBuffer = new short[1024];
    /**
     * pulseSamples holds up to one second (44100 samples) of pulse, of which pulseLength are used.
     * outputPreview has 800 entries, which bounds sliderSteps. bandEdges has one entry more than
     * the 30 bands, so band k spans bandEdges[k] to bandEdges[k + 1].
     */
    public float[] pulseSamples = new float[44100], outputBuffer = new float[1024], outputPreview = new float[800],
            windowCoefficients = new float[8192], magnitudes = new float[4096], averagedMagnitudes = new float[4096],
            bandLevels = new float[30], bandLevelsDb = new float[30], averagedBandLevelsDb = new float[30],
            displayBandLevels = new float[30], octaveLevels = new float[10], binLevels = new float[800],
            averagedBinLevels = new float[800], minorGridX = new float[8], bandEdges = new float[31];
    /**
     * FFT work arrays of fftCapacity (8192) points; half of that, 4096, is the length of
     * magnitudes.
     */
    public double[] fftReal = new double[8192], fftImag = new double[8192];
    public boolean[] bandValid = new boolean[30], binUsed = new boolean[800], averagedBinUsed = new boolean[800];
    public int[] binCounts = new int[800], averagedBinCounts = new int[800];
    /**
     * Ten octave labels in Hz, one for each of the ten octaveLevels.
     */
    public String[] dbLabels = {"31.5", "63", "125", "250", "500", "1k", "2k", "4k", "8k", "16k"};
    public long sampleCounter, lastSampleTime, frameTime, lastEventTime;
    /**
     * dbOffset = 20 log10(4096 x 32768) = 20 log10(134217728), about 162.6 dB, using the
     * magnitudes length and 16-bit full scale. rangeMax and rangeMin open the dB window at 0 and
     * -120, and spectrum drags move them.
     */
    public float dcOffset, echoStart, echoEnd, echoTime, peakLevel, hue, red, green, blue, mapGain, graph1Max, graph2Max,
            graph1Scale, graph2Scale, rangeScaleA, rangeScaleB, graph1EndIndex, graph2EndIndex, rangeMax = 0,
            rangeMin = -120, logMinFrequency, logMaxFrequency, pulseLineY, echoLineY, graph2PulseLineY,
            graph2EchoLineY, startMarkerX, endMarkerX,
            dbOffset = (float) (20 * Math.log10(4096.0 * 32768.0));
    public double frequencyStep, peakFrequency, peakLevelDb;
    /**
     * Volatile. writeSweep sets it for the length of its loop and clears it in a finally block;
     * progressCount over progressTotal tells how far the write has got.
     */
    public volatile boolean progressVisible;

    // Pressed highlights, cleared by the render thread after their time.
    public boolean saveDataPending, filterDialogPending, clearPending, inputDialogPending, thresholdDialogPending,
            echoThresholdDialogPending, speedDialogPending, sampleTimeDialogPending, storeDialogPending,
            recallDialogPending, frequencyDialogPending, chirpFreqDialogPending, chirpLengthDialogPending,
            amplitudeDialogPending, gainUpPressed, gainDownPressed, timeUpPressed, timeDownPressed,
            graph2GainUpPressed, graph2GainDownPressed, graph2TimeUpPressed, graph2TimeDownPressed,
            monitorGainUpPressed, monitorGainDownPressed;
    /**
     * Each is the System.currentTimeMillis of the press that set the matching pending or pressed
     * flag.
     */
    public long saveDataPressTime, filterDialogPressTime, clearPressTime, inputDialogPressTime, thresholdDialogPressTime,
            echoThresholdDialogPressTime, speedDialogPressTime, sampleTimeDialogPressTime, storeDialogPressTime,
            recallDialogPressTime, frequencyDialogPressTime, chirpFreqDialogPressTime, chirpLengthDialogPressTime,
            amplitudeDialogPressTime, gainUpPressTime, gainDownPressTime, timeUpPressTime, timeDownPressTime,
            graph2GainUpPressTime, graph2GainDownPressTime, graph2TimeUpPressTime, graph2TimeDownPressTime,
            monitorGainUpPressTime, monitorGainDownPressTime;

    // Bitmaps and paints.
    public Bitmap echogramBitmap, colorBarBitmap, sprite01Bitmap, sprite02Bitmap, sprite03Bitmap, sprite04Bitmap,
            sprite05Bitmap, sprite06Bitmap, sprite07Bitmap, sprite08Bitmap, sprite09Bitmap, sprite10Bitmap,
            sprite11Bitmap, sprite12Bitmap, sprite13Bitmap, sprite14Bitmap, sprite15Bitmap, sprite16Bitmap,
            sprite17Bitmap, sprite18Bitmap, sprite19Bitmap, sprite20Bitmap, sprite21Bitmap, sprite22Bitmap,
            sprite23Bitmap, sprite24Bitmap, sprite25Bitmap, sprite26Bitmap, sprite27Bitmap, sprite28Bitmap,
            sprite29Bitmap, sprite30Bitmap, sprite31Bitmap, sprite32Bitmap, sprite33Bitmap, sprite34Bitmap,
            sprite35Bitmap, sprite36Bitmap, sprite37Bitmap, sprite38Bitmap, sprite39Bitmap, sprite40Bitmap,
            sprite41Bitmap, sprite42Bitmap, sprite43Bitmap, sprite44Bitmap, sprite45Bitmap, sprite46Bitmap,
            sprite47Bitmap;
    public Paint greenPaint, yellowPaint, greenBarPaint, yellowBarPaint, lavenderBarPaint, roseBarPaint, countTextPaint,
            oliveBarPaint, pinkPaint, skyBluePaint, lightGreenPaint, goldPaint, aquaGreenPaint, orangePaint,
            brightYellowPaint, greenLabelPaint, ringPaint, rangeTextPaint, smallLabelPaint, smallScaleLabelPaint,
            scaleLabelPaint, modeLabelPaint, tealBarPaint, aquaPaint, gridTextPaint, grayTextPaint, orangeTextPaint,
            arrowLabelPaint, grayLabelPaint, orangeLabelPaint, outerRingPaint, historyBorderPaint, arcPaint,
            arcShadowPaint, liveTracePaint, historyTracePaint, pulseLinePaint, echoLinePaint, startMarkerPaint,
            endMarkerPaint, pulseGlowInnerPaint, pulseGlowOuterPaint, echoGlowInnerPaint, echoGlowOuterPaint,
            startGlowInnerPaint, startGlowOuterPaint, endGlowInnerPaint, endGlowOuterPaint, translucentPaint,
            sweepPaint, brightAquaPaint, brightYellowBarPaint, liveCurvePaint, tickPaint, markerPaint, lightBluePaint,
            limeBarPaint, historyCursorPaint, historyTrailPaint1, historyTrailPaint2, historyTrailPaint3,
            levelIndicatorPaint, progressDotPaint, outlinePaint, filterPaint;

    // Layout, written by the layout task (SonarWorker's default case).
    public float amplitudeLeft, amplitudeTop, armOffLeft, armOffTop, armOnLeft, armOnTop, axisLabelMargin,
            axisTextSize, backdropLeft, bottomAreaHeight, bottomButton1Height, bottomButton1Width,
            bottomButton2Height, bottomButton2Width, bottomButton3Height, bottomButton3Width, bottomButton4Height,
            bottomButton4Width, bottomLabelY, captionTextSize, outputTop, chirpFreqLeft, chirpFreqTop,
            chirpLengthLeft, chirpLengthTop, clearButtonLeft, clearButtonTop, colorBarHeight, colorBarLabelMargin,
            colorBarTextSize, colorBarWidth, freqTextLeftX, countTextY, distanceTextX, distanceTextY, modeTwoLeft,
            peakArrowSize, echoThresholdButtonLeft, echoThresholdButtonTop, exportButtonLeft, exportButtonTop,
            firstPlotBottom, firstPlotHeight, firstPlotLeft, firstPlotTop, firstPlotWidth, firstTextEndY, firstTextY,
            firstTrackLeft, freqTextRightX, freqTextY, frequencyDialogLeft, frequencyDialogTop, frequencyLeft,
            frequencyTop, gainDownX, gainDownY, gainUpX, gainUpY, gateOffLeft, gateOffTop, gateOnLeft, gateOnTop,
            graph1Height, graph1Top, graph1Width, graph2Bottom, graph2GainDownX, graph2GainDownY, graph2GainUpX,
            graph2GainUpY, graph2Height, graph2Left, graph2Middle, graph2TextEndY, graph2TextY, graph2TimeLeftX,
            graph2TimeLeftY, graph2TimeRightX, graph2TimeRightY, graph2Top, graph2Width, graphWidth, gridStart,
            gridStep, headerButtonHeight, headerButtonWidth, historyHeight, historyLeft, historyTop, indicatorSize,
            infoColumnLeft, infoColumnWidth, invertToggleLeft, invertToggleTop, labelSize, largeTextSize,
            layoutHeight, layoutTop, layoutWidth, middleAreaBottom, middleAreaHeight, modeIconTop, modeOneLeft,
            modeOneTop, modeTwoTop, monitorGainDownX, monitorGainDownY, monitorGainUpX, monitorGainUpY, outputLeft,
            outputOneLeft, outputOneTop, outputStepX, outputZeroLeft, outputZeroLeft2, outputZeroTop, outputZeroTop2,
            panel1Row1Button1Height, panel1Row1Button1Width, panel1Row1Button2Height, panel1Row1Button2Width,
            panel1Row2Button1Height, panel1Row2Button1Width, panel1Row2Button2Height, panel1Row2Button2Width,
            panel1Row2Button3Height, panel1Row2Button3Width, panel1Row3Button1Height, panel1Row3Button1Width,
            panel1Row3Button2Height, panel1Row3Button2Width, panel1Row3Button3Height, panel1Row3Button3Width,
            panel1Row3Button4Height, panel1Row3Button4Width, panel1Row4Button1Height, panel1Row4Button1Width,
            panel1Row4Button2Height, panel1Row4Button2Width, panel1Row4Button3Height, panel1Row4Button3Width,
            panel1Row5Button1Height, panel1Row5Button1Width, panel1Row5Button2Height, panel1Row5Button2Width,
            panel2Row1Button1Height, panel2Row1Button1Width, panel2Row1Button2Height, panel2Row1Button2Width,
            panel2Row1Button3Height, panel2Row1Button3Width, panel2Row2Button1Height, panel2Row2Button1Width,
            panel2Row2Button2Height, panel2Row2Button2Width, panel2Row2Button3Height, panel2Row2Button3Width,
            panel2Row3Button1Height, panel2Row3Button1Width, panel2Row3Button2Height, panel2Row3Button2Width,
            panel2Row3Button3Height, panel2Row3Button3Width, panel2Row4ButtonHeight, panel2Row4ButtonLeft,
            panel2Row4ButtonTop, panel2Row4ButtonWidth, panel2Row5ButtonHeight, panel2Row5ButtonWidth,
            peakMarkerLength, plot1LowerLabelHeight, plot1LowerLabelLeft, plot1LowerLabelTop, plot1LowerLabelWidth,
            plot1NextButtonHeight, plot1NextButtonLeft, plot1NextButtonTop, plot1NextButtonWidth,
            plot1PrevButtonHeight, plot1PrevButtonLeft, plot1PrevButtonTop, plot1PrevButtonWidth,
            plot1UpperLabelHeight, plot1UpperLabelLeft, plot1UpperLabelTop, plot1UpperLabelWidth,
            plot2LowerLabelHeight, plot2LowerLabelLeft, plot2LowerLabelTop, plot2LowerLabelWidth,
            plot2NextButtonHeight, plot2NextButtonLeft, plot2NextButtonTop, plot2NextButtonWidth,
            plot2PrevButtonHeight, plot2PrevButtonLeft, plot2PrevButtonTop, plot2PrevButtonWidth,
            plot2UpperLabelHeight, plot2UpperLabelLeft, plot2UpperLabelTop, plot2UpperLabelWidth, plotBottom,
            plotHeight, plotLeft, plotTop, plotWidth, sampleTimeLeft, pulseOffLeft, pulseOffTop, pulseOnLeft, pulseOnTop,
            pulseThresholdButtonLeft, pulseThresholdButtonTop, pulseToggleOneLeft, pulseToggleOneTop,
            pulseToggleTwoLeft, pulseToggleTwoTop, recallButtonLeft, recallButtonTop, resetSamplesLeft,
            resetSamplesTop, sampleOffLeft, sampleOffTop, sampleOnLeft, sampleOnTop, sampleStepX, sampleTimeTop,
            samplingTimeCenterX, samplingTimeLabelX, samplingTimeLabelY, samplingTimeTextSize, samplingTimeValueY,
            filterButtonLeft, filterButtonTop, spectrumTop, scaleG, scaleLeft, scaleTextSize, scaleTop, secondPlotTop,
            secondTrackHeight, secondTrackLeft, secondTrackTop, secondTrackWidth, selectorOneLeft, selectorOneTop,
            selectorTwoLeft, selectorTwoTop, selectorZeroLeft, selectorZeroTop, shapeOneLeft, shapeOneTop,
            shapeZeroLeft, shapeZeroTop, sideButton1Height, sideButton1Width, sideButton2Height, sideButton2Width,
            sliderKnobSize, sliderTrackHeight, sliderTrackWidth, smallTextSize, soundSpeedCenterX, soundSpeedLabelX,
            soundSpeedLabelY, soundSpeedTextSize, soundSpeedValueY, spectrumBottom, spectrumHeight, spectrumLeft,
            spectrumLowerLabelHeight, spectrumLowerLabelLeft, spectrumLowerLabelTop, spectrumLowerLabelWidth,
            spectrumRight, spectrumTextSize, spectrumUpperLabelHeight, spectrumUpperLabelLeft, spectrumUpperLabelTop,
            spectrumUpperLabelWidth, spectrumWidth, speedLeft, speedTop, stopButtonLeft, stopButtonTop,
            storeButtonLeft, storeButtonTop, sweepStep, tabRow1Button1Height, tabRow1Button1Width,
            tabRow1Button2Height, tabRow1Button2Width, tabRow1Button3Height, tabRow1Button3Width,
            tabRow1Button4Height, tabRow1Button4Width, tabRow2Button1Height, tabRow2Button1Width,
            tabRow2Button2Height, tabRow2Button2Width, tabRow2Button3Height, tabRow2Button3Width,
            tabRow2Button4Height, tabRow2Button4Width, thresholdToggleLeft, thresholdToggleTop, timeLeftX, timeLeftY,
            timeRightX, timeRightY, toolbarButton1Height, toolbarButton1Width, toolbarButton2Height,
            toolbarButton2Width, topAreaHeight, traceStepX, trainOffLeft, trainOffTop, trainOnLeft, trainOnTop,
            inputButtonLeft, inputButtonTop;
    /**
     * Number of points in the pulse preview. buildWaveform writes outputPreview[0..sliderSteps-1],
     * so the value must stay at most 800.
     */
    public int sliderSteps;

    // Drag in progress: 0 none, 1 plot 1, 2 plot 2, 3 spectrum top, 4 spectrum bottom.
    private int dragTarget;
    /**
     * The touch-down position, and the value a drag starts from: rangeMax or rangeMin for spectrum
     * drags, the view's start index for plot drags.
     */
    private float dragX, dragY, dragValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.densityDpi;
        // A handler on the main looper, so the SonarWorker tasks posted to it run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        restartRunnable = new SonarWorker(this, 3);
        // The largest sampling time, allocated once, so a new sampling time never races the capture thread.
        sampleBuffers = new float[220500][bufferLength];
        // Both plots start with 353 zeroed cells; allocateBuffers replaces these arrays in the
        // same shape.
        firstTraceHistory = new float[353][bufferLength];
        secondTraceHistory = new float[353][bufferLength];
        readBuffer = new short[readSize];
        // AudioRecord sizes are in bytes: 4 x readSize = 4096 bytes is 2048 16-bit samples, room
        // for two reads of readSize. The platform minimum is used when it is larger.
        recordBufferSize = Math.max(AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4 * readSize);
        // Third-octave edges around 1 kHz: k = 16 gives 1000 x 10^-0.05, about 891 Hz, and k = 17
        // about 1122 Hz, so band 16 is centred on 1000 Hz. The edges run from about 22.4 Hz at k =
        // 0 to about 22.4 kHz at k = 30.
        for (int k = 0; k < 31; k++) {
            bandEdges[k] = (float) (1000 * Math.pow(10, (k - 16.5) / 10));
        }
        // The built-ins must exist before the preference loop, because slot 5 (Standard) supplies
        // each user slot's default, and its boxed type picks the getter.
        fillBuiltInPresets();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        for (String[] preset : PRESETS) {
            Object memory = field(preset[0]);
            for (int slot = 0; slot < 5; slot++) {
                // Keys look like "distanceModes_3", the same keys savePreferences writes.
                String key = preset[0] + "_" + slot;
                Object standard = Array.get(memory, 5);
                if (standard instanceof Boolean) {
                    Array.set(memory, slot, preferences.getBoolean(key, (Boolean) standard));
                } else if (standard instanceof Integer) {
                    Array.set(memory, slot, preferences.getInt(key, (Integer) standard));
                } else {
                    Array.set(memory, slot, preferences.getFloat(key, (Float) standard));
                }
            }
        }
        // Starts from the Standard preset, not a user memory. The derived values below read the
        // settings it sets, so this call comes first.
        loadPreset(5);
        updateScaleValues();
        resetState();
        // computeLimits and then updateRange clamp the detection window and both view starts
        // against the loaded samplingDuration.
        computeLimits();
        updateRange(1);
        updateRange(2);
        // The activity is passed both as the Context and as the owner of the shared fields;
        // touches on the view come back to onTouch.
        sonarView = new SonarGraphView(this, this);
        sonarView.setOnTouchListener(this);
        mainFrame = new FrameLayout(this);
        mainFrame.addView(sonarView);
        setContentView(mainFrame);
        audioPermissionGranted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // Without the permission a request is made, and onRequestPermissionsResult posts the
        // restart task once it is granted.
        if (!audioPermissionGranted) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
        // Any id above 15 is the layout task.
        new Thread(new SonarWorker(this, 16)).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as denied.
        audioPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (audioPermissionGranted) {
            // The restart task is queued on the main thread rather than run inside this callback.
            handler.post(restartRunnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // running is set before the thread starts, so its loop sees true from its first check;
        // onPause clears it.
        sonarView.running = true;
        sonarView.thread = new Thread(sonarView);
        sonarView.thread.start();
        // A mono 16-bit stream at 44100 Hz, the rate that every sample count in this class
        // assumes. Its buffer is at least 8192 bytes.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(44100,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 8192), AudioTrack.MODE_STREAM);
        // playing and analysisRunning are set before their threads start, for the same reason as
        // running. Task 0 plays the pulse, and task 6 gets its own thread.
        playing = true;
        pulseThread = new Thread(new SonarWorker(this, 0));
        pulseThread.start();
        analysisRunning = true;
        new Thread(new SonarWorker(this, 6)).start();
        // The restart task and task 5 run later on the main thread, after onResume has returned.
        handler.post(restartRunnable);
        handler.post(new SonarWorker(this, 5));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops every pending post on this handler, including the restart task and task 5, so none
        // of them runs after the pause.
        handler.removeCallbacksAndMessages(null);
        // The flags are cleared first so that each loop polling them can end before the joins
        // below.
        sonarView.running = false;
        playing = false;
        recording = false;
        analysisRunning = false;
        // Each join waits at most 1 s; a thread that has not ended by then is left running, and
        // onPause carries on.
        try {
            sonarView.thread.join(1000);
            pulseThread.join(1000);
            if (drawThread != null) drawThread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The remaining joins are skipped, but the recorder is
            // still released.
            Thread.currentThread().interrupt();
        }
        // stop is called only on an initialized recorder, but release and the reset to null happen
        // either way, so the next start must build a new recorder.
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    private Object field(String name) {
        try {
            // Looks up a public field of this class by name. A renamed or non-public field listed
            // in PRESETS fails here at run time as an IllegalStateException.
            return getClass().getField(name).get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the 30 current settings into memory slot {@code slot}, as RadioChoiceClickListener does. */
    private void storePreset(int slot) {
        for (String[] preset : PRESETS) {
            // Boxes each current setting and unboxes it into the matching primitive array; a type
            // mismatch throws IllegalArgumentException.
            Array.set(field(preset[0]), slot, field(preset[1]));
        }
    }

    /** Slots 5-7: the built-in Standard, Chirp and Spectrum presets (never saved). */
    private void fillBuiltInPresets() {
        // All 30 settings are assigned before storePreset(5), so the Standard slot holds no
        // leftover values.
        distanceMode = true;
        display2Mode = 0;
        buttonMode = 0;
        internalPulseSource = true;
        speedOfSound = 343;
        colorMap = true;
        fftAverageOn = false;
        octaveBars = false;
        waveformInvert = false;
        waveformSine = true;
        envelopeMode = 0;
        pulseType = 0;
        pulseThresholdPercent = 20;
        echoThresholdPercent = 5;
        // 4410 samples is 0.1 s at 44100 Hz. The echo window below runs from 441 samples (10 ms)
        // to the end of the sweep.
        samplingDuration = 4410;
        freqLow = 4000;
        freqHigh = 8000;
        gainMode = 0;
        graph2GainMode = 0;
        graph1ScaleMode = 6;
        graph2ScaleMode = 7;
        graph1StartIndex = 0;
        graph2StartIndex = 0;
        trainCount = 10;
        // 2205 samples is 50 ms of chirp, used only when pulseType is 2.
        chirpDuration = 2205;
        pulseAmplitude = 80;
        monitorGain = 2;
        mapMode = 0;
        echoDetectStartSample = 441;
        echoDetectEndSample = 4410;
        storePreset(5);
        // Chirp changes only these fields and inherits the rest from Standard: a 2-12 kHz chirp in
        // a 0.5 s (22050-sample) sweep, with detection from 50 ms.
        pulseType = 2;
        freqLow = 2000;
        freqHigh = 12000;
        samplingDuration = 22050;
        graph1ScaleMode = 9;
        graph2ScaleMode = 9;
        echoDetectStartSample = 2205;
        echoDetectEndSample = 22050;
        storePreset(6);
        // Returns to Standard first so that Spectrum doesn't inherit Chirp's changes; for example,
        // its pulseType is 0, not 2.
        loadPreset(5);
        internalPulseSource = false;
        display2Mode = 1;
        octaveBars = true;
        fftAverageOn = true;
        // One second (44100 samples), with detection over the whole sweep.
        samplingDuration = 44100;
        graph1ScaleMode = 10;
        graph2ScaleMode = 10;
        echoDetectStartSample = 0;
        echoDetectEndSample = 44100;
        storePreset(7);
    }

    /** Makes memory slot {@code index} (0-4 the user's, 5-7 built in) the current settings. */
    public void loadPreset(int index) {
        try {
            for (String[] preset : PRESETS) {
                // The reverse of storePreset: the slot's boxed value is unboxed into the setting
                // field. An index outside 0-7 throws ArrayIndexOutOfBoundsException from
                // Array.get, which this catch does not handle.
                getClass().getField(preset[1]).set(this, Array.get(field(preset[0]), index));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the user's memory slots 0-4 to the preferences. */
    public void savePreferences() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        for (String[] preset : PRESETS) {
            Object memory = field(preset[0]);
            // Only slots 0-4 are stored; fillBuiltInPresets rebuilds the built-ins on every start.
            // Each element's boxed type picks the put method, mirroring the reads in onCreate.
            for (int slot = 0; slot < 5; slot++) {
                String key = preset[0] + "_" + slot;
                Object value = Array.get(memory, slot);
                if (value instanceof Boolean) {
                    editor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(key, (Integer) value);
                } else {
                    editor.putFloat(key, (Float) value);
                }
            }
        }
        // apply writes the preferences in the background and returns at once.
        editor.apply();
    }

    /** Trigger and echo levels in sample units, and the detection window kept inside the sweep. */
    public void computeLimits() {
        // 327.68 = 32768 / 100, so a percent becomes 16-bit sample units: 20 % gives 6553.6 and 5
        // % gives 1638.4.
        echoStart = pulseThresholdPercent * 327.68F;
        echoEnd = echoThresholdPercent * 327.68F;
        // Example with samplingDuration 4410: a start of 5000 becomes 4410, then an end of 441 is
        // raised to 4410. For a non-negative duration this leaves start <= end <=
        // samplingDuration.
        echoDetectStartSample = Math.max(0, Math.min(echoDetectStartSample, samplingDuration));
        echoDetectEndSample = Math.max(echoDetectStartSample, Math.min(echoDetectEndSample, samplingDuration));
    }

    public void updateScaleValues() {
        // Each index picks a gain step; an index outside 0..12 throws.
        graph1Max = GAIN[gainMode];
        graph2Max = GAIN[graph2GainMode];
        mapGain = GAIN[monitorGain];
    }

    public void updateRange(int graph) {
        if (graph == 1) {
            // The chained assignment keeps rangeScaleA and graph1Scale equal. The start is clamped
            // to 0..samplingDuration-1 (0 when the duration is 0), and the end lies 353 cells on.
            // Mode 6, for example, gives 5 samples per cell and an end 1765 samples after the
            // start, which may pass samplingDuration.
            rangeScaleA = graph1Scale = SCALE[graph1ScaleMode];
            graph1StartIndex = Math.max(0, Math.min(graph1StartIndex, Math.max(0, samplingDuration - 1)));
            graph1EndIndex = graph1StartIndex + 353 * rangeScaleA;
            lastGraph1Index = -1;
        } else {
            rangeScaleB = graph2Scale = SCALE[graph2ScaleMode];
            graph2StartIndex = Math.max(0, Math.min(graph2StartIndex, Math.max(0, samplingDuration - 1)));
            graph2EndIndex = graph2StartIndex + 353 * rangeScaleB;
            lastGraph2Index = -1;
        }
    }

    public void allocateBuffers(int graph) {
        if (graph == 1) {
            // A fresh zero-filled array of 353 cells, with the plot's filled-cell limit back at 0.
            firstTraceHistory = new float[353][bufferLength];
            leftLimit = 0;
        } else {
            secondTraceHistory = new float[353][bufferLength];
            rightLimit = 0;
        }
    }

    /** Refills a graph's cells from the stored sweeps, cell c holding the sample at start + c * samples per cell. */
    public void refreshGraph(int graph) {
        float[][] cells = graph == 1 ? firstTraceHistory : secondTraceHistory;
        int start = graph == 1 ? graph1StartIndex : graph2StartIndex;
        float step = graph == 1 ? rangeScaleA : rangeScaleB;
        // At 0.05 samples per cell from start 100, cells 0-19 all read sample 100 and cell 20
        // reads 101, so at sub-sample scales neighbouring cells repeat a sample. Samples at or
        // past samplingDuration are drawn as 0.
        for (int c = 0; c < 353; c++) {
            int sample = (int) (start + c * step);
            for (int slot = 0; slot < bufferLength; slot++) {
                cells[c][slot] = sample < samplingDuration ? sampleBuffers[sample][slot] : 0;
            }
        }
        // All 353 cells are now filled, so the limit is set to the full width.
        if (graph == 1) leftLimit = 353; else rightLimit = 353;
    }

    public void resetState() {
        // Clears only the per-sweep flags, indices and peak. The trace arrays and the echogram are
        // left alone; reset() clears those.
        busy = false;
        pulseActive = false;
        pulseIndex = 0;
        frozen = echoFound = false;
        fftPrepared = false;
        currentBuffer = 0;
        leftLimit = rightLimit = 0;
        lastGraph1Index = lastGraph2Index = lastColumn = -1;
        peakLevel = 0;
        sweepCount = 0;
    }

    /** Clears the traces, the echogram and the spectrum averages. */
    public void reset() {
        // Zeroes every cell of both plots in place, keeping the same arrays.
        for (int c = 0; c < 353; c++) {
            for (int slot = 0; slot < bufferLength; slot++) {
                firstTraceHistory[c][slot] = 0;
                secondTraceHistory[c][slot] = 0;
            }
        }
        leftLimit = rightLimit = 0;
        // The canvas is cleared only once it exists. rowY and lastColumn go back to their start
        // values so the echogram restarts from its first row.
        if (canvas != null) canvas.drawRGB(0, 0, 0);
        rowY = 0;
        lastColumn = -1;
        averageCount = bandAverageCount = 0;
        peakValid = false;
        echoReady = false;
        frozen = false;
    }

    /** The Filter dialog's check box: DC offset removal on or off. */
    public void reset(boolean on) {
        // dcOffset is set back to 0 on every change, whether the setting is turned on or off.
        removeDcOffset = on;
        dcOffset = 0;
    }

    /** The pulse that task 0 plays, and its preview curve. */
    public void buildWaveform() {
        // pulseAmplitude is a percent of 32767, so 80 gives 26213.6; invert only flips the sign.
        float amplitude = pulseAmplitude / 100F * 32767F;
        if (waveformInvert) amplitude = -amplitude;
        int n;
        if (pulseType == 2) {
            n = chirpDuration;
        } else {
            // 2.2675737E-5 is 1/44100 s, so this counts how many periods of freqLow fit in the
            // sampling time, capped at 1 s. For example, 4410 samples at 4000 Hz is 0.1 s x 4000 =
            // 400 periods, and a count of 10 then gives n = round(10 x 44100 / 4000) =
            // round(110.25) = 110 samples.
            int maxTrain = (int) Math.floor((2.2675737E-5F * Math.min(samplingDuration, 44100)) / (1.0F / freqLow));
            // At least one period is kept, even when maxTrain is 0.
            trainCount = Math.max(1, Math.min(trainCount, maxTrain));
            n = Math.round(trainCount * 44100F / freqLow);
        }
        // Caps the pulse at the 44100 entries of the array below.
        n = Math.min(n, 44100);
        float[] samples = new float[44100];
        double phase = 0;
        for (int k = 0; k < n; k++) {
            double t = k / 44100.0;
            double wave;
            if (pulseType == 1) {
                // Two-tone takes the mean of both tones, so the peak stays within +/-1 before the
                // envelope is applied.
                wave = (shape(2 * Math.PI * freqLow * t) + shape(2 * Math.PI * freqHigh * t)) * 0.5;
            } else if (pulseType == 2) {
                // The phase is summed sample by sample, so the frequency sweeps linearly from
                // freqLow at k = 0 toward freqHigh at k = n. With 2000-12000 Hz over 2205 samples,
                // sample 1102 runs at about 7000 Hz.
                wave = shape(phase);
                phase += 2 * Math.PI * (freqLow + (freqHigh - freqLow) * k / (double) n) / 44100.0;
            } else {
                wave = shape(2 * Math.PI * freqLow * t);
            }
            double envelope = 1;
            // Mode 1 is a Hann window over the whole pulse: 0 at both ends and 1 in the middle.
            if (envelopeMode == 1) {
                envelope = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / Math.max(1, n - 1));
            } else if (envelopeMode == 2) {
                // Mode 2 ramps only the first and last tenth with a half cosine. For n = 110 the
                // taper is 11 samples, so sample 0 is 0 and samples 11 to 98 keep full level.
                int taper = Math.max(1, n / 10);
                int edge = Math.min(k, n - 1 - k);
                if (edge < taper) envelope = 0.5 - 0.5 * Math.cos(Math.PI * edge / taper);
            }
            samples[k] = (float) (amplitude * wave * envelope);
        }
        // The pulse is built in a new array and assigned only once every sample is written.
        pulseSamples = samples;
        pulseLength = n;
        // Preview point k samples the pulse at k·n/sliderSteps, computed in long so the product
        // cannot overflow. A sample of 0 sits at mid-track, and full positive scale sits 5 % of
        // the track height below its top.
        for (int k = 0; k < sliderSteps; k++) {
            float s = n == 0 ? 0 : samples[(int) ((long) k * n / sliderSteps)];
            outputPreview[k] = outputTop + sliderTrackHeight * (0.5F - 0.45F * s / 32768F);
        }
    }

    private double shape(double phase) {
        // A sine wave, or the sign of the sine: a square wave of +1 and -1, with 0 exactly at the
        // sine's zeros.
        double sine = Math.sin(phase);
        return waveformSine ? sine : Math.signum(sine);
    }

    /** hue (0..360, full saturation and value) to red, green and blue in 0..1. */
    public void hsvToRgb() {
        // Example: hue 90 gives h = 1.5, sector 1 and f = 0.5, so red 0.5, green 1, blue 0. Hue
        // 360 wraps to sector 0 (pure red). A negative hue gives a negative remainder and lands in
        // the default branch.
        float h = hue / 60F;
        int sector = (int) Math.floor(h);
        float f = h - sector;
        switch (sector % 6) {
            case 0 -> { red = 1; green = f; blue = 0; }
            case 1 -> { red = 1 - f; green = 1; blue = 0; }
            case 2 -> { red = 0; green = 1; blue = f; }
            case 3 -> { red = 0; green = 1 - f; blue = 1; }
            case 4 -> { red = f; green = 0; blue = 1; }
            default -> { red = 1; green = 0; blue = 1 - f; }
        }
    }

    /** The echogram's colour-bar legend: full level at the top, 0 (RMS) or minus full level (Absolute) at the bottom. */
    public void drawSpectrum() {
        Paint paint = new Paint();
        // Row 0 is level 1, and the bottom row is 0 in RMS mode (mapMode 0) or -1 in Absolute
        // mode. Colour runs from hue 0 at the top to 240 at the bottom, reaching 120 at level 0 in
        // Absolute mode; grey runs 255 to 0, or 254 to 0. colorBarBitmap and colorBarCanvas must
        // already exist.
        int rows = colorBarBitmap.getHeight();
        for (int y = 0; y < rows; y++) {
            // Math.max(1, rows - 1) keeps a one-row bitmap from dividing by zero.
            float level = 1 - (float) y / Math.max(1, rows - 1) * (mapMode == 0 ? 1 : 2);
            float gray = mapMode == 0 ? level * 255 : level * 127 + 127;
            float colorHue = mapMode == 0 ? 240 - level * 240 : -level * 120 + 120;
            paint.setColor(colorMap ? Color.HSVToColor(new float[]{colorHue, 1, 1}) : Color.rgb((int) gray, (int) gray, (int) gray));
            colorBarCanvas.drawRect(0, y, colorBarBitmap.getWidth(), y + 1, paint);
        }
    }

    /** Decodes each sprite, scales it to its place in the layout and writes its word on it. */
    public void loadBitmaps() {
        // Sprites 1-5 are area backgrounds without a word; 6-47 are buttons sized to their layout
        // rectangles, so this must run after the layout fields are set.
        sprite01Bitmap = sprite(1, layoutWidth, topAreaHeight, null);
        sprite02Bitmap = sprite(2, layoutWidth, middleAreaHeight, null);
        sprite03Bitmap = sprite(3, layoutWidth, middleAreaHeight, null);
        sprite04Bitmap = sprite(4, layoutWidth, middleAreaHeight, null);
        sprite05Bitmap = sprite(5, layoutWidth, bottomAreaHeight, null);
        sprite06Bitmap = sprite(6, toolbarButton1Width, toolbarButton1Height, "Time");
        sprite07Bitmap = sprite(7, toolbarButton2Width, toolbarButton2Height, "Distance");
        sprite08Bitmap = sprite(8, headerButtonWidth, headerButtonHeight, "Save");
        sprite09Bitmap = sprite(9, tabRow1Button1Width, tabRow1Button1Height, "Stop");
        sprite10Bitmap = sprite(10, tabRow1Button2Width, tabRow1Button2Height, "Single");
        sprite11Bitmap = sprite(11, tabRow1Button3Width, tabRow1Button3Height, "Repeat");
        sprite12Bitmap = sprite(12, tabRow1Button4Width, tabRow1Button4Height, "Filter");
        sprite13Bitmap = sprite(13, tabRow2Button1Width, tabRow2Button1Height, "Settings");
        sprite14Bitmap = sprite(14, tabRow2Button2Width, tabRow2Button2Height, "External");
        sprite15Bitmap = sprite(15, tabRow2Button3Width, tabRow2Button3Height, "Internal");
        sprite16Bitmap = sprite(16, tabRow2Button4Width, tabRow2Button4Height, "Pulse");
        sprite17Bitmap = sprite(17, bottomButton1Width, bottomButton1Height, "Echogram");
        sprite18Bitmap = sprite(18, bottomButton2Width, bottomButton2Height, "Spectrum");
        sprite19Bitmap = sprite(19, bottomButton3Width, bottomButton3Height, "Scope 2");
        sprite20Bitmap = sprite(20, bottomButton4Width, bottomButton4Height, "Clear");
        sprite21Bitmap = sprite(21, panel1Row1Button1Width, panel1Row1Button1Height, "Pulse Level");
        sprite22Bitmap = sprite(22, panel1Row1Button2Width, panel1Row1Button2Height, "Echo Level");
        sprite23Bitmap = sprite(23, panel1Row2Button1Width, panel1Row2Button1Height, "Sound Speed");
        sprite24Bitmap = sprite(24, panel1Row2Button2Width, panel1Row2Button2Height, "Sampling");
        sprite25Bitmap = sprite(25, panel1Row2Button3Width, panel1Row2Button3Height, "Input");
        sprite26Bitmap = sprite(26, panel1Row3Button1Width, panel1Row3Button1Height, "Colour");
        sprite27Bitmap = sprite(27, panel1Row3Button2Width, panel1Row3Button2Height, "Grey");
        sprite28Bitmap = sprite(28, panel1Row3Button3Width, panel1Row3Button3Height, "RMS");
        sprite29Bitmap = sprite(29, panel1Row3Button4Width, panel1Row3Button4Height, "Absolute");
        sprite30Bitmap = sprite(30, panel1Row4Button1Width, panel1Row4Button1Height, "Average");
        sprite31Bitmap = sprite(31, panel1Row4Button2Width, panel1Row4Button2Height, "Octave");
        sprite32Bitmap = sprite(32, panel1Row4Button3Width, panel1Row4Button3Height, "FFT");
        sprite33Bitmap = sprite(33, panel1Row5Button1Width, panel1Row5Button1Height, "Store");
        sprite34Bitmap = sprite(34, panel1Row5Button2Width, panel1Row5Button2Height, "Recall");
        sprite35Bitmap = sprite(35, panel2Row1Button1Width, panel2Row1Button1Height, "Burst");
        sprite36Bitmap = sprite(36, panel2Row1Button2Width, panel2Row1Button2Height, "Two-tone");
        sprite37Bitmap = sprite(37, panel2Row1Button3Width, panel2Row1Button3Height, "Chirp");
        sprite38Bitmap = sprite(38, panel2Row2Button1Width, panel2Row2Button1Height, "Sine");
        sprite39Bitmap = sprite(39, panel2Row2Button2Width, panel2Row2Button2Height, "Square");
        sprite40Bitmap = sprite(40, panel2Row2Button3Width, panel2Row2Button3Height, "Invert");
        sprite41Bitmap = sprite(41, panel2Row3Button1Width, panel2Row3Button1Height, "f");
        sprite42Bitmap = sprite(42, panel2Row3Button2Width, panel2Row3Button2Height, "f2");
        sprite43Bitmap = sprite(43, panel2Row3Button3Width, panel2Row3Button3Height, "Length");
        sprite44Bitmap = sprite(44, panel2Row4ButtonWidth, panel2Row4ButtonHeight, "Count");
        sprite45Bitmap = sprite(45, panel2Row5ButtonWidth, panel2Row5ButtonHeight, "Amplitude");
        sprite46Bitmap = sprite(46, sideButton1Width, sideButton1Height, "Hann");
        sprite47Bitmap = sprite(47, sideButton2Width, sideButton2Height, "Taper");
        // The pulse preview depends on outputTop, sliderTrackHeight and sliderSteps, so the
        // waveform is rebuilt once those layout values exist.
        buildWaveform();
    }

    private Bitmap sprite(int number, float width, float height, String word) {
        // The resource is looked up by name: number 7 becomes "sprite07", formatted in Locale.US
        // so the digits stay ASCII.
        int id = getResources().getIdentifier(String.format(Locale.US, "sprite%02d", number), "drawable", getPackageName());
        Bitmap decoded = BitmapFactory.decodeResource(getResources(), id);
        // Each side is at least 1 px, because a zero size cannot be scaled. The copy is a mutable
        // ARGB_8888 bitmap, so a Canvas can draw on it.
        Bitmap bitmap = Bitmap.createScaledBitmap(decoded, Math.max(1, (int) width), Math.max(1, (int) height), true)
                .copy(Bitmap.Config.ARGB_8888, true);
        if (word != null) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setShadowLayer(2, 1, 1, Color.BLACK);
            // Text starts at 45 % of the height and shrinks to fit 90 % of the width. Height 40
            // gives 18, and a word 120 wide on a 100-wide button drops to 18 x 90 / 120 = 13.5.
            text.setTextSize(height * 0.45F);
            float textWidth = text.measureText(word);
            if (textWidth > width * 0.9F) {
                text.setTextSize(text.getTextSize() * width * 0.9F / textWidth);
                textWidth = text.measureText(word);
            }
            // Centred across the bitmap, with the baseline 0.35 of the text size below mid-height.
            new Canvas(bitmap).drawText(word, (width - textWidth) * 0.5F, height * 0.5F + text.getTextSize() * 0.35F, text);
        }
        // Counts every sprite made: 47 for each loadBitmaps call.
        bitmapLoadCount++;
        return bitmap;
    }

    private static Paint paint(int color, Paint.Style style, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(style);
        // size is the stroke width for STROKE paints and the text size for any other style.
        if (style == Paint.Style.STROKE) paint.setStrokeWidth(size); else paint.setTextSize(size);
        return paint;
    }

    private static Paint centered(Paint paint) {
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    private static Paint pixel(int color) {
        Paint paint = paint(color, Paint.Style.STROKE, 1);
        // A 1-pixel stroke without anti-aliasing, for hard single-pixel lines.
        paint.setAntiAlias(false);
        return paint;
    }

    /** The paints, sized from the text sizes and the 11 dp unit that the layout task computed. */
    public static void initPaints(PulseEchoSonarMainActivity a) {
        Paint.Style fill = Paint.Style.FILL;
        Paint.Style stroke = Paint.Style.STROKE;
        float unit = a.scaleG;
        a.greenPaint = paint(0xFF33FF33, fill, a.indicatorSize);
        a.yellowPaint = paint(0xFFFFFF33, fill, a.indicatorSize);
        a.greenBarPaint = paint(0xFFA0FFA0, fill, a.soundSpeedTextSize);
        a.yellowBarPaint = paint(0xFFFFFFA0, fill, a.soundSpeedTextSize);
        a.lavenderBarPaint = paint(0xFFC8B4FF, fill, a.sliderKnobSize);
        a.roseBarPaint = paint(0xFFFF9EC8, fill, a.sliderKnobSize);
        a.countTextPaint = paint(0xFFD0D0D0, fill, a.sliderKnobSize);
        a.oliveBarPaint = paint(0xFFD8D860, fill, a.sliderKnobSize);
        a.pinkPaint = paint(0xFFFF70C0, fill, a.captionTextSize);
        a.skyBluePaint = paint(0xFF70C8FF, fill, a.captionTextSize);
        a.lightGreenPaint = paint(0xFF90FF90, fill, a.captionTextSize);
        a.goldPaint = paint(0xFFFFC830, fill, a.scaleTextSize);
        a.aquaGreenPaint = paint(0xFF40FFB0, fill, a.scaleTextSize);
        a.orangePaint = paint(0xFFFF9830, fill, a.scaleTextSize);
        a.brightYellowPaint = paint(0xFFFFFF00, fill, a.scaleTextSize);
        a.greenLabelPaint = paint(0xFF33FF33, fill, a.axisTextSize);
        a.ringPaint = paint(0xFFC0C0C0, fill, a.axisTextSize);
        a.rangeTextPaint = paint(0xFFC0C0C0, fill, a.axisTextSize);
        a.smallLabelPaint = paint(0xFF33FF33, fill, a.captionTextSize);
        a.scaleLabelPaint = paint(0xFFC0C0C0, fill, a.colorBarTextSize);
        a.smallScaleLabelPaint = paint(0xFFC0C0C0, fill, a.captionTextSize);
        a.modeLabelPaint = paint(0xFF90C0FF, fill, a.colorBarTextSize);
        a.tealBarPaint = paint(0xFF40C0C0, fill, a.spectrumTextSize);
        a.aquaPaint = paint(0xFF00FFFF, fill, a.spectrumTextSize);
        a.gridTextPaint = paint(0xFFC0C0C0, fill, a.largeTextSize);
        a.grayTextPaint = paint(0xFF505050, fill, a.largeTextSize);
        a.orangeTextPaint = paint(0xFFFF9830, fill, a.largeTextSize);
        a.arrowLabelPaint = centered(paint(0xFFC0C0C0, fill, a.smallTextSize));
        a.grayLabelPaint = centered(paint(0xFF505050, fill, a.smallTextSize));
        a.orangeLabelPaint = centered(paint(0xFFFF9830, fill, a.smallTextSize));
        a.outerRingPaint = pixel(0xFF808080);
        a.historyBorderPaint = pixel(0xFF808080);
        a.arcPaint = paint(0xFF505050, stroke, 1);
        a.arcShadowPaint = paint(0xFF2C2C2C, stroke, 1);
        // Trace strokes are never thinner than traceStepX, the horizontal step between trace
        // points. The line and glow widths below are 0.1, 0.3 and 0.6 of the unit.
        float traceWidth = Math.max(0.1F * unit, a.traceStepX);
        a.liveTracePaint = paint(0xFFF0F0F0, stroke, traceWidth);
        a.liveTracePaint.setStrokeCap(Paint.Cap.ROUND);
        a.historyTracePaint = paint(0xFFF0F0F0, stroke, traceWidth);
        a.historyTracePaint.setStrokeCap(Paint.Cap.ROUND);
        a.pulseLinePaint = paint(0xFFFF70C0, stroke, 0.1F * unit);
        a.echoLinePaint = paint(0xFFFFC830, stroke, 0.1F * unit);
        a.startMarkerPaint = paint(0xFF70C8FF, stroke, 0.1F * unit);
        a.endMarkerPaint = paint(0xFF40FFB0, stroke, 0.1F * unit);
        a.pulseGlowInnerPaint = paint(0x70FF70C0, stroke, 0.3F * unit);
        a.pulseGlowOuterPaint = paint(0x30FF70C0, stroke, 0.6F * unit);
        a.echoGlowInnerPaint = paint(0x70FFC830, stroke, 0.3F * unit);
        a.echoGlowOuterPaint = paint(0x30FFC830, stroke, 0.6F * unit);
        a.startGlowInnerPaint = paint(0x7070C8FF, stroke, 0.3F * unit);
        a.startGlowOuterPaint = paint(0x3070C8FF, stroke, 0.6F * unit);
        a.endGlowInnerPaint = paint(0x7040FFB0, stroke, 0.3F * unit);
        a.endGlowOuterPaint = paint(0x3040FFB0, stroke, 0.6F * unit);
        a.translucentPaint = paint(0x60A0A0A0, stroke, 1);
        a.sweepPaint = pixel(0xFF203080);
        a.brightAquaPaint = pixel(0xFF00FFFF);
        a.brightYellowBarPaint = pixel(0xFFFFFF00);
        a.liveCurvePaint = paint(0xFF00FFFF, stroke, 0.1F * unit);
        a.tickPaint = paint(0xFF008080, stroke, 0.1F * unit);
        a.markerPaint = paint(0xFFFFFF00, stroke, 0.1F * unit);
        a.lightBluePaint = paint(0xFF90C0FF, stroke, 1);
        a.limeBarPaint = paint(0xFFB0FF30, stroke, 0.1F * unit);
        a.historyCursorPaint = pixel(0xFFFFFFFF);
        a.historyTrailPaint1 = pixel(0xC0000000);
        a.historyTrailPaint2 = pixel(0x80000000);
        a.historyTrailPaint3 = pixel(0x40000000);
        a.levelIndicatorPaint = paint(0xFFFF2020, fill, 1);
        a.progressDotPaint = paint(0xFFB8D03C, fill, 1);
        a.outlinePaint = pixel(0xFF000000);
        a.filterPaint = new Paint();
        // Multiplies each channel by 1 and adds a fixed grey, so anything drawn with this paint
        // comes out lighter.
        a.filterPaint.setColorFilter(new LightingColorFilter(0xFFFFFF, 0x505050));
    }

    private static boolean in(float x, float y, float left, float top, float width, float height) {
        // The rectangle is half-open: the left and top edges are inside, the right and bottom
        // edges are not, so two buttons that touch never both match one point.
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private void showDialog(AlertDialog.Builder builder, int number) {
        // The Cancel and dismiss listeners get the same number, which tells them which dialog they
        // belong to.
        builder.setNegativeButton("Cancel", new CancelClickListener(number));
        builder.setOnDismissListener(new DismissListener(number, this));
        builder.show();
    }

    /** A value dialog whose OK is SettingsClickListener action {@code action}; choices fill the field from a list. */
    private void showValueDialog(String title, String value, int action, String[] labels, String[] choices) {
        EditText editText = new EditText(this);
        // Accepts decimal and signed numbers.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setText(value);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        if (choices != null) {
            ListView list = new ListView(this);
            // labels and choices are parallel arrays, so they need the same length.
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
            list.setOnItemClickListener(new ItemClickListener(choices.length, editText, choices, 0));
            layout.addView(list);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setView(layout);
        builder.setPositiveButton("OK", new SettingsClickListener(this, editText, action));
        builder.setNegativeButton("Cancel", new CancelClickListener(action));
        // Any close (OK, Cancel or back) re-runs computeLimits, so a changed level or sampling
        // time is clamped again.
        builder.setOnDismissListener(dialog -> computeLimits());
        builder.show();
    }

    private RadioButton[] radios(String[] labels, int checked) {
        // The group gives one-of-many selection, and callers put it in the dialog through the
        // first button's parent. checked must be a valid index into labels.
        RadioGroup group = new RadioGroup(this);
        RadioButton[] buttons = new RadioButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            buttons[i] = new RadioButton(this);
            buttons[i].setText(labels[i]);
            group.addView(buttons[i]);
        }
        group.check(buttons[checked].getId());
        return buttons;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The layout fields are 0 until the layout task finishes, so touches before that are
        // dropped; returning true still consumes them.
        if (!layoutReady) return true;
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown(x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            drag(x, y);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The end of a plot drag clears its target and range highlight. After any drag,
            // computeLimits re-clamps the thresholds and the detection window.
            if (dragTarget == 1) {
                echoCountA = 0;
                graph1RangeOn = false;
            } else if (dragTarget == 2) {
                echoCountB = 0;
                graph2RangeOn = false;
            }
            if (dragTarget != 0) computeLimits();
            dragTarget = 0;
        }
        // Returning true keeps this view receiving the MOVE and UP events of the same gesture.
        return true;
    }

    private void touchDown(float x, float y) {
        long now = System.currentTimeMillis();
        // The tests run in this order and the first hit wins: top buttons, then plot 1's arrows,
        // then display 2's arrows (only with no page open), then the open page and drags.
        if (in(x, y, pulseOffLeft, pulseOffTop, toolbarButton1Width, toolbarButton1Height)) {
            distanceMode = false;
        } else if (in(x, y, pulseOnLeft, pulseOnTop, toolbarButton2Width, toolbarButton2Height)) {
            distanceMode = true;
        } else if (in(x, y, exportButtonLeft, exportButtonTop, headerButtonWidth, headerButtonHeight)) {
            saveDataPending = true;
            saveDataPressTime = now;
            saveRequested = true;
        } else if (in(x, y, stopButtonLeft, stopButtonTop, tabRow1Button1Width, tabRow1Button1Height)) {
            runMode = 0;
            pulseActive = false;
        } else if (in(x, y, modeOneLeft, modeOneTop, tabRow1Button2Width, tabRow1Button2Height)) {
            // Limits are recomputed and the pulse rewound before arming, so a Single or Repeat
            // shot starts from sample 0 with the current levels.
            computeLimits();
            pulseIndex = 0;
            pulseActive = true;
            runMode = 1;
        } else if (in(x, y, modeTwoLeft, modeTwoTop, tabRow1Button3Width, tabRow1Button3Height)) {
            computeLimits();
            pulseIndex = 0;
            pulseActive = true;
            runMode = 2;
        } else if (in(x, y, filterButtonLeft, filterButtonTop, tabRow1Button4Width, tabRow1Button4Height)) {
            filterDialogPending = true;
            filterDialogPressTime = now;
            new SettingsController(this).show();
        } else if (in(x, y, thresholdToggleLeft, thresholdToggleTop, tabRow2Button1Width, tabRow2Button1Height)) {
            // Settings toggles page 1 on and off, and Pulse toggles page 2 the same way; opening
            // either replaces the other.
            buttonMode = buttonMode == 1 ? 0 : 1;
        } else if (in(x, y, armOffLeft, armOffTop, tabRow2Button2Width, tabRow2Button2Height)) {
            internalPulseSource = false;
        } else if (in(x, y, armOnLeft, armOnTop, tabRow2Button3Width, tabRow2Button3Height)) {
            internalPulseSource = true;
            // Switching to internal rebuilds the pulse from the current settings.
            buildWaveform();
        } else if (in(x, y, outputZeroLeft, outputZeroTop, tabRow2Button4Width, tabRow2Button4Height)) {
            buttonMode = buttonMode == 2 ? 0 : 2;
        } else if (in(x, y, selectorZeroLeft, selectorZeroTop, bottomButton1Width, bottomButton1Height)) {
            // Choosing a display also closes any open page.
            display2Mode = 0;
            buttonMode = 0;
        } else if (in(x, y, selectorOneLeft, selectorOneTop, bottomButton2Width, bottomButton2Height)) {
            display2Mode = 1;
            buttonMode = 0;
        } else if (in(x, y, selectorTwoLeft, selectorTwoTop, bottomButton3Width, bottomButton3Height)) {
            display2Mode = 2;
            buttonMode = 0;
        } else if (in(x, y, clearButtonLeft, clearButtonTop, bottomButton4Width, bottomButton4Height)) {
            clearPending = true;
            clearPressTime = now;
            reset();
        } else if (!plot1Arrows(x, y, now) && !(buttonMode == 0 && display2Arrows(x, y, now))) {
            if (buttonMode == 1) {
                settingsPage(x, y, now);
            } else if (buttonMode == 2) {
                pulsePage(x, y, now);
            }
            // startDrag runs after the page handlers even when a page button was hit; it only
            // reacts inside the plot tracks.
            startDrag(x, y);
        }
    }

    private void settingsPage(float x, float y, long now) {
        if (in(x, y, pulseThresholdButtonLeft, pulseThresholdButtonTop, panel1Row1Button1Width, panel1Row1Button1Height)) {
            thresholdDialogPending = true;
            thresholdDialogPressTime = now;
            showValueDialog("Pulse Level (%)", String.valueOf(pulseThresholdPercent), 0, null, null);
        } else if (in(x, y, echoThresholdButtonLeft, echoThresholdButtonTop, panel1Row1Button2Width, panel1Row1Button2Height)) {
            echoThresholdDialogPending = true;
            echoThresholdDialogPressTime = now;
            showValueDialog("Echo Level (%)", String.valueOf(echoThresholdPercent), 1, null, null);
        } else if (in(x, y, speedLeft, speedTop, panel1Row2Button1Width, panel1Row2Button1Height)) {
            speedDialogPending = true;
            speedDialogPressTime = now;
            showValueDialog("Sound Speed (m/s)", String.valueOf(speedOfSound), 2,
                    new String[]{"Air 0 °C: 331.3 m/s", "Air 20 °C: 343.2 m/s", "Fresh water: 1482 m/s", "Sea water: 1522 m/s"},
                    new String[]{"331.3", "343.2", "1482", "1522"});
        } else if (in(x, y, sampleTimeLeft, sampleTimeTop, panel1Row2Button2Width, panel1Row2Button2Height)) {
            sampleTimeDialogPending = true;
            sampleTimeDialogPressTime = now;
            showValueDialog("Sampling Time (s)", String.valueOf(samplingDuration / 44100F), 3, null, null);
        } else if (in(x, y, inputButtonLeft, inputButtonTop, panel1Row2Button3Width, panel1Row2Button3Height)) {
            inputDialogPending = true;
            inputDialogPressTime = now;
            // Maps the static audioSource to its radio row: DEFAULT 0, MIC 1, anything else 2.
            int checked = audioSource == MediaRecorder.AudioSource.DEFAULT ? 0 : audioSource == MediaRecorder.AudioSource.MIC ? 1 : 2;
            RadioButton[] r = radios(new String[]{"Default", "Mic", "Unprocessed"}, checked);
            showDialog(new AlertDialog.Builder(this).setTitle("Input").setView((View) r[0].getParent())
                    .setPositiveButton("OK", new RadioModeClickListener(this, r[0], r[1], r[2])), 10);
        } else if (in(x, y, sampleOnLeft, sampleOnTop, panel1Row3Button1Width, panel1Row3Button1Height)) {
            colorMap = true;
            // The colour bar is redrawn at once because drawSpectrum reads colorMap and mapMode.
            drawSpectrum();
        } else if (in(x, y, sampleOffLeft, sampleOffTop, panel1Row3Button2Width, panel1Row3Button2Height)) {
            colorMap = false;
            drawSpectrum();
        } else if (in(x, y, outputZeroLeft2, outputZeroTop2, panel1Row3Button3Width, panel1Row3Button3Height)) {
            mapMode = 0;
            drawSpectrum();
        } else if (in(x, y, outputOneLeft, outputOneTop, panel1Row3Button4Width, panel1Row3Button4Height)) {
            mapMode = 1;
            drawSpectrum();
        } else if (in(x, y, resetSamplesLeft, resetSamplesTop, panel1Row4Button1Width, panel1Row4Button1Height)) {
            fftAverageOn = !fftAverageOn;
            // Turning averaging on or off restarts both averages from zero.
            averageCount = bandAverageCount = 0;
        } else if (in(x, y, trainOnLeft, trainOnTop, panel1Row4Button2Width, panel1Row4Button2Height)) {
            octaveBars = true;
        } else if (in(x, y, trainOffLeft, trainOffTop, panel1Row4Button3Width, panel1Row4Button3Height)) {
            octaveBars = false;
        } else if (in(x, y, storeButtonLeft, storeButtonTop, panel1Row5Button1Width, panel1Row5Button1Height)) {
            storeDialogPending = true;
            storeDialogPressTime = now;
            // Store offers only the five user slots, while Recall's eight rows match loadPreset's
            // indices 0-7.
            RadioButton[] r = radios(new String[]{"Memory 1", "Memory 2", "Memory 3", "Memory 4", "Memory 5"}, 0);
            showDialog(new AlertDialog.Builder(this).setTitle("Store").setView((View) r[0].getParent())
                    .setPositiveButton("OK", new RadioChoiceClickListener(this, r[0], r[1], r[2], r[3], r[4])), 11);
        } else if (in(x, y, recallButtonLeft, recallButtonTop, panel1Row5Button2Width, panel1Row5Button2Height)) {
            recallDialogPending = true;
            recallDialogPressTime = now;
            RadioButton[] r = radios(new String[]{"Memory 1", "Memory 2", "Memory 3", "Memory 4",
                    "Memory 5", "Standard", "Chirp", "Spectrum"}, 0);
            showDialog(new AlertDialog.Builder(this).setTitle("Recall").setView((View) r[0].getParent())
                    .setPositiveButton("OK", new RadioIndexClickListener(this, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7])), 12);
        }
    }

    private void pulsePage(float x, float y, long now) {
        if (in(x, y, shapeZeroLeft, shapeZeroTop, panel2Row1Button1Width, panel2Row1Button1Height)) {
            // Each of these eight buttons changes a pulse setting and falls through to
            // buildWaveform at the end.
            pulseType = 0;
        } else if (in(x, y, shapeOneLeft, shapeOneTop, panel2Row1Button2Width, panel2Row1Button2Height)) {
            pulseType = 1;
        } else if (in(x, y, frequencyLeft, frequencyTop, panel2Row1Button3Width, panel2Row1Button3Height)) {
            pulseType = 2;
        } else if (in(x, y, gateOnLeft, gateOnTop, panel2Row2Button1Width, panel2Row2Button1Height)) {
            waveformSine = true;
        } else if (in(x, y, gateOffLeft, gateOffTop, panel2Row2Button2Width, panel2Row2Button2Height)) {
            waveformSine = false;
        } else if (in(x, y, invertToggleLeft, invertToggleTop, panel2Row2Button3Width, panel2Row2Button3Height)) {
            waveformInvert = !waveformInvert;
        } else if (in(x, y, pulseToggleOneLeft, pulseToggleOneTop, sideButton1Width, sideButton1Height)) {
            envelopeMode = envelopeMode == 1 ? 0 : 1;
        } else if (in(x, y, pulseToggleTwoLeft, pulseToggleTwoTop, sideButton2Width, sideButton2Height)) {
            envelopeMode = envelopeMode == 2 ? 0 : 2;
        } else {
            // These buttons only open a dialog, and the return skips buildWaveform because no
            // setting has changed yet. A touch that hits no button also returns here.
            if (in(x, y, frequencyDialogLeft, frequencyDialogTop, panel2Row3Button1Width, panel2Row3Button1Height)) {
                frequencyDialogPending = true;
                frequencyDialogPressTime = now;
                showValueDialog("Frequency f (Hz)", String.valueOf(freqLow), 4, null, null);
            } else if (in(x, y, chirpFreqLeft, chirpFreqTop, panel2Row3Button2Width, panel2Row3Button2Height)) {
                chirpFreqDialogPending = true;
                chirpFreqDialogPressTime = now;
                showValueDialog("Frequency f2 (Hz)", String.valueOf(freqHigh), 5, null, null);
            } else if (in(x, y, chirpLengthLeft, chirpLengthTop, panel2Row3Button3Width, panel2Row3Button3Height)) {
                chirpLengthDialogPending = true;
                chirpLengthDialogPressTime = now;
                showValueDialog("Chirp Length (s)", String.valueOf(chirpDuration / 44100F), 6, null, null);
            } else if (in(x, y, panel2Row4ButtonLeft, panel2Row4ButtonTop, panel2Row4ButtonWidth, panel2Row4ButtonHeight)) {
                showValueDialog("Count", String.valueOf(trainCount), 7, null, null);
            } else if (in(x, y, amplitudeLeft, amplitudeTop, panel2Row5ButtonWidth, panel2Row5ButtonHeight)) {
                amplitudeDialogPending = true;
                amplitudeDialogPressTime = now;
                showValueDialog("Amplitude (%)", String.valueOf(pulseAmplitude), 8, null, null);
            }
            return;
        }
        buildWaveform();
    }

    /** Plot 1's gain and time-scale arrows; true when one was hit. */
    private boolean plot1Arrows(float x, float y, long now) {
        if (in(x, y, plot1UpperLabelLeft, plot1UpperLabelTop, plot1UpperLabelWidth, plot1UpperLabelHeight)) {
            // The upper arrow steps the gain index down and the lower one steps it up, each
            // clamped to 0..12; the upper arrow takes index 3 (10) to 2 (5). updateScaleValues
            // then refreshes graph1Max.
            if (gainMode > 0) gainMode--;
            updateScaleValues();
            gainUpPressed = true;
            gainUpPressTime = now;
        } else if (in(x, y, plot1LowerLabelLeft, plot1LowerLabelTop, plot1LowerLabelWidth, plot1LowerLabelHeight)) {
            if (gainMode < 12) gainMode++;
            updateScaleValues();
            gainDownPressed = true;
            gainDownPressTime = now;
        } else if (in(x, y, plot1NextButtonLeft, plot1NextButtonTop, plot1NextButtonWidth, plot1NextButtonHeight)) {
            // More samples per cell widens the view: mode 6 to 7 takes 5 samples per cell to 10,
            // and 1765 samples across to 3530. refreshGraph redraws from the stored samples
            // without waiting for a new sweep.
            if (graph1ScaleMode < 13) graph1ScaleMode++;
            updateRange(1);
            refreshGraph(1);
            timeUpPressed = true;
            timeUpPressTime = now;
        } else if (in(x, y, plot1PrevButtonLeft, plot1PrevButtonTop, plot1PrevButtonWidth, plot1PrevButtonHeight)) {
            if (graph1ScaleMode > 0) graph1ScaleMode--;
            updateRange(1);
            refreshGraph(1);
            timeDownPressed = true;
            timeDownPressTime = now;
        } else {
            return false;
        }
        return true;
    }

    /** Display 2's arrows: plot 2's in Scope 2, the echogram gain in Echogram; true when one was hit. */
    private boolean display2Arrows(float x, float y, long now) {
        // Scope 2 handles plot 2's four arrows the same way as plot 1's.
        if (display2Mode == 2) {
            if (in(x, y, plot2UpperLabelLeft, plot2UpperLabelTop, plot2UpperLabelWidth, plot2UpperLabelHeight)) {
                if (graph2GainMode > 0) graph2GainMode--;
                updateScaleValues();
                graph2GainUpPressed = true;
                graph2GainUpPressTime = now;
            } else if (in(x, y, plot2LowerLabelLeft, plot2LowerLabelTop, plot2LowerLabelWidth, plot2LowerLabelHeight)) {
                if (graph2GainMode < 12) graph2GainMode++;
                updateScaleValues();
                graph2GainDownPressed = true;
                graph2GainDownPressTime = now;
            } else if (in(x, y, plot2NextButtonLeft, plot2NextButtonTop, plot2NextButtonWidth, plot2NextButtonHeight)) {
                if (graph2ScaleMode < 13) graph2ScaleMode++;
                updateRange(2);
                refreshGraph(2);
                graph2TimeUpPressed = true;
                graph2TimeUpPressTime = now;
            } else if (in(x, y, plot2PrevButtonLeft, plot2PrevButtonTop, plot2PrevButtonWidth, plot2PrevButtonHeight)) {
                if (graph2ScaleMode > 0) graph2ScaleMode--;
                updateRange(2);
                refreshGraph(2);
                graph2TimeDownPressed = true;
                graph2TimeDownPressTime = now;
            } else {
                return false;
            }
            return true;
        }
        // In Echogram mode the upper label raises monitorGain and the lower one lowers it, the
        // opposite direction to the plot arrows. The Spectrum display has no arrows here.
        if (display2Mode == 0) {
            if (in(x, y, spectrumUpperLabelLeft, spectrumUpperLabelTop, spectrumUpperLabelWidth, spectrumUpperLabelHeight)) {
                if (monitorGain < 12) monitorGain++;
                updateScaleValues();
                monitorGainUpPressed = true;
                monitorGainUpPressTime = now;
                return true;
            }
            if (in(x, y, spectrumLowerLabelLeft, spectrumLowerLabelTop, spectrumLowerLabelWidth, spectrumLowerLabelHeight)) {
                if (monitorGain > 0) monitorGain--;
                updateScaleValues();
                monitorGainDownPressed = true;
                monitorGainDownPressTime = now;
                return true;
            }
        }
        return false;
    }

    /** Starts a drag on plot 1, plot 2 or the spectrum: the nearest line or marker, else the view start or dB window. */
    private void startDrag(float x, float y) {
        dragX = x;
        dragY = y;
        dragTarget = 0;
        int graph = 0;
        // Plot 1 takes precedence, and display 2 can only be dragged when no page is open.
        if (in(x, y, firstTrackLeft, graph1Top, graph1Width, graph1Height)) {
            graph = 1;
        } else if (buttonMode == 0 && in(x, y, secondTrackLeft, secondTrackTop, secondTrackWidth, secondTrackHeight)) {
            if (display2Mode == 1) {
                // On the spectrum, the top half of the track moves rangeMax and the bottom half
                // moves rangeMin.
                dragTarget = y < secondTrackTop + secondTrackHeight * 0.5F ? 3 : 4;
                dragValue = dragTarget == 3 ? rangeMax : rangeMin;
                return;
            }
            if (display2Mode == 2) graph = 2;
        }
        if (graph == 0) return;
        float left = graph == 1 ? firstPlotLeft : graph2Left;
        float width = graph == 1 ? firstPlotWidth : graph2Width;
        float middle = graph == 1 ? secondPlotTop : graph2Middle;
        float half = (graph == 1 ? firstPlotHeight : graph2Height) * 0.5F * (graph == 1 ? graph1Max : graph2Max);
        float start = graph == 1 ? graph1StartIndex : graph2StartIndex;
        float span = (graph == 1 ? graph1EndIndex : graph2EndIndex) - start;
        // Screen distances to the pulse line, echo line, start marker and end marker. A line sits
        // at middle - percent/100 x half, where half is half the plot height times the gain; a
        // marker sits at left + (sample - start)/span x width.
        float[] distance = {Math.abs(y - (middle - pulseThresholdPercent / 100F * half)),
                Math.abs(y - (middle - echoThresholdPercent / 100F * half)),
                Math.abs(x - (left + (echoDetectStartSample - start) / span * width)),
                Math.abs(x - (left + (echoDetectEndSample - start) / span * width))};
        // Picks the closest of the four within 1.5 scaleG, with earlier ones winning ties; 0 means
        // none, and the drag then pans. Example: with left 0, width 353, start 0 and span 1765, a
        // start marker at sample 441 sits at x = 88.2, so a touch at x = 90 with scaleG 11 is 1.8
        // away, under 16.5, and picks 3.
        int nearest = 0;
        for (int i = 0; i < 4; i++) {
            if (distance[i] < 1.5F * scaleG && (nearest == 0 || distance[i] < distance[nearest - 1])) nearest = i + 1;
        }
        dragTarget = graph;
        // dragValue keeps the touch-down start index for panning. The chosen target goes into
        // echoCountA or echoCountB, which drag reads and release clears.
        dragValue = start;
        if (graph == 1) {
            echoCountA = nearest;
            graph1RangeOn = true;
        } else {
            echoCountB = nearest;
            graph2RangeOn = true;
        }
    }

    private void drag(float x, float y) {
        if (dragTarget == 3 || dragTarget == 4) {
            // Degrees of dB per pixel come from the current window over the spectrum height, and
            // dragging down raises the edge. With 0 to -120 dB over 240 px that is 0.5 dB/px, so a
            // 20 px drag down moves rangeMax from 0 to 10.
            float dbPerPixel = (rangeMax - rangeMin) / Math.max(1, spectrumHeight);
            float value = dragValue + (y - dragY) * dbPerPixel;
            if (dragTarget == 3) rangeMax = value; else rangeMin = value;
            return;
        }
        if (dragTarget == 0) return;
        int graph = dragTarget;
        int target = graph == 1 ? echoCountA : echoCountB;
        float left = graph == 1 ? firstPlotLeft : graph2Left;
        float width = graph == 1 ? firstPlotWidth : graph2Width;
        float start = graph == 1 ? graph1StartIndex : graph2StartIndex;
        float span = (graph == 1 ? graph1EndIndex : graph2EndIndex) - start;
        if (target == 1 || target == 2) {
            float middle = graph == 1 ? secondPlotTop : graph2Middle;
            float half = (graph == 1 ? firstPlotHeight : graph2Height) * 0.5F * (graph == 1 ? graph1Max : graph2Max);
            // The threshold percent comes from the touch height, limited to +/-100.
            float percent = Math.max(-100, Math.min(100, (middle - y) / half * 100));
            if (target == 1) pulseThresholdPercent = percent; else echoThresholdPercent = percent;
        } else if (target == 3 || target == 4) {
            // The marker sample comes from the touch x, kept within 0..samplingDuration. The start
            // marker cannot pass the end marker, nor the end pass the start.
            float sample = Math.max(0, Math.min(samplingDuration, start + (x - left) / width * span));
            if (target == 3) {
                echoDetectStartSample = Math.min(sample, echoDetectEndSample);
            } else {
                echoDetectEndSample = Math.max(sample, echoDetectStartSample);
            }
        } else {
            // Panning: dragging right moves the view earlier. With width 400 and span 2000, a 100
            // px drag right from start 1000 gives 1000 - 500 = 500, and updateRange then clamps
            // the result to 0..samplingDuration-1.
            int index = Math.round(dragValue - (x - dragX) / width * span);
            if (graph == 1) graph1StartIndex = index; else graph2StartIndex = index;
            updateRange(graph);
            refreshGraph(graph);
        }
    }

    /** Saves the newest sweep under the app's own external files folder (API 29 and later). */
    public static void saveDataScoped(PulseEchoSonarMainActivity a, Context context) {
        // getExternalFilesDir may return null when storage is unavailable, which saveData reports
        // with the first id.
        a.saveData(context.getExternalFilesDir(null), new int[]{10, 2, 11, 7, 8, 9});
    }

    /** Saves the newest sweep under the shared external storage (before API 29). */
    public static void saveDataLegacy(PulseEchoSonarMainActivity a) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // When storage is not mounted the base is null, and saveData reports the first id.
        a.saveData(mounted ? Environment.getExternalStorageDirectory() : null, new int[]{15, 1, 13, 12, 13, 14});
    }

    /**
     * Writes the newest sweep as CSV into base/acmeapps and posts the toast for the result; toasts holds the
     * SonarWorker ids for: no disk, no folder, file not created, file not found, IO error, saved.
     */
    private void saveData(File base, int[] toasts) {
        int result;
        // Outcomes in toasts order: no base, folder can't be made, file can't be created, then
        // writeSweep's own results.
        File folder = base == null ? null : new File(base, "acmeapps");
        if (base == null) {
            result = toasts[0];
        } else if (!folder.isDirectory() && !folder.mkdirs()) {
            result = toasts[1];
        } else {
            // Locale.US keeps ASCII digits in the name. Two saves in the same second get the same
            // name, and the second one fails in createNewFile.
            File file = new File(folder, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv");
            result = writeSweep(file, toasts);
        }
        // The result runs as a SonarWorker task on the main thread through handler.
        handler.post(new SonarWorker(this, result));
    }

    private int writeSweep(File file, int[] toasts) {
        try {
            // createNewFile returns false when the file already exists, which is reported the same
            // way as an exception.
            if (!file.createNewFile()) return toasts[2];
        } catch (IOException e) {
            return toasts[2];
        }
        // rows, slot and speed are read once, so the whole file uses one slot and one speed even
        // if those fields change during the write.
        int rows = samplingDuration;
        int slot = currentBuffer;
        float speed = speedOfSound;
        progressCount = 0;
        progressTotal = rows;
        progressVisible = true;
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            out.write("time_s,path_m,sample\n");
            for (int i = 0; i < rows; i++) {
                // Row i holds time i/44100 s and path speed x time; at 343 m/s, row 441 is
                // 0.010000 s and 3.4300 m. The sample is printed rounded to a whole number.
                float time = i * 2.2675737E-5F;
                out.write(String.format(Locale.US, "%.6f,%.4f,%.0f%n", time, speed * time, sampleBuffers[i][slot]));
                progressCount = i + 1;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so it gets its own
            // toast id.
            return toasts[3];
        } catch (IOException e) {
            return toasts[4];
        } finally {
            // progressVisible is cleared on every way out of the write, failures included.
            progressVisible = false;
        }
        return toasts[5];
    }
}
