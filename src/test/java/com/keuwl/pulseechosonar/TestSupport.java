package com.keuwl.pulseechosonar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.listeners.SonarWorker;

import stubs.EchoRoom;
import stubs.ScreenSurface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the activity and feeds its capture loop, as the tests need. */
final class TestSupport {

    private TestSupport() {
    }

    /** The running activity, with the screen and room stand-ins (the test class names them as shadows). */
    static ActivityController<PulseEchoSonarMainActivity> started() {
        // The room and screen keep static state, so they are reset before the activity is built.
        // This way no played sample or frame from an earlier test remains.
        EchoRoom.install();
        ScreenSurface.reset();
        // Granted before setup(), which creates and starts the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<PulseEchoSonarMainActivity> controller = Robolectric.buildActivity(PulseEchoSonarMainActivity.class).setup();
        waitFor(() -> controller.get().layoutReady, 10000);
        return controller;
    }

    /** Taps Repeat and waits until the readout shows an echo. */
    static void repeat(PulseEchoSonarMainActivity a) {
        tap(a, a.modeTwoLeft + 5, a.modeTwoTop + 5);
        waitFor(() -> a.frozen, 5000);
    }

    /** The activity after onCreate and its layout task; no audio or render thread runs. */
    static PulseEchoSonarMainActivity laidOut() {
        PulseEchoSonarMainActivity activity = Robolectric.buildActivity(PulseEchoSonarMainActivity.class).create().get();
        waitFor(() -> activity.layoutReady, 10000);
        return activity;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // A timeout returns quietly, and the caller's next assertion reports the failure.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric's main looper is paused, so it is advanced here. The sleep lets the
            // app's own threads run in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Taps the screen point (x, y) in pixels. */
    static void tap(PulseEchoSonarMainActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time, so each tap has zero duration.
        activity.sonarView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.sonarView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags from (x0, y0) to (x1, y1). */
    static void drag(PulseEchoSonarMainActivity activity, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        activity.sonarView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        activity.sonarView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x1, y1, 0));
        activity.sonarView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Runs the capture loop (task 4) on these microphone samples, until they are used up. */
    static void capture(PulseEchoSonarMainActivity activity, short[] samples) {
        int[] position = {0};
        // Replaces any source set earlier, such as the room from started().
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // position is a one-slot array so the anonymous class can advance it. After the
                // last sample every read returns 0.
                int n = Math.min(size, samples.length - position[0]);
                System.arraycopy(samples, position[0], buffer, offset, n);
                position[0] += n;
                // Clearing recording is what ends the capture loop once all samples are delivered.
                if (position[0] >= samples.length) activity.recording = false;
                return n;
            }
        });
        // 44100 Hz, mono, 16 bit is the format the room also uses.
        activity.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, activity.recordBufferSize);
        activity.audioRecord.startRecording();
        activity.recording = true;
        // run() is called on the calling thread, so capture returns only after the loop ends.
        new SonarWorker(activity, 4).run();
    }

    /** A signal of the given length with a spike of the given height at each position. */
    static short[] spikes(int length, int[] positions, int[] heights) {
        short[] samples = new short[length];
        // Each position must be below length. Heights above 32767 wrap when cast to short.
        for (int i = 0; i < positions.length; i++) samples[positions[i]] = (short) heights[i];
        return samples;
    }

    /** Runs the analysis loop (task 6) until it has analysed the prepared window. */
    static void analyse(PulseEchoSonarMainActivity activity) throws InterruptedException {
        activity.analysisRunning = true;
        Thread thread = new Thread(new SonarWorker(activity, 6));
        thread.start();
        long end = System.currentTimeMillis() + 10000;
        while (activity.fftPrepared && System.currentTimeMillis() < end) Thread.sleep(5);
        // The worker is told to stop before join() waits for it.
        activity.analysisRunning = false;
        thread.join();
    }

    /** The centre of a touch rectangle. */
    static float[] centre(float left, float top, float width, float height) {
        // For example, centre(100, 200, 50, 40) gives {125, 220}.
        return new float[]{left + width / 2, top + height / 2};
    }
}
