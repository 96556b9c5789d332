/*
 * Runs the background work of a pulse-echo sonar. One Runnable, chosen by taskId, plays the pulse
 * train, opens and starts the microphone, turns captured samples into echo timing, trace grids and
 * an echogram, analyses the spectrum, shows status toasts, or lays out the screen. All state lives
 * in fields of the shared activity, which the threads here read and write directly without any
 * locking. Task 5 waits for permission and an initialised recorder, then starts recording and
 * spawns task 4. Task 4's capture loop hands each finished sweep to task 6's spectrum loop through
 * fftPrepared, which task 6 clears after publishing results with echoReady. The default task
 * computes every screen position from a 960 by 1600 design and creates the echogram bitmap that
 * the capture loop draws into.
 */
package app.listeners;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.view.Gravity;
import android.widget.Toast;

import com.keuwl.pulseechosonar.PulseEchoSonarMainActivity;

/**
 * One class covers every job: taskId picks the branch taken in run. Adding a task needs both a new
 * id and a new case there, because any id without a case, negative ones included, falls through to
 * the layout branch.
 */
public final class SonarWorker implements Runnable {
    public final int taskId;
    /**
     * All state this worker reads or changes belongs to this activity. Each loop pass reads this
     * field again rather than caching the activity's values, so changes made by other threads show
     * up on the next sample or pass.
     */
    public final PulseEchoSonarMainActivity activity;

    public SonarWorker(PulseEchoSonarMainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    /**
     * Runs on the maximum-priority thread that task 5 starts, until recording is cleared. Each
     * pass blocks in read for up to readSize samples. It then feeds the samples one at a time
     * through DC removal, trigger detection, echo timing, the echogram row, the sweep buffers and
     * the two trace grids. sampleCounter advances once per sample, so every time here is a sample
     * count at 44.1 kHz, the rate the recorder is opened with.
     */
    private final void captureAudio() {
        while (true) {
            PulseEchoSonarMainActivity sonar = this.activity;
            // recording is only checked between reads, so after it is cleared the loop still
            // finishes the buffer it is working on before returning.
            if (!sonar.recording) {
                return;
            }
            // read reports how many samples it delivered. A negative error code makes the inner
            // loop run zero times, and the outer loop simply tries again.
            int read = sonar.audioRecord.read(sonar.readBuffer, 0, sonar.readSize);
            for (int i = 0; i < read; i++) {
                float sample = sonar.readBuffer[i];
                // The running mean is updated before it is subtracted, so the current sample
                // already counts toward it. Example: with dcOffset 0 and a steady input of 100,
                // the first sample sets dcOffset to 0.1 and leaves 99.9. Repeated samples pull the
                // offset toward 100 with a time constant of about a thousand samples.
                if (sonar.removeDcOffset) {
                    // subtract a slowly tracking mean to remove the DC offset
                    sample -= sonar.dcOffset = 0.001F * sample + sonar.dcOffset * 0.999F;
                }
                // runMode 0 skips everything below except the sample count, so nothing is
                // triggered, stored or drawn while the sonar is idle.
                if (sonar.runMode > 0) {
                    // While not busy, each sample is tested against echoStart, and the sign of
                    // echoStart picks the direction. A threshold of -2000 fires on a sample of
                    // -2500, while 2000 fires on 2500. The triggering sample then also passes
                    // through the busy block below, with elapsed 0.
                    if (!sonar.busy) {
                        float trigger = sonar.echoStart;
                        if (trigger < 0.0F) {
                            if (sample <= trigger) {
                                sonar.busy = true;
                            }
                        } else if (sample >= trigger) {
                            sonar.busy = true;
                        }
                        if (sonar.busy) {
                            // The trigger time is stored as a sample count. Every later offset in
                            // the sweep is measured from it, and clearing echoFound reopens echo
                            // detection for the new sweep.
                            sonar.lastSampleTime = sonar.sampleCounter;
                            sonar.frozen = false;
                            sonar.echoFound = false;
                            // currentBuffer steps round-robin through bufferLength buffers, so
                            // each new sweep overwrites the oldest one. With bufferLength 4 it
                            // goes 0, 1, 2, 3 and then back to 0.
                            int buffer = sonar.currentBuffer;
                            if (buffer < sonar.bufferLength - 1) {
                                buffer++;
                                sonar.currentBuffer = buffer;
                            } else {
                                sonar.currentBuffer = 0;
                            }
                            // leftLimit and rightLimit start again from 0 for the new sweep. Below
                            // they are moved to the trace cell reached so far.
                            sonar.leftLimit = 0;
                            sonar.rightLimit = 0;
                        }
                    }
                    if (sonar.busy) {
                        // elapsed counts samples since the trigger. offset is the same count as an
                        // int and serves as the row index into the sweep buffers and as the trace
                        // position.
                        long now = sonar.sampleCounter;
                        long triggerTime = sonar.lastSampleTime;
                        long elapsed = now - triggerTime;
                        int offset = (int) elapsed;
                        double nowValue = now;
                        double triggerValue = triggerTime;
                        float detectStart = sonar.echoDetectStartSample;
                        // Echo detection and echogram drawing only begin echoDetectStartSample
                        // samples after the trigger, which keeps the outgoing pulse itself out of
                        // both.
                        if (nowValue >= triggerValue + detectStart) {
                            // Only the first crossing of echoEnd inside the detection window is
                            // recorded. Setting echoFound blocks any later crossing until the next
                            // trigger clears it.
                            if (!sonar.echoFound && nowValue <= sonar.echoDetectEndSample + triggerValue) {
                                float threshold = sonar.echoEnd;
                                if (threshold < 0.0F) {
                                    // As with the trigger, the sign of echoEnd picks the direction
                                    // of the crossing. Example: a crossing 441 samples after the
                                    // trigger gives an echoTime of 0.01 s.
                                    if (sample <= threshold) {
                                        // sample count at 44.1 kHz to seconds
                                        sonar.echoTime = elapsed * 2.2675737e-05F;
                                        sonar.frozen = true;
                                        sonar.echoFound = true;
                                    }
                                } else if (sample >= threshold) {
                                    sonar.echoTime = elapsed * 2.2675737e-05F;
                                    sonar.frozen = true;
                                    sonar.echoFound = true;
                                }
                            }
                            float detectEnd = sonar.echoDetectEndSample;
                            // The echogram row maps the detection window onto graphWidth columns.
                            // When echoDetectStartSample equals echoDetectEndSample the division
                            // would be by zero, so that case draws nothing.
                            if (nowValue <= triggerValue + detectEnd && detectEnd != detectStart) {
                                // Example: a window from 100 to 1100, a graphWidth of 500 and an
                                // offset of 600 give floor(500 / 1000 * 500) = 250.
                                int column = sonar.columnX = (int) Math.floor((offset - detectStart) / (detectEnd - detectStart) * sonar.graphWidth);
                                int lastColumn = sonar.lastColumn;
                                // Work is done only when the column changes. The level gathered
                                // while the previous column was current is turned into a colour
                                // and drawn as a horizontal segment from lastColumn to the new
                                // column on row rowY.
                                if (column != lastColumn) {
                                    if (lastColumn >= 0) {
                                        // In map mode 0, peakLevel holds a sum of squares and
                                        // sweepCount the number of samples in it, so this turns it
                                        // into an RMS value. Example: samples 3 and 4 give sqrt(25
                                        // / 2), about 3.54. A zero count leaves the sum as it is.
                                        if (sonar.mapMode == 0) {
                                            int count = sonar.sweepCount;
                                            if (count > 0) {
                                                sonar.peakLevel = (float) Math.sqrt(sonar.peakLevel / count);
                                            }
                                        }
                                        int mode = sonar.mapMode;
                                        int blue = 255;
                                        int red;
                                        int green;
                                        if (mode == 0) {
                                            // The level is scaled so that a full 16-bit amplitude
                                            // times mapGain reaches 1, and it is then capped at 1.
                                            // Example: mapGain 4 and an RMS of 4096 give 0.5,
                                            // which becomes a gray of 127 or a hue of 120.
                                            float level = sonar.mapGain * sonar.peakLevel / 32768.0F;
                                            if (level > 1.0F) {
                                                level = 1.0F;
                                            }
                                            if (!sonar.colorMap) {
                                                int gray = (int) (level * 255.0F);
                                                if (gray < 0) {
                                                    gray = 0;
                                                }
                                                // A gray above 255 would leave blue at its starting
                                                // 255. Because the level is capped at 1, gray
                                                // reaches at most 255 here anyway.
                                                if (gray <= 255) {
                                                    blue = gray;
                                                }
                                                red = blue;
                                                green = red;
                                            } else {
                                                // Hue runs from 240 at level 0 down to 0 at level 1,
                                                // and the two loops wrap anything outside 0 to 360.
                                                // hsvToRgb reads hue and sets red, green and blue,
                                                // which are multiplied by 255 here.
                                                sonar.hue = 240.0F - level * 240.0F;
                                                while (sonar.hue < 0.0F) {
                                                    sonar.hue += 360.0F;
                                                }
                                                while (sonar.hue > 360.0F) {
                                                    sonar.hue -= 360.0F;
                                                }
                                                sonar.hsvToRgb();
                                                red = (int) (sonar.red * 255.0F);
                                                green = (int) (sonar.green * 255.0F);
                                                blue = (int) (sonar.blue * 255.0F);
                                            }
                                        } else {
                                            // Other map modes keep one signed sample per column,
                                            // so the level is clamped to -1 to 1 and centred on
                                            // mid-gray. A level of -1 gives 0, 0 gives 127 and 1
                                            // gives 254.
                                            boolean colorMap = sonar.colorMap;
                                            float level = -1.0F;
                                            if (!colorMap) {
                                                float signal = sonar.mapGain * sonar.peakLevel / 32768.0F;
                                                if (signal > 1.0F) {
                                                    signal = 1.0F;
                                                }
                                                if (!(signal < -1.0F)) {
                                                    level = signal;
                                                }
                                                int gray = (int) (level * 127.0F + 127.0F);
                                                if (gray < 0) {
                                                    gray = 0;
                                                }
                                                if (gray <= 255) {
                                                    blue = gray;
                                                }
                                                red = blue;
                                                green = red;
                                            } else {
                                                float signal = sonar.mapGain * sonar.peakLevel / 32768.0F;
                                                if (signal > 1.0F) {
                                                    signal = 1.0F;
                                                }
                                                if (!(signal < -1.0F)) {
                                                    level = signal;
                                                }
                                                // With a signed level the hue is centred on 120.
                                                // Level -1 maps to 240, 0 to 120 and 1 to 0.
                                                sonar.hue = -level * 120.0F + 120.0F;
                                                while (sonar.hue < 0.0F) {
                                                    sonar.hue += 360.0F;
                                                }
                                                while (sonar.hue > 360.0F) {
                                                    sonar.hue -= 360.0F;
                                                }
                                                sonar.hsvToRgb();
                                                red = (int) (sonar.red * 255.0F);
                                                green = (int) (sonar.green * 255.0F);
                                                blue = (int) (sonar.blue * 255.0F);
                                            }
                                        }
                                        // The segment is drawn onto the echogram canvas created by
                                        // the layout task, so this drawing needs that task to have
                                        // run first.
                                        sonar.outlinePaint.setColor(Color.rgb(red, green, blue));
                                        Canvas canvas = sonar.canvas;
                                        float startX = sonar.lastColumn;
                                        float rowY = sonar.rowY;
                                        canvas.drawLine(startX, rowY, sonar.columnX, rowY, sonar.outlinePaint);
                                    } else {
                                        Canvas canvas = sonar.canvas;
                                        float rowY = sonar.rowY;
                                        canvas.drawLine(0.0F, rowY, sonar.graphWidth, rowY, sonar.outlinePaint);
                                    }
                                    // The accumulators restart for the new column, and the new
                                    // column becomes lastColumn, the start point of the next
                                    // segment.
                                    sonar.peakLevel = 0.0F;
                                    sonar.sweepCount = 0;
                                    sonar.lastColumn = sonar.columnX;
                                }
                                // Map mode 0 adds the squared sample for the RMS above. Other
                                // modes keep the first non-zero sample seen since the last reset,
                                // because only a zero peakLevel is replaced.
                                if (sonar.mapMode == 0) {
                                    sonar.peakLevel = sample * sample + sonar.peakLevel;
                                    sonar.sweepCount++;
                                } else if (sonar.peakLevel == 0.0F) {
                                    sonar.peakLevel = sample;
                                }
                            }
                        }
                        // An offset that reaches samplingDuration ends the sweep. Until then each
                        // sample is stored at buffers[offset][currentBuffer], so sampleBuffers
                        // needs samplingDuration rows and bufferLength columns.
                        int duration = sonar.samplingDuration;
                        float[][] buffers = sonar.sampleBuffers;
                        if (offset >= duration) {
                            // Both limits jump to 353, the same cell bound the trace grids below
                            // never write past, and busy is cleared so the next sample can trigger
                            // again.
                            sonar.leftLimit = 353;
                            sonar.rightLimit = 353;
                            sonar.busy = false;
                            // A new analysis window is copied only after the spectrum thread has
                            // cleared fftPrepared. Otherwise this sweep is left out of spectrum
                            // analysis. The window must span at least one sample.
                            if (!sonar.fftPrepared) {
                                float endSample = sonar.echoDetectEndSample;
                                float startSample = sonar.echoDetectStartSample;
                                if (endSample - startSample >= 1.0F) {
                                    int buffer = sonar.currentBuffer;
                                    // Both ends are clamped to the last sample stored in the
                                    // sweep, so a detection window longer than samplingDuration
                                    // still reads only filled rows.
                                    int last = (int) endSample;
                                    if (last >= duration) {
                                        last = duration - 1;
                                    }
                                    int first = (int) startSample;
                                    if (first >= duration) {
                                        first = duration - 1;
                                    }
                                    sonar.fftLength = last - first + 1;
                                    // halve the length until it fits, reading every step-th sample
                                    int step = 1;
                                    int capacity;
                                    // Example: a window of 20000 samples with an fftCapacity of
                                    // 8192 becomes 10000 samples with step 2, and then 5000
                                    // samples with step 4, which fits.
                                    while (true) {
                                        int length = sonar.fftLength;
                                        capacity = sonar.fftCapacity;
                                        if (length <= capacity) {
                                            break;
                                        }
                                        step *= 2;
                                        sonar.fftLength = (int) Math.floor(length / 2.0F);
                                    }
                                    int length = sonar.fftLength;
                                    // Samples go into fftImag, which analyzeSpectrum uses as the
                                    // real input, and fftReal is zeroed as the imaginary part.
                                    // Everything from length up to fftCapacity is zero padding.
                                    double[] zeros = sonar.fftReal;
                                    double[] signal = sonar.fftImag;
                                    for (int index = 0; index < length; index++) {
                                        signal[index] = buffers[first][buffer];
                                        zeros[index] = 0.0;
                                        first += step;
                                    }
                                    for (int index = length; index < capacity; index++) {
                                        signal[index] = 0.0;
                                        zeros[index] = 0.0;
                                    }
                                    // Only the lower half of the capacity is kept as channels. The
                                    // bin spacing accounts for the decimation step: in the example
                                    // above it is 44100 / (8192 * 4), about 1.35 Hz.
                                    sonar.activeChannelCount = capacity / 2;
                                    sonar.frequencyStep = 44100.0F / ((float) capacity * step);
                                    // Setting fftPrepared last hands the filled arrays to the
                                    // spectrum thread, which clears the flag again when it has
                                    // finished with them.
                                    sonar.fftPrepared = true;
                                }
                            }
                            // Run mode 1 is single shot: it returns to idle and stops the pulse
                            // output after one sweep.
                            if (sonar.runMode == 1) {
                                sonar.runMode = 0;
                                sonar.pulseActive = false;
                            }
                            // If the sweep ended before the last column, the rest of the row is
                            // painted black. If no column was drawn at all in this sweep, the
                            // whole row is painted black.
                            if (sonar.columnX + 1 < sonar.graphWidth) {
                                sonar.outlinePaint.setColor(Color.rgb(0, 0, 0));
                                if (sonar.lastColumn == -1) {
                                    Canvas canvas = sonar.canvas;
                                    float rowY = sonar.rowY;
                                    canvas.drawLine(0.0F, rowY, sonar.graphWidth, rowY, sonar.outlinePaint);
                                } else {
                                    Canvas canvas = sonar.canvas;
                                    float startX = sonar.columnX + 1;
                                    float rowY = sonar.rowY;
                                    canvas.drawLine(startX, rowY, sonar.graphWidth, rowY, sonar.outlinePaint);
                                }
                            }
                            // The echogram moves down one row per sweep and wraps to the top at
                            // historyHeight, so the bitmap works as a ring of the most recent
                            // sweeps.
                            if (++sonar.rowY >= sonar.historyHeight) {
                                sonar.rowY = 0;
                            }
                            // lastColumn -1 marks that no column of the next row has been drawn
                            // yet, which selects the full-row branch at the first column change.
                            sonar.lastColumn = -1;
                            sonar.peakLevel = 0.0F;
                            sonar.sweepCount = 0;
                        } else {
                            buffers[offset][sonar.currentBuffer] = sample;
                        }
                        // Offsets inside the first graph's range are written to
                        // firstTraceHistory[cell][currentBuffer], where cell counts rangeScaleA
                        // samples per cell. Example: with a rangeScaleA of 2, the offset
                        // graph1StartIndex + 7 lands in cell 3.
                        int graph1Start = sonar.graph1StartIndex;
                        if (offset >= graph1Start && offset < sonar.graph1EndIndex) {
                            int cell = (int) Math.floor((offset - graph1Start) / sonar.rangeScaleA);
                            int scaleMode = sonar.graph1ScaleMode;
                            float[][] grid = sonar.firstTraceHistory;
                            // Scale modes 0 to 3 write the sample into 20, 10, 5 or 2 consecutive
                            // cells, never at or past cell 353, and leftLimit then points one past
                            // the last cell written. Example: mode 1 at cell 30 fills cells 30 to
                            // 39 and sets leftLimit to 40.
                            if (scaleMode < 4) {
                                // coarse scales spread one sample over several cells
                                int repeat;
                                if (scaleMode == 3) {
                                    repeat = 2;
                                } else {
                                    repeat = 1;
                                }
                                if (scaleMode == 2) {
                                    repeat = 5;
                                }
                                if (scaleMode == 1) {
                                    repeat = 10;
                                }
                                if (scaleMode == 0) {
                                    repeat = 20;
                                }
                                for (int k = 0; k < repeat; k++) {
                                    int target = cell + k;
                                    if (target < 353) {
                                        grid[target][sonar.currentBuffer] = sample;
                                    }
                                }
                                sonar.leftLimit = repeat + cell;
                            } else {
                                // Finer scale modes write a cell only for the first sample that
                                // lands in it, because lastGraph1Index still equals the cell for
                                // later samples. leftLimit is that cell, or one less but not below
                                // 0 when offset is past samplingDuration.
                                if (cell < 353 && cell != sonar.lastGraph1Index) {
                                    grid[cell][sonar.currentBuffer] = sample;
                                }
                                if (offset > sonar.samplingDuration) {
                                    if ((sonar.leftLimit = cell - 1) < 0) {
                                        sonar.leftLimit = 0;
                                    }
                                } else {
                                    sonar.leftLimit = cell;
                                }
                            }
                            // lastGraph1Index carries the last cell from one sample to the next
                            // for the first-sample test above.
                            sonar.lastGraph1Index = cell;
                        }
                        // The second graph follows exactly the same rules, using its own range,
                        // rangeScaleB, scale mode, secondTraceHistory, rightLimit and
                        // lastGraph2Index.
                        int graph2Start = sonar.graph2StartIndex;
                        if (offset >= graph2Start && offset < sonar.graph2EndIndex) {
                            int cell = (int) Math.floor((offset - graph2Start) / sonar.rangeScaleB);
                            int scaleMode = sonar.graph2ScaleMode;
                            float[][] grid = sonar.secondTraceHistory;
                            if (scaleMode < 4) {
                                int repeat;
                                if (scaleMode == 3) {
                                    repeat = 2;
                                } else {
                                    repeat = 1;
                                }
                                if (scaleMode == 2) {
                                    repeat = 5;
                                }
                                if (scaleMode == 1) {
                                    repeat = 10;
                                }
                                if (scaleMode == 0) {
                                    repeat = 20;
                                }
                                for (int k = 0; k < repeat; k++) {
                                    int target = cell + k;
                                    if (target < 353) {
                                        grid[target][sonar.currentBuffer] = sample;
                                    }
                                }
                                sonar.rightLimit = repeat + cell;
                            } else {
                                if (cell < 353 && cell != sonar.lastGraph2Index) {
                                    grid[cell][sonar.currentBuffer] = sample;
                                }
                                if (offset > sonar.samplingDuration) {
                                    if ((sonar.rightLimit = cell - 1) < 0) {
                                        sonar.rightLimit = 0;
                                    }
                                } else {
                                    sonar.rightLimit = cell;
                                }
                            }
                            sonar.lastGraph2Index = cell;
                        }
                    }
                }
                // sampleCounter counts every sample, whether idle or busy, so trigger times and
                // elapsed counts stay on one timeline across sweeps.
                sonar.sampleCounter += 1L;
            }
        }
    }

    /**
     * Loops until analysisRunning is cleared, sleeping 5 ms per pass. When captureAudio has
     * prepared a window, it windows the window and transforms it in place with a radix-2 FFT of
     * fftCapacity points. It then derives bin magnitudes, optional running averages, third-octave
     * and octave levels in dB, a log-frequency display table and an interpolated peak. Pending
     * save requests are also carried out on this thread.
     */
    private final void analyzeSpectrum() {
        while (true) {
            PulseEchoSonarMainActivity sonar = this.activity;
            if (!sonar.analysisRunning) {
                return;
            }
            if (sonar.fftPrepared) {
                int length = sonar.fftLength;
                int windowType = sonar.windowType;
                float[] window = sonar.windowCoefficients;
                float windowSum;
                // Window type 2 is a Blackman window; other types use no window (every
                // coefficient 1).
                if (windowType == 2) {
                    windowSum = 0.0F;
                    // Blackman window
                    for (int i = 0; i < length; i++) {
                        float position = i;
                        float span = length - 1;
                        double term = 0.42F - Math.cos(6.2831855F * position / span) * 0.5;
                        windowSum += window[i] = (float) (Math.cos(12.566371F * position / span) * 0.08F + term);
                    }
                } else {
                    // With no window every coefficient is 1, so the coefficient sum is simply the
                    // window length.
                    windowSum = length;
                    for (int i = 0; i < length; i++) {
                        window[i] = 1.0F;
                    }
                }
                // The gain, fftCapacity divided by windowSum, undoes both the window's attenuation
                // and the zero padding. Example: no window, a length of 4096 and a capacity of
                // 8192 give a gain of 2.
                float gain = 1.0F / (windowSum / sonar.fftCapacity);
                for (int i = 0; i < length; i++) {
                    double[] samples = sonar.fftImag;
                    samples[i] = samples[i] * window[i] * gain;
                }
                int size = sonar.fftCapacity;
                int bits;
                // bits is the number of index bits to reverse; 8192 is 2 to the power 13.
                if (size == 8192) {
                    bits = 13;
                } else {
                    bits = 2;
                }
                // re and im are the very arrays captureAudio filled, so the transform works in
                // place and overwrites the copied samples.
                double[] re = sonar.fftImag;
                double[] im = sonar.fftReal;
                // bit-reversal reordering
                for (int index = 0; index < size; index++) {
                    int remaining = index;
                    int reversed = 0;
                    for (int bit = 0; bit < bits; bit++) {
                        reversed = reversed << 1 | remaining & 1;
                        remaining >>>= 1;
                    }
                    if (reversed > index) {
                        double swapRe = re[reversed];
                        re[reversed] = re[index];
                        re[index] = swapRe;
                        double swapIm = im[reversed];
                        im[reversed] = im[index];
                        im[index] = swapIm;
                    }
                }
                // radix-2 butterflies, twiddle factors by recurrence
                int half = 1;
                int stride = 2;
                for (int stage = 0; stage < bits; stage++) {
                    double wr = 1.0;
                    double wi = 0.0;
                    double theta = Math.PI / half;
                    double sinHalf = Math.sin(theta * 0.5);
                    double alpha = -2.0 * sinHalf * sinHalf;
                    double beta = Math.sin(theta);
                    for (int k = 0; k < half; k++) {
                        for (int j = k; j < size; j += stride) {
                            int pair = j + half;
                            double pairRe = re[pair];
                            double pairIm = im[pair];
                            // tr and ti are the partner times the conjugate of w, which makes this
                            // a forward transform. The pair is then replaced by the sum and the
                            // difference with the upper element.
                            double tr = pairIm * wi + pairRe * wr;
                            double ti = pairIm * wr - pairRe * wi;
                            re[pair] = re[j] - tr;
                            im[pair] = im[j] - ti;
                            re[j] += tr;
                            im[j] += ti;
                        }
                        double nextWr = wr * alpha - wi * beta + wr;
                        wi = wr * beta + wi * alpha + wi;
                        wr = nextWr;
                    }
                    half <<= 1;
                    stride <<= 1;
                }
                double interpolatedFrequency = 0.0;
                double dcRe = re[0];
                double dcIm = im[0];
                // The DC magnitude is the starting maximum, with peakBin 0. The scan over channels
                // moves the peak only on a strictly larger magnitude, so equal maxima keep the
                // lower bin.
                float maxMagnitude = (float) Math.sqrt(dcIm * dcIm + dcRe * dcRe);
                sonar.peakBin = 0;
                float[] magnitudes = sonar.magnitudes;
                for (int bin = 0; bin < sonar.activeChannelCount; bin++) {
                    double binRe = re[bin];
                    double binIm = im[bin];
                    double magnitude = Math.sqrt(binIm * binIm + binRe * binRe);
                    float value = magnitudes[bin] = (float) magnitude;
                    if (magnitude > maxMagnitude) {
                        sonar.peakBin = bin;
                        maxMagnitude = value;
                    }
                }
                // The average is an incremental mean. With averageCount 3, a previous value of 10
                // and a current value of 14, the new value is (30 + 14) / 4 = 11.
                boolean averaging = sonar.fftAverageOn;
                float[] averaged = sonar.averagedMagnitudes;
                if (averaging) {
                    for (int bin = 0; bin < sonar.activeChannelCount; bin++) {
                        float current = magnitudes[bin];
                        float previous = averaged[bin];
                        float count = sonar.averageCount;
                        averaged[bin] = (previous * count + current) / (count + 1.0F);
                    }
                    sonar.averageCount++;
                }
                float[] bandLevels = sonar.bandLevels;
                // Each of the 29 bands takes its edges in Hz from bandEdges[band] and
                // bandEdges[band + 1]. The edges are divided by frequencyStep to give fractional
                // bin positions.
                for (int band = 0; band < 29; band++) {
                    float[] edges = sonar.bandEdges;
                    double lowerEdge = edges[band];
                    double step = sonar.frequencyStep;
                    float lower = (float) (lowerEdge / step);
                    float upper = (float) (edges[band + 1] / step);
                    int lowerBin = Math.round(lower);
                    int upperBin = Math.round(upper);
                    // minBin is a quarter cycle over the window duration, expressed in bins.
                    // Example: a 4410-sample window lasts 0.1 s, giving 2.5 Hz, which is about
                    // 1.86 bins at 1.35 Hz per bin.
                    int endSample = (int) sonar.echoDetectEndSample;
                    int duration = sonar.samplingDuration;
                    if (endSample >= duration) {
                        endSample = duration - 1;
                    }
                    // lowest bin resolvable within the analysed time span
                    float minBin = (float) (0.25F / ((endSample - (int) sonar.echoDetectStartSample) * 2.2675737e-05F) / sonar.frequencyStep);
                    int count = sonar.activeChannelCount;
                    boolean[] valid = sonar.bandValid;
                    // A band gets a level only when its upper bin lies inside the channels, it
                    // spans at least two bins and it starts above minBin. Otherwise its level is 0
                    // and it is marked invalid.
                    if (upperBin < count) {
                        if (upper - lower >= 2.0F && lower > minBin) {
                            // The edge bins are weighted by the share of each bin, taken as its
                            // centre ± 0.5, that lies inside the band. Example: edges at 10.2 and
                            // 20.7 round to bins 10 and 21, weighted 0.3 and 0.2. Bins 11 to 20
                            // add 1 each, so the total weight is 10.5.
                            float lowerFraction = (lowerBin + 0.5F) - lower;
                            float sum = magnitudes[lowerBin] * lowerFraction;
                            float weight = lowerFraction;
                            int bin = lowerBin + 1;
                            while (bin < upperBin) {
                                sum += magnitudes[bin];
                                bin++;
                                weight += 1.0F;
                            }
                            float upperFraction = upper - (upperBin - 0.5F);
                            bandLevels[band] = (magnitudes[upperBin] * upperFraction + sum) / (weight + upperFraction);
                            valid[band] = true;
                        } else {
                            bandLevels[band] = 0.0F;
                            valid[band] = false;
                        }
                    } else {
                        bandLevels[band] = 0.0F;
                        valid[band] = false;
                    }
                }
                float[] bandDb = sonar.bandLevelsDb;
                float dbOffset = sonar.dbOffset;
                // Levels become dB minus dbOffset. A level that is not positive uses log10(1) = 0
                // and reads as −dbOffset rather than minus infinity.
                for (int band = 0; band < 30; band++) {
                    float level = bandLevels[band];
                    if (level > 0.0F) {
                        bandDb[band] = (float) (Math.log10(level) * 20.0) - dbOffset;
                    } else {
                        bandDb[band] = (float) (Math.log10(1.0) * 20.0) - dbOffset;
                    }
                }
                // three third-octave bands per octave
                for (int octave = 0; octave < 10; octave++) {
                    // Octave n averages the dB values of bands 3n, 3n + 1 and 3n + 2, so octave 0
                    // uses bands 0 to 2.
                    int first = octave * 3;
                    float level = (bandDb[first] + bandDb[first + 1] + bandDb[first + 2]) / 3.0F;
                    sonar.octaveLevels[octave] = level;
                }
                boolean averagingBands = sonar.fftAverageOn;
                float[] averagedBandDb = sonar.averagedBandLevelsDb;
                // Averaged band dB uses the same incremental mean as the magnitudes, but counted
                // separately in bandAverageCount.
                if (averagingBands) {
                    for (int band = 0; band < 30; band++) {
                        float current = bandDb[band];
                        float previous = averagedBandDb[band];
                        float count = sonar.bandAverageCount;
                        averagedBandDb[band] = (previous * count + current) / (count + 1.0F);
                    }
                    sonar.bandAverageCount++;
                }
                boolean averagingDisplay = sonar.fftAverageOn;
                float[] display = sonar.displayBandLevels;
                // displayBandLevels receives either the averaged or the instantaneous band dB,
                // depending on fftAverageOn.
                if (averagingDisplay) {
                    for (int band = 0; band < 30; band++) {
                        display[band] = averagedBandDb[band];
                    }
                } else {
                    for (int band = 0; band < 30; band++) {
                        display[band] = bandDb[band];
                    }
                }
                // The display spans three decades from 20 Hz to 20 kHz in log10 units, about 1.301
                // to 4.301.
                sonar.logMinFrequency = (float) Math.log10(20.0F);
                sonar.logMaxFrequency = (float) Math.log10(20000.0F);
                int[] counts = sonar.binCounts;
                float[] levels = sonar.binLevels;
                boolean[] used = sonar.binUsed;
                // The pixel tables are cleared on every pass, so a pixel that no bin reaches stays
                // marked unused.
                for (int pixel = 0; pixel < sonar.spectrumBinCount; pixel++) {
                    used[pixel] = false;
                    levels[pixel] = 0.0F;
                    counts[pixel] = 0;
                }
                // map linear FFT bins onto the logarithmic display bins
                float frequency = 0.0F;
                // Bin k lies at k times frequencyStep, built up by repeated adding. Bin 0 is
                // skipped because log10(0) is undefined. Example: 632.5 Hz, close to the geometric
                // middle of 20 Hz and 20 kHz, lands at position 0.5, which is pixel 400 of 800.
                for (int bin = 1; bin < sonar.activeChannelCount; bin++) {
                    frequency = (float) (frequency + sonar.frequencyStep);
                    float logFrequency = (float) Math.log10(frequency);
                    float logMin = sonar.logMinFrequency;
                    float position = (logFrequency - logMin) / (sonar.logMaxFrequency - logMin);
                    if (position >= 0.0F && position <= 1.0F) {
                        int binCount = sonar.spectrumBinCount;
                        int pixel = (int) (binCount * position);
                        if (pixel >= 0 && pixel < binCount) {
                            used[pixel] = true;
                            float levelDb = (float) (Math.log10(magnitudes[bin]) * 20.0) - dbOffset;
                            float previous = levels[pixel];
                            int samples = counts[pixel];
                            float sampleCount = samples;
                            // Several bins landing on the same pixel are combined as a running
                            // mean of their dB values, with counts[pixel] holding how many have
                            // been merged.
                            levels[pixel] = (previous * sampleCount + levelDb) / (sampleCount + 1.0F);
                            counts[pixel] = samples + 1;
                        }
                    }
                }
                // The same mapping is repeated for the averaged magnitudes, into separate averaged
                // pixel tables.
                if (sonar.fftAverageOn) {
                    int[] averagedCounts = sonar.averagedBinCounts;
                    float[] averagedLevels = sonar.averagedBinLevels;
                    boolean[] averagedUsed = sonar.averagedBinUsed;
                    for (int pixel = 0; pixel < sonar.spectrumBinCount; pixel++) {
                        averagedUsed[pixel] = false;
                        averagedLevels[pixel] = 0.0F;
                        averagedCounts[pixel] = 0;
                    }
                    float averagedFrequency = 0.0F;
                    for (int bin = 1; bin < sonar.activeChannelCount; bin++) {
                        averagedFrequency = (float) (averagedFrequency + sonar.frequencyStep);
                        float logFrequency = (float) Math.log10(averagedFrequency);
                        float logMin = sonar.logMinFrequency;
                        float position = (logFrequency - logMin) / (sonar.logMaxFrequency - logMin);
                        if (position >= 0.0F && position <= 1.0F) {
                            int binCount = sonar.spectrumBinCount;
                            int pixel = (int) (binCount * position);
                            if (pixel >= 0 && pixel < binCount) {
                                averagedUsed[pixel] = true;
                                float levelDb = (float) (Math.log10(averaged[bin]) * 20.0) - dbOffset;
                                float previous = averagedLevels[pixel];
                                int samples = averagedCounts[pixel];
                                float sampleCount = samples;
                                averagedLevels[pixel] = (previous * sampleCount + levelDb) / (sampleCount + 1.0F);
                                averagedCounts[pixel] = samples + 1;
                            }
                        }
                    }
                }
                // peakValid stays false unless a peak strictly between bin 0 and the last channel
                // is found.
                sonar.peakValid = false;
                // With averaging on, the peak is searched again in the averaged magnitudes,
                // keeping the first of equal maxima.
                if (sonar.fftAverageOn) {
                    sonar.peakBin = 0;
                    float maxLevel = averaged[0];
                    int bin = 1;
                    int count;
                    while (bin < (count = sonar.activeChannelCount)) {
                        float value = averaged[bin];
                        if (maxLevel < value) {
                            sonar.peakBin = bin;
                            maxLevel = value;
                        }
                        bin++;
                    }
                    int peak = sonar.peakBin;
                    if (peak > 0) {
                        int lastBin = count - 1;
                        if (peak < lastBin) {
                            if (peak > 0 && peak < lastBin) {
                                // parabola through the peak and its neighbours
                                int below = peak - 1;
                                // Fits a parabola y = a·x² + b·x + c through the peak and its two
                                // neighbours, with x in Hz. slope is b, found by eliminating a.
                                // The divisor below is 2a, so the result −b / 2a is the vertex,
                                // the interpolated peak frequency.
                                double step = sonar.frequencyStep;
                                double x0 = below * step;
                                double x1 = peak * step;
                                int above = peak + 1;
                                double x2 = above * step;
                                double y0 = averaged[below];
                                double y1 = averaged[peak];
                                double rise = averaged[above] - y1;
                                double x1Squared = x1 * x1;
                                double lowSquares = x1Squared - x0 * x0;
                                double highSquares = x2 * x2 - x1Squared;
                                double highSpan = x2 - x1;
                                double slope = (y1 - y0 - rise * lowSquares / highSquares) / (x1 - x0 - lowSquares * highSpan / highSquares);
                                interpolatedFrequency = (0.0 - slope) / ((rise - highSpan * slope) / highSquares * 2.0);
                            } else {
                                if (peak != 0) {
                                    interpolatedFrequency = -1.0;
                                }
                                if (peak == lastBin) {
                                    interpolatedFrequency = (count - 1.0F) * sonar.frequencyStep;
                                }
                            }
                            sonar.peakFrequency = interpolatedFrequency;
                            // peakLevelDb is taken from the peak bin's own averaged value, not
                            // from the height of the parabola.
                            sonar.peakLevelDb = Math.log10(averaged[peak]) * 20.0 - dbOffset;
                            sonar.peakValid = true;
                        }
                    }
                } else {
                    // Without averaging, the peak found in the magnitude scan above is refined in
                    // the same way from the instantaneous magnitudes.
                    int peak = sonar.peakBin;
                    if (peak > 0) {
                        int count = sonar.activeChannelCount;
                        int lastBin = count - 1;
                        if (peak < lastBin) {
                            if (peak > 0 && peak < lastBin) {
                                int below = peak - 1;
                                double step = sonar.frequencyStep;
                                double x0 = below * step;
                                double x1 = peak * step;
                                int above = peak + 1;
                                double x2 = above * step;
                                double y0 = magnitudes[below];
                                double y1 = magnitudes[peak];
                                double rise = magnitudes[above] - y1;
                                double x1Squared = x1 * x1;
                                double lowSquares = x1Squared - x0 * x0;
                                double highSquares = x2 * x2 - x1Squared;
                                double highSpan = x2 - x1;
                                double slope = (y1 - y0 - rise * lowSquares / highSquares) / (x1 - x0 - lowSquares * highSpan / highSquares);
                                interpolatedFrequency = (0.0 - slope) / ((rise - highSpan * slope) / highSquares * 2.0);
                            } else {
                                if (peak != 0) {
                                    interpolatedFrequency = -1.0;
                                }
                                if (peak == lastBin) {
                                    interpolatedFrequency = (count - 1.0F) * sonar.frequencyStep;
                                }
                            }
                            sonar.peakFrequency = interpolatedFrequency;
                            sonar.peakLevelDb = Math.log10(magnitudes[peak]) * 20.0 - dbOffset;
                            sonar.peakValid = true;
                        }
                    }
                }
                // echoReady announces new results. Clearing fftPrepared lets captureAudio hand
                // over the next window.
                sonar.echoReady = true;
                sonar.fftPrepared = false;
            }
            // API level 29 and above uses the scoped save with the application context, and older
            // versions use the legacy save. The flag is cleared only after the call returns, so a
            // request made during the save is lost.
            if (sonar.saveRequested) {
                if (Build.VERSION.SDK_INT >= 29) {
                    PulseEchoSonarMainActivity.saveDataScoped(sonar, sonar.getApplicationContext());
                } else {
                    PulseEchoSonarMainActivity.saveDataLegacy(sonar);
                }
                sonar.saveRequested = false;
            }
            // The sleep stops the loop from spinning between windows. An interrupt only cuts the
            // sleep short.
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {}
        }
    }

    @Override
    public final void run() {
        // Every case returns after its job. The long-running cases 0, 4 and 6 return only when
        // their flags are cleared.
        switch (this.taskId) {
            case 0:
                {
                    PulseEchoSonarMainActivity sonar = this.activity;
                    try {
                        // A track that cannot start clears playing, so the loop is skipped and the
                        // track still goes through the shutdown steps below.
                        sonar.audioTrack.play();
                    } catch (IllegalStateException e) {
                        sonar.playing = false;
                    }
                    // Each pass writes one block of 1024 16-bit samples, either pulse output or
                    // silence.
                    while (sonar.playing) {
                        // layoutReady is set only at the end of layout, so output stays silent until
                        // the screen has been laid out.
                        if (sonar.internalPulseSource && sonar.layoutReady) {
                            float[] output = sonar.outputBuffer;
                            for (int i = 0; i < 1024; i++) {
                                // The pulse train moves pulseIndex through pulseLength samples of
                                // pulseSamples, then samplingDuration silent samples, then one
                                // more silent sample that resets the index. Example: pulseLength
                                // 100 and samplingDuration 1000 repeat every 1101 samples.
                                if (sonar.pulseActive) {
                                    int position = sonar.pulseIndex;
                                    int pulseLength = sonar.pulseLength;
                                    if (position < pulseLength) {
                                        output[i] = sonar.pulseSamples[position];
                                        position++;
                                        sonar.pulseIndex = position;
                                    } else if (position < pulseLength + sonar.samplingDuration) {
                                        // silence while listening for the echo
                                        output[i] = 0.0F;
                                        position++;
                                        sonar.pulseIndex = position;
                                    } else {
                                        output[i] = 0.0F;
                                        sonar.pulseIndex = 0;
                                        // pulseActive is set again on reset, so the train keeps
                                        // repeating until single-shot mode in captureAudio clears
                                        // it.
                                        sonar.pulseActive = true;
                                    }
                                } else {
                                    output[i] = 0.0F;
                                }
                            }
                            // The cast to short first truncates toward zero and then keeps only
                            // the low 16 bits, so pulseSamples must stay within −32768 to 32767.
                            for (int i = 0; i < 1024; i++) {
                                sonar.pcmBuffer[i] = (short) output[i];
                            }
                            sonar.audioTrack.write(sonar.pcmBuffer, 0, 1024);
                            continue;
                        }
                        // Otherwise a block of silence keeps the track supplied while no pulse is
                        // wanted.
                        for (int i = 0; i < 1024; i++) {
                            sonar.outputBuffer[i] = 0.0F;
                            sonar.pcmBuffer[i] = (short) 0;
                        }
                        sonar.audioTrack.write(sonar.pcmBuffer, 0, 1024);
                    }
                    // Shutdown order is pause, wait 50 ms, flush queued data, then release and
                    // drop the reference. State errors from pause and flush are ignored.
                    try {
                        sonar.audioTrack.pause();
                    } catch (IllegalStateException e) {}
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {}
                    try {
                        sonar.audioTrack.flush();
                    } catch (IllegalStateException e) {}
                    sonar.audioTrack.release();
                    sonar.audioTrack = null;
                    return;
                }
            // Tasks 1 and 2 show the same long toast through the application context; task 2 also
            // centres it on screen.
            case 1:
                {
                    PulseEchoSonarMainActivity sonar = this.activity;
                    sonar.toast = Toast.makeText(sonar.getApplicationContext(), "unable to create/access acmeapps directory!", Toast.LENGTH_LONG);
                    sonar.toast.show();
                    return;
                }
            case 2:
                {
                    PulseEchoSonarMainActivity sonar = this.activity;
                    sonar.toast = Toast.makeText(sonar.getApplicationContext(), "unable to create/access acmeapps directory!", Toast.LENGTH_LONG);
                    sonar.toast.setGravity(Gravity.CENTER, 0, 0);
                    sonar.toast.show();
                    return;
                }
            case 3:
                {
                    PulseEchoSonarMainActivity sonar = this.activity;
                    // Without the permission the recorder stays null, and task 5 keeps waiting.
                    if (sonar.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        // The recorder is opened at 44100 Hz, mono, with 16-bit PCM and
                        // recordBufferSize as its buffer size.
                        sonar.audioRecord = new AudioRecord(PulseEchoSonarMainActivity.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, sonar.recordBufferSize);
                    }
                    return;
                }
            case 4:
                this.captureAudio();
                return;
            case 5:
                {
                    PulseEchoSonarMainActivity sonar = this.activity;
                    // Task 5 keeps reposting itself on the handler. It retries every 500 ms until
                    // audioPermissionGranted is set, then every 250 ms while it waits for a
                    // recorder, and afterwards keeps polling.
                    if (sonar.audioPermissionGranted) {
                        // The first pass that finds an initialised recorder starts recording, sets
                        // recording and launches task 4 on a maximum-priority thread. Later passes
                        // see recording set and only reschedule.
                        if (!sonar.recording) {
                            AudioRecord recorder = sonar.audioRecord;
                            if (recorder != null) {
                                // An uninitialised recorder is retried every 250 ms.
                                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                                    sonar.handler.postDelayed(this, 250L);
                                    return;
                                }
                                sonar.audioRecord.startRecording();
                                sonar.recording = true;
                                (sonar.drawThread = new Thread(new SonarWorker(sonar, 4))).setPriority(Thread.MAX_PRIORITY);
                                sonar.drawThread.start();
                            }
                        }
                        // startTime and elapsed are taken back to back, so elapsed is about 0 and
                        // the delay stays at 250 ms. The clamp keeps any delay between 20 and 1000
                        // ms.
                        long startTime = System.currentTimeMillis();
                        sonar.drawIntervalMs = 250;
                        int elapsed = (int) (System.currentTimeMillis() - startTime);
                        int delay = sonar.drawIntervalMs - elapsed;
                        if (delay < 20) {
                            delay = 20;
                        }
                        int clampedDelay = delay > 1000 ? 1000 : delay;
                        sonar.handler.postDelayed(this, clampedDelay);
                    } else {
                        sonar.handler.postDelayed(this, 500L);
                    }
                    return;
                }
            case 6:
                this.analyzeSpectrum();
                return;
            // Tasks 7 to 15 each show one long toast, centred and moved 100 pixels down. Tasks 7
            // and 12, 8 and 13, and 10 and 15 show the same text.
            case 7:
                {
                    Toast toast = Toast.makeText(this.activity, "ERROR: File not found", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            case 8:
                {
                    Toast toast = Toast.makeText(this.activity, "ERROR: IO Exception", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            case 9:
                {
                    Toast toast = Toast.makeText(this.activity, "File saved ok", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            case 10:
                {
                    Toast toast = Toast.makeText(this.activity, "ERROR: disk not found", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            case 11:
                {
                    Toast toast = Toast.makeText(this.activity, "ERROR: failed to create file", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            case 12:
                {
                    Toast toast = Toast.makeText(this.activity, "ERROR: File not found", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            case 13:
                {
                    Toast toast = Toast.makeText(this.activity, "ERROR: IO Exception", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            case 14:
                {
                    Toast toast = Toast.makeText(this.activity, "Data File saved ok", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            case 15:
                {
                    Toast toast = Toast.makeText(this.activity, "ERROR: disk not found", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 100);
                    toast.show();
                    return;
                }
            default:
                {
                    PulseEchoSonarMainActivity sonar = this.activity;
                    // bitmapLoadCount is raised four times during layout: at the start, after the
                    // spectrum grid, after initPaints and after drawSpectrum.
                    sonar.bitmapLoadCount++;
                    // Example: a 1080 by 1920 screen gives a heightScale of 1.2 and a widthScale
                    // of 1.125, so width is the limit. The layout becomes 1080 by 1800 with
                    // layoutTop 60, leaving 60 pixels above and below.
                    float height = sonar.screenHeight;
                    float heightScale = height / 1600.0F;
                    float width = sonar.screenWidth;
                    float widthScale = width / 960.0F;
                    // fit the 960 x 1600 design into the screen and centre it
                    if (heightScale < widthScale) {
                        sonar.layoutTop = 0.0F;
                        sonar.layoutHeight = height;
                        sonar.backdropLeft = (width - (sonar.layoutWidth = heightScale * 960.0F)) * 0.5F;
                    } else {
                        sonar.backdropLeft = 0.0F;
                        sonar.layoutWidth = width;
                        sonar.layoutTop = (height - (sonar.layoutHeight = widthScale * 1600.0F)) * 0.5F;
                    }
                    float layoutHeight = sonar.layoutHeight;
                    // scale uses the layout height cut to whole pixels. At 1800 it is 1.125,
                    // giving a bottom area of 209.25, a middle area of 551.25 and a top area of
                    // 1039.5.
                    float scale = (int) layoutHeight / 1600.0F;
                    float bottomHeight = sonar.bottomAreaHeight = 186.0F * scale;
                    float middleHeight = scale * 490.0F;
                    sonar.middleAreaHeight = middleHeight;
                    float topHeight = sonar.topAreaHeight = layoutHeight - middleHeight - bottomHeight;
                    float layoutTop = sonar.layoutTop;
                    sonar.middleAreaBottom = (sonar.modeIconTop = topHeight + layoutTop) + middleHeight - 1.0F;
                    float layoutLeft = sonar.backdropLeft;
                    float layoutWidth = sonar.layoutWidth;
                    // Each rectangle below is a fraction of the layout width or height plus the
                    // layout offset, cut to whole pixels. Buttons that share a row reuse one top
                    // and one height.
                    float graphLeft = (int) (layoutWidth * 0.14375F + layoutLeft);
                    sonar.firstTrackLeft = graphLeft;
                    float graph1Top = sonar.graph1Top = (int) (0.16625F * layoutHeight + layoutTop);
                    float graphWidthFraction = 0.7125F * layoutWidth;
                    float graphWidth = (int) graphWidthFraction;
                    sonar.graph1Width = graphWidth;
                    float graphHeight = (int) (0.29125F * layoutHeight);
                    sonar.graph1Height = graphHeight;
                    // Both graphs share the same left edge, width and height, and differ only in
                    // their tops.
                    sonar.secondTrackLeft = graphLeft;
                    float graph2Top = sonar.secondTrackTop = (int) (0.58625F * layoutHeight + layoutTop);
                    sonar.secondTrackWidth = graphWidth;
                    sonar.secondTrackHeight = graphHeight;
                    // The info column holds the sound speed and sampling time texts, centred
                    // within it further down.
                    float infoLeft = sonar.infoColumnLeft = (int) (0.5885417F * layoutWidth + layoutLeft);
                    float infoTop = (int) (0.7725F * layoutHeight + layoutTop);
                    float infoWidth = sonar.infoColumnWidth = (int) (layoutWidth * 0.26979166F);
                    float infoHeight = (int) (layoutHeight * 0.09875F);
                    float sliderLeft = (int) (0.41145834F * layoutWidth + layoutLeft);
                    float sliderHeight = (int) (layoutHeight * 0.11125F);
                    float smallWidthFraction = layoutWidth * 0.13541667F;
                    float toolbarLeft = sonar.pulseOffLeft = (int) (smallWidthFraction + layoutLeft);
                    float sliderTop = (int) (0.76F * layoutHeight + layoutTop);
                    float toolbarTop = sonar.pulseOffTop = (int) (0.10625F * layoutHeight + layoutTop);
                    float sliderWidth = (int) (layoutWidth * 0.446875F);
                    float toolbarButtonWidth = (int) (layoutWidth * 0.14583333F);
                    sonar.toolbarButton1Width = toolbarButtonWidth;
                    float toolbarButtonHeight = (int) (layoutHeight * 0.05F);
                    sonar.toolbarButton1Height = toolbarButtonHeight;
                    float wideFraction = layoutWidth * 0.28125F;
                    sonar.pulseOnLeft = (int) (wideFraction + layoutLeft);
                    sonar.pulseOnTop = toolbarTop;
                    sonar.toolbarButton2Width = toolbarButtonWidth;
                    sonar.toolbarButton2Height = toolbarButtonHeight;
                    sonar.exportButtonLeft = (int) (0.76979166F * layoutWidth + layoutLeft);
                    sonar.exportButtonTop = (int) (0.043125F * layoutHeight + layoutTop);
                    float narrowWidth = sonar.headerButtonWidth = (int) (0.104166664F * layoutWidth);
                    sonar.headerButtonHeight = (int) (0.0625F * layoutHeight);
                    // The first tab row holds four buttons at one top and one row height; their
                    // lefts and widths follow.
                    float tabRow1Top = (int) (0.465F * layoutHeight + layoutTop);
                    sonar.filterButtonTop = tabRow1Top;
                    sonar.modeTwoTop = tabRow1Top;
                    sonar.modeOneTop = tabRow1Top;
                    sonar.stopButtonTop = tabRow1Top;
                    float rowHeight = (int) (0.05625F * layoutHeight);
                    sonar.tabRow1Button4Height = rowHeight;
                    sonar.tabRow1Button3Height = rowHeight;
                    sonar.tabRow1Button2Height = rowHeight;
                    sonar.tabRow1Button1Height = rowHeight;
                    float tabFraction = layoutWidth * 0.21875F;
                    float tabLeft = sonar.stopButtonLeft = (int) (tabFraction + layoutLeft);
                    float tabWidth = sonar.tabRow1Button1Width = (int) (layoutWidth * 0.125F);
                    sonar.modeOneLeft = (int) (0.34375F * layoutWidth + layoutLeft);
                    float mediumWidth = (int) (0.15625F * layoutWidth);
                    sonar.tabRow1Button2Width = mediumWidth;
                    sonar.modeTwoLeft = (int) (layoutWidth * 0.5F + layoutLeft);
                    sonar.tabRow1Button3Width = (int) tabFraction;
                    sonar.filterButtonLeft = (int) (0.7395833F * layoutWidth + layoutLeft);
                    float smallWidth = (int) smallWidthFraction;
                    sonar.tabRow1Button4Width = smallWidth;
                    // The second tab row repeats the pattern lower down, with three of its four
                    // buttons at the small width.
                    float tabRow2Top = (int) (0.52125F * layoutHeight + layoutTop);
                    sonar.outputZeroTop = tabRow2Top;
                    sonar.armOnTop = tabRow2Top;
                    sonar.armOffTop = tabRow2Top;
                    sonar.thresholdToggleTop = tabRow2Top;
                    sonar.tabRow2Button4Height = rowHeight;
                    sonar.tabRow2Button3Height = rowHeight;
                    sonar.tabRow2Button2Height = rowHeight;
                    sonar.tabRow2Button1Height = rowHeight;
                    sonar.thresholdToggleLeft = toolbarLeft;
                    sonar.tabRow2Button1Width = smallWidth;
                    sonar.armOffLeft = (int) (0.40625F * layoutWidth + layoutLeft);
                    sonar.tabRow2Button2Width = smallWidth;
                    sonar.armOnLeft = (int) (0.5416667F * layoutWidth + layoutLeft);
                    sonar.tabRow2Button3Width = smallWidth;
                    sonar.outputZeroLeft = (int) (0.6770833F * layoutWidth + layoutLeft);
                    sonar.tabRow2Button4Width = (int) (0.19791667F * layoutWidth);
                    // The bottom row holds four buttons of equal medium width.
                    float bottomRowTop = (int) (0.885F * layoutHeight + layoutTop);
                    sonar.clearButtonTop = bottomRowTop;
                    sonar.selectorTwoTop = bottomRowTop;
                    sonar.selectorOneTop = bottomRowTop;
                    sonar.selectorZeroTop = bottomRowTop;
                    sonar.bottomButton4Height = rowHeight;
                    sonar.bottomButton3Height = rowHeight;
                    sonar.bottomButton2Height = rowHeight;
                    sonar.bottomButton1Height = rowHeight;
                    sonar.bottomButton4Width = mediumWidth;
                    sonar.bottomButton3Width = mediumWidth;
                    sonar.bottomButton2Width = mediumWidth;
                    sonar.bottomButton1Width = mediumWidth;
                    sonar.selectorZeroLeft = (int) (0.24375F * layoutWidth + layoutLeft);
                    sonar.selectorOneLeft = (int) (0.4F * layoutWidth + layoutLeft);
                    float bottomButton3Left = sonar.selectorTwoLeft = (int) (0.55625F * layoutWidth + layoutLeft);
                    sonar.clearButtonLeft = (int) (graphWidthFraction + layoutLeft);
                    sonar.pulseThresholdButtonLeft = (int) (0.30208334F * layoutWidth + layoutLeft);
                    // Panel rows 1 to 5 hold the first panel's buttons. The second panel below
                    // reuses the same row tops, so both panels line up.
                    float panelRow1Top = (int) (0.58375F * layoutHeight + layoutTop);
                    sonar.echoThresholdButtonTop = panelRow1Top;
                    sonar.pulseThresholdButtonTop = panelRow1Top;
                    sonar.panel1Row1Button1Width = sonar.panel1Row1Button2Width = (int) wideFraction;
                    sonar.panel1Row1Button2Height = rowHeight;
                    sonar.panel1Row1Button1Height = rowHeight;
                    sonar.echoThresholdButtonLeft = (int) (0.5833333F * layoutWidth + layoutLeft);
                    float panelFraction = 0.23958333F * layoutWidth;
                    sonar.speedLeft = (int) (panelFraction + layoutLeft);
                    float panelRow2Top = (int) (0.64F * layoutHeight + layoutTop);
                    sonar.speedTop = panelRow2Top;
                    sonar.panel1Row2Button1Width = (int) panelFraction;
                    sonar.panel1Row2Button1Height = rowHeight;
                    sonar.sampleTimeLeft = (int) (0.6197917F * layoutWidth + layoutLeft);
                    sonar.sampleTimeTop = panelRow2Top;
                    sonar.panel1Row2Button2Width = (int) (0.1375F * layoutWidth);
                    sonar.panel1Row2Button2Height = rowHeight;
                    sonar.inputButtonLeft = (int) (0.7625F * layoutWidth + layoutLeft);
                    sonar.inputButtonTop = panelRow2Top;
                    sonar.panel1Row2Button3Width = narrowWidth;
                    sonar.panel1Row2Button3Height = rowHeight;
                    sonar.sampleOnLeft = (int) (0.2F * layoutWidth + layoutLeft);
                    sonar.sampleOffLeft = (int) (0.36666667F * layoutWidth + layoutLeft);
                    sonar.outputZeroLeft2 = (int) (0.53333336F * layoutWidth + layoutLeft);
                    sonar.outputOneLeft = (int) (layoutWidth * 0.7F + layoutLeft);
                    float panelRow3Top = (int) (0.7025F * layoutHeight + layoutTop);
                    sonar.outputOneTop = panelRow3Top;
                    sonar.outputZeroTop2 = panelRow3Top;
                    sonar.sampleOffTop = panelRow3Top;
                    sonar.sampleOnTop = panelRow3Top;
                    float panelRow3Width = (int) (0.16666667F * layoutWidth);
                    sonar.panel1Row3Button4Width = panelRow3Width;
                    sonar.panel1Row3Button3Width = panelRow3Width;
                    sonar.panel1Row3Button2Width = panelRow3Width;
                    sonar.panel1Row3Button1Width = panelRow3Width;
                    sonar.panel1Row3Button4Height = rowHeight;
                    sonar.panel1Row3Button3Height = rowHeight;
                    sonar.panel1Row3Button2Height = rowHeight;
                    sonar.panel1Row3Button1Height = rowHeight;
                    sonar.resetSamplesLeft = (int) (0.18541667F * layoutWidth + layoutLeft);
                    float panelRow4Top = (int) (0.765F * layoutHeight + layoutTop);
                    sonar.trainOffTop = panelRow4Top;
                    sonar.trainOnTop = panelRow4Top;
                    sonar.resetSamplesTop = panelRow4Top;
                    sonar.panel1Row4Button1Width = (int) (0.14791666F * layoutWidth);
                    sonar.panel1Row4Button3Height = rowHeight;
                    sonar.panel1Row4Button2Height = rowHeight;
                    sonar.panel1Row4Button1Height = rowHeight;
                    sonar.trainOnLeft = (int) (0.33333334F * layoutWidth + layoutLeft);
                    sonar.trainOffLeft = (int) (0.44791666F * layoutWidth + layoutLeft);
                    sonar.panel1Row4Button2Width = sonar.panel1Row4Button3Width = (int) (0.114583336F * layoutWidth);
                    sonar.storeButtonLeft = (int) (0.27083334F * layoutWidth + layoutLeft);
                    float panelRow5Top = (int) (0.82125F * layoutHeight + layoutTop);
                    sonar.recallButtonTop = panelRow5Top;
                    sonar.storeButtonTop = panelRow5Top;
                    sonar.panel1Row5Button2Width = toolbarButtonWidth;
                    sonar.panel1Row5Button1Width = toolbarButtonWidth;
                    sonar.panel1Row5Button2Height = rowHeight;
                    sonar.panel1Row5Button1Height = rowHeight;
                    sonar.recallButtonLeft = (int) (0.41666666F * layoutWidth + layoutLeft);
                    sonar.shapeZeroLeft = tabLeft;
                    // The second panel's first and second rows reuse panelRow1Top and panelRow2Top
                    // from the first panel.
                    sonar.frequencyTop = panelRow1Top;
                    sonar.shapeOneTop = panelRow1Top;
                    sonar.shapeZeroTop = panelRow1Top;
                    sonar.panel2Row1Button3Width = mediumWidth;
                    sonar.panel2Row1Button2Width = mediumWidth;
                    sonar.panel2Row1Button1Width = mediumWidth;
                    sonar.panel2Row1Button3Height = rowHeight;
                    sonar.panel2Row1Button2Height = rowHeight;
                    sonar.panel2Row1Button1Height = rowHeight;
                    sonar.shapeOneLeft = (int) (0.375F * layoutWidth + layoutLeft);
                    sonar.frequencyLeft = (int) (0.53125F * layoutWidth + layoutLeft);
                    sonar.gateOnLeft = (int) (0.30625F * layoutWidth + layoutLeft);
                    sonar.invertToggleTop = panelRow2Top;
                    sonar.gateOffTop = panelRow2Top;
                    sonar.gateOnTop = panelRow2Top;
                    sonar.panel2Row2Button3Width = tabWidth;
                    sonar.panel2Row2Button2Width = tabWidth;
                    sonar.panel2Row2Button1Width = tabWidth;
                    sonar.panel2Row2Button3Height = rowHeight;
                    sonar.panel2Row2Button2Height = rowHeight;
                    sonar.panel2Row2Button1Height = rowHeight;
                    sonar.gateOffLeft = (int) (0.43125F * layoutWidth + layoutLeft);
                    sonar.invertToggleLeft = bottomButton3Left;
                    sonar.frequencyDialogLeft = (int) (0.20833333F * layoutWidth + layoutLeft);
                    float panel2Row3Top = (int) (layoutHeight * 0.7F + layoutTop);
                    sonar.chirpLengthTop = panel2Row3Top;
                    sonar.chirpFreqTop = panel2Row3Top;
                    sonar.frequencyDialogTop = panel2Row3Top;
                    sonar.panel2Row3Button1Width = (int) (0.1875F * layoutWidth);
                    sonar.panel2Row3Button3Height = toolbarButtonHeight;
                    sonar.panel2Row3Button2Height = toolbarButtonHeight;
                    sonar.panel2Row3Button1Height = toolbarButtonHeight;
                    sonar.chirpFreqLeft = (int) (0.5104167F * layoutWidth + layoutLeft);
                    sonar.panel2Row3Button2Width = sonar.panel2Row3Button3Width = (int) (0.17708333F * layoutWidth);
                    sonar.chirpLengthLeft = (int) (0.6875F * layoutWidth + layoutLeft);
                    sonar.panel2Row4ButtonLeft = (int) (0.22916667F * layoutWidth + layoutLeft);
                    sonar.panel2Row4ButtonTop = (int) (0.75875F * layoutHeight + layoutTop);
                    sonar.panel2Row4ButtonWidth = panelRow3Width;
                    sonar.panel2Row4ButtonHeight = toolbarButtonHeight;
                    sonar.amplitudeLeft = (int) (layoutWidth * 0.25F + layoutLeft);
                    sonar.amplitudeTop = panelRow5Top;
                    sonar.panel2Row5ButtonWidth = toolbarButtonWidth;
                    sonar.panel2Row5ButtonHeight = toolbarButtonHeight;
                    sonar.pulseToggleOneLeft = sonar.pulseToggleTwoLeft = (int) (0.703125F * layoutWidth + layoutLeft);
                    sonar.pulseToggleOneTop = (int) (0.611875F * layoutHeight + layoutTop);
                    sonar.sideButton2Width = mediumWidth;
                    sonar.sideButton1Width = mediumWidth;
                    sonar.sideButton1Height = sonar.sideButton2Height = (int) (0.040625F * layoutHeight);
                    sonar.pulseToggleTwoTop = (int) (0.6525F * layoutHeight + layoutTop);
                    // Both info texts share the column centre. The info height is split into 5.5
                    // parts, and the baselines sit at 1.3, 2.45, 3.95 and 5.1 parts, with text one
                    // part high.
                    sonar.samplingTimeCenterX = sonar.soundSpeedCenterX = infoWidth * 0.5F + infoLeft;
                    sonar.soundSpeedLabelY = infoTop + (int) (infoHeight * 1.3F / 5.5F);
                    sonar.soundSpeedValueY = infoTop + (int) (infoHeight * 2.45F / 5.5F);
                    sonar.samplingTimeLabelY = infoTop + (int) (infoHeight * 3.95F / 5.5F);
                    sonar.samplingTimeValueY = infoTop + (int) (infoHeight * 5.1F / 5.5F);
                    sonar.samplingTimeTextSize = sonar.soundSpeedTextSize = (int) (infoHeight / 5.5F);
                    // The knob is a sixth of the slider height, and the track runs from half a
                    // knob inside each end. sliderSteps is the track width in pixels, capped at
                    // 800, so outputStepX is one pixel or more for any non-empty track.
                    float knobHalf = (sonar.sliderKnobSize = (int) (sliderHeight / 6.0F)) * 0.5F;
                    float sliderStart = sonar.freqTextLeftX = knobHalf + sliderLeft;
                    float sliderEnd = sonar.freqTextRightX = sliderLeft + sliderWidth - knobHalf;
                    sonar.freqTextY = sliderTop + (int) (sliderHeight * 1.2F / 6.0F);
                    sonar.countTextY = sliderTop + (int) (sliderHeight * 2.4F / 6.0F);
                    float trackWidth = (int) (sliderEnd - (sonar.outputLeft = (int) sliderStart));
                    sonar.sliderTrackWidth = trackWidth;
                    sonar.outputTop = sliderTop + (int) (sliderHeight * 3.0F / 6.0F);
                    sonar.sliderTrackHeight = (int) (sliderHeight * 2.6F / 6.0F);
                    if ((sonar.sliderSteps = (int) trackWidth) > 800) {
                        sonar.sliderSteps = 800;
                    }
                    sonar.outputStepX = trackWidth / sonar.sliderSteps;
                    sonar.distanceTextX = (int) (layoutWidth * 0.8333333F + layoutLeft);
                    sonar.distanceTextY = (int) (layoutHeight * 0.14375F + layoutTop);
                    sonar.indicatorSize = (int) (layoutHeight * 0.03125F);
                    // unit is 11 density-independent pixels converted to pixels, since
                    // screenDensity / 160 is the dp scale. At 480 dpi, unit is 33 and the axis
                    // text is 28.
                    float density = sonar.screenDensity / 160.0F;
                    float unit = (int) (density * 11.0F);
                    sonar.scaleG = unit;
                    float axisText = sonar.axisTextSize = (int) (9.5F * density);
                    sonar.axisLabelMargin = unit;
                    // Plot 1 is inset 4.5 units from the left and 1 unit on the right, with 1.5
                    // units above and below, leaving room for axis labels and the arrow buttons.
                    float plotLeft = 4.5F * unit + graphLeft;
                    sonar.firstPlotLeft = plotLeft;
                    float plotWidth = graphWidth - 5.5F * unit;
                    sonar.firstPlotWidth = plotWidth;
                    float plotMargin = 1.5F * unit;
                    float plot1Top = plotMargin + graph1Top;
                    sonar.firstPlotTop = plot1Top;
                    float plotHeight = graphHeight - unit * 3.0F;
                    sonar.firstPlotHeight = plotHeight;
                    float plot1Bottom = sonar.firstPlotBottom = plot1Top + plotHeight;
                    // secondPlotTop is the vertical middle of plot 1.
                    float halfPlotHeight = plotHeight * 0.5F;
                    sonar.secondPlotTop = halfPlotHeight + plot1Top;
                    sonar.graph2Left = plotLeft;
                    sonar.graph2Width = plotWidth;
                    float plot2Top = plotMargin + graph2Top;
                    sonar.graph2Top = plot2Top;
                    sonar.graph2Height = plotHeight;
                    float plot2Bottom = sonar.graph2Bottom = plot2Top + plotHeight;
                    sonar.graph2Middle = halfPlotHeight + plot2Top;
                    sonar.largeTextSize = (int) (18.0F * density);
                    sonar.smallTextSize = (int) (14.0F * density);
                    sonar.plot1UpperLabelLeft = graphLeft;
                    float labelWidth = unit * 2.0F;
                    sonar.plot1UpperLabelWidth = labelWidth;
                    // The gain labels sit 2 percent of the plot height inside the top of each
                    // plot; their text baselines come from each label's height.
                    float labelInset = 0.02F * plotHeight;
                    float plot1UpperTop = sonar.plot1UpperLabelTop = labelInset + plot1Top;
                    float labelHeight = plotHeight * 0.3F;
                    sonar.plot1UpperLabelHeight = labelHeight;
                    float labelTextX = 0.25F * unit + graphLeft;
                    sonar.gainUpX = labelTextX;
                    float labelTextOffset = labelHeight * 0.7F;
                    sonar.gainUpY = labelTextOffset + plot1UpperTop;
                    sonar.plot1LowerLabelLeft = graphLeft;
                    sonar.plot1LowerLabelWidth = labelWidth;
                    float plot1LowerTop = sonar.plot1LowerLabelTop = 0.68F * plotHeight + plot1Top;
                    sonar.plot1LowerLabelHeight = labelHeight;
                    sonar.gainDownX = labelTextX;
                    sonar.gainDownY = labelTextOffset + plot1LowerTop;
                    sonar.plot2UpperLabelLeft = graphLeft;
                    sonar.plot2UpperLabelWidth = labelWidth;
                    float plot2UpperTop = labelInset + plot2Top;
                    sonar.plot2UpperLabelTop = plot2UpperTop;
                    float plot2LabelHeight = 0.26F * plotHeight;
                    sonar.plot2UpperLabelHeight = plot2LabelHeight;
                    sonar.graph2GainUpX = labelTextX;
                    float plot2LabelHalf = plot2LabelHeight * 0.5F;
                    float textBaseline = 0.35F * unit;
                    sonar.graph2GainUpY = textBaseline + (plot2LabelHalf + plot2UpperTop);
                    sonar.plot2LowerLabelLeft = graphLeft;
                    sonar.plot2LowerLabelWidth = labelWidth;
                    float plot2LowerTop = 0.72F * plotHeight + plot2Top;
                    sonar.plot2LowerLabelTop = plot2LowerTop;
                    sonar.plot2LowerLabelHeight = plot2LabelHeight;
                    sonar.graph2GainDownX = labelTextX;
                    sonar.graph2GainDownY = plot2LabelHalf + plot2LowerTop + textBaseline;
                    // The next arrow starts at 90 percent of the plot width. The previous arrow
                    // ends at 54 percent, and both hang 1 pixel below the plot, one plotMargin
                    // tall.
                    float nextLeft = sonar.plot1NextButtonLeft = 0.9F * plotWidth + plotLeft;
                    float arrowWidth = 0.1F * plotWidth + unit;
                    sonar.plot1NextButtonWidth = arrowWidth;
                    float plot1ArrowTop = plot1Bottom + 1.0F;
                    sonar.plot1NextButtonTop = plot1ArrowTop;
                    sonar.plot1NextButtonHeight = plotMargin;
                    float arrowTextOffset = 0.8F * plotMargin;
                    float plot1ArrowTextY = sonar.timeRightY = arrowTextOffset + plot1ArrowTop;
                    sonar.plot1PrevButtonWidth = arrowWidth;
                    float prevLeft = sonar.plot1PrevButtonLeft = 0.54F * plotWidth + plotLeft - arrowWidth;
                    sonar.plot1PrevButtonTop = plot1ArrowTop;
                    sonar.plot1PrevButtonHeight = plotMargin;
                    sonar.timeLeftY = plot1ArrowTextY;
                    sonar.plot2NextButtonLeft = nextLeft;
                    sonar.plot2NextButtonWidth = arrowWidth;
                    float plot2ArrowTop = plot2Bottom + 1.0F;
                    sonar.plot2NextButtonTop = plot2ArrowTop;
                    sonar.plot2NextButtonHeight = plotMargin;
                    float plot2ArrowTextY = sonar.graph2TimeRightY = arrowTextOffset + plot2ArrowTop;
                    sonar.plot2PrevButtonWidth = arrowWidth;
                    sonar.plot2PrevButtonLeft = prevLeft;
                    sonar.plot2PrevButtonTop = plot2ArrowTop;
                    sonar.plot2PrevButtonHeight = plotMargin;
                    sonar.graph2TimeLeftY = plot2ArrowTextY;
                    float captionOffset = unit * 1.0F;
                    float graph1CaptionY = sonar.firstTextY = captionOffset + graph1Top;
                    float graph2CaptionY = sonar.graph2TextY = captionOffset + graph2Top;
                    float captionSize = sonar.captionTextSize = (int) (density * 8.0F);
                    sonar.firstTextEndY = graph1CaptionY;
                    sonar.graph2TextEndY = graph2CaptionY;
                    sonar.scaleTextSize = captionSize;
                    // traceStepX spreads the 353 trace cells that captureAudio writes across the
                    // plot width.
                    sonar.traceStepX = plotWidth / 353.0F;
                    sonar.colorBarLabelMargin = unit;
                    sonar.colorBarTextSize = axisText;
                    float echogramLeft = sonar.historyLeft = (int) plotLeft;
                    // The echogram bitmap size sets graphWidth and historyHeight, which captureAudio
                    // uses for columns and row wrapping.
                    float echogramWidth = sonar.graphWidth = (int) plotWidth;
                    float echogramTop = sonar.historyTop = (int) plot2Top;
                    float echogramHeight = sonar.historyHeight = (int) plotHeight;
                    // The colour bar sits one plotMargin left of the echogram and matches its
                    // height.
                    sonar.scaleLeft = (int) (echogramLeft - plotMargin);
                    sonar.colorBarWidth = (int) (unit * 0.7F);
                    sonar.scaleTop = (int) echogramTop;
                    int barHeight = (int) echogramHeight;
                    sonar.colorBarHeight = barHeight;
                    sonar.spectrumUpperLabelLeft = graphLeft;
                    sonar.spectrumUpperLabelWidth = labelWidth;
                    float spectrumUpperTop = sonar.spectrumUpperLabelTop = plot2UpperTop;
                    sonar.spectrumUpperLabelHeight = plot2LabelHeight;
                    float spectrumTextX = sonar.monitorGainUpX = labelTextX;
                    float spectrumTextOffset = 0.7F * plot2LabelHeight;
                    sonar.monitorGainUpY = spectrumUpperTop + spectrumTextOffset;
                    sonar.spectrumLowerLabelLeft = graphLeft;
                    sonar.spectrumLowerLabelWidth = labelWidth;
                    float spectrumLowerTop = sonar.spectrumLowerLabelTop = plot2LowerTop;
                    sonar.spectrumLowerLabelHeight = plot2LabelHeight;
                    sonar.monitorGainDownX = spectrumTextX;
                    sonar.monitorGainDownY = spectrumTextOffset + spectrumLowerTop;
                    // The echogram bitmap is sized to the plot. Its canvas, accumulators and row
                    // are reset and the bitmap is filled black, so drawing starts on a blank top
                    // row.
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    sonar.echogramBitmap = Bitmap.createBitmap((int) echogramWidth, barHeight, config);
                    Canvas canvas = sonar.canvas = new Canvas(sonar.echogramBitmap);
                    sonar.peakLevel = 0.0F;
                    sonar.sweepCount = 0;
                    sonar.rowY = 0;
                    canvas.drawRGB(0, 0, 0);
                    sonar.colorBarBitmap = Bitmap.createBitmap((int) sonar.colorBarWidth, (int) sonar.colorBarHeight, config);
                    sonar.colorBarCanvas = new Canvas(sonar.colorBarBitmap);
                    // The spectrum plot is laid out inside the second graph area from the same 11
                    // dp unit.
                    float spectrumDensity = sonar.screenDensity / 160.0F;
                    float spectrumUnit = (int) (spectrumDensity * 11.0F);
                    sonar.sweepStep = spectrumUnit;
                    float spectrumLeft = (int) (spectrumUnit * 3.0F + sonar.secondTrackLeft);
                    sonar.spectrumLeft = spectrumLeft;
                    float graph2Width = sonar.secondTrackWidth;
                    float spectrumInset = 4.0F * spectrumUnit;
                    float spectrumWidth = (int) (graph2Width - spectrumInset);
                    sonar.spectrumWidth = spectrumWidth;
                    float spectrumGraphTop = sonar.secondTrackTop;
                    float spectrumTop = sonar.spectrumTop = (int) (spectrumUnit * 1.0F + spectrumGraphTop);
                    float spectrumGraphHeight = sonar.secondTrackHeight;
                    sonar.spectrumBottom = spectrumTop + (sonar.spectrumHeight = (int) (spectrumGraphHeight - spectrumInset));
                    sonar.labelSize = spectrumUnit;
                    sonar.plotLeft = spectrumLeft;
                    sonar.plotWidth = spectrumWidth;
                    sonar.plotBottom = (sonar.plotTop = (int) (1.4F * spectrumUnit + spectrumGraphTop)) + (sonar.plotHeight = (int) (spectrumGraphHeight - spectrumUnit * 3.9F));
                    sonar.spectrumRight = spectrumLeft + spectrumWidth;
                    // spectrumBinCount is one more than the spectrum width, capped at 800.
                    // analyzeSpectrum maps frequencies onto this many pixels, and sampleStepX is
                    // the width of one.
                    if ((sonar.spectrumBinCount = (int) spectrumWidth + 1) > 800) {
                        sonar.spectrumBinCount = 800;
                    }
                    sonar.sampleStepX = spectrumWidth / sonar.spectrumBinCount;
                    sonar.bottomLabelY = sonar.scaleG * 1.0F + spectrumGraphTop;
                    float spectrumText = spectrumDensity * 8.0F;
                    sonar.spectrumTextSize = (int) spectrumText;
                    sonar.peakMarkerLength = spectrumText;
                    sonar.peakArrowSize = spectrumText * 0.5F;
                    // three decades, 20 Hz to 20 kHz
                    sonar.gridStep = spectrumWidth / (float) Math.log10(1000.0);
                    float bandLeft = sonar.plotLeft;
                    // decadeOffset is 2 − log10(20), about 0.699, so the first decade line, at 100
                    // Hz, sits 0.699 grid steps to the right of plotLeft.
                    float decadeOffset = (float) (Math.ceil(Math.log10(20.0)) - Math.log10(20.0));
                    float decade = sonar.gridStep;
                    float firstDecade = decadeOffset * decade + bandLeft;
                    sonar.gridStart = firstDecade;
                    // grid lines for 2 to 9 below the first decade line
                    float[] minorGrid = sonar.minorGridX;
                    // Each constant is 1 - log10(k) for k = 2 to 9. For example 0.69897 = 1 -
                    // log10(2), so minorGrid[0] sits 0.69897 decades below 100 Hz, which is 20 Hz
                    // at plotLeft.
                    minorGrid[0] = firstDecade - 0.69897F * decade;
                    minorGrid[1] = firstDecade - 0.52287877F * decade;
                    minorGrid[2] = firstDecade - 0.39794F * decade;
                    minorGrid[3] = firstDecade - 0.30103F * decade;
                    minorGrid[4] = firstDecade - 0.22184876F * decade;
                    minorGrid[5] = firstDecade - 0.15490197F * decade;
                    minorGrid[6] = firstDecade - 0.096910015F * decade;
                    minorGrid[7] = firstDecade - decade * 0.04575749F;
                    sonar.bitmapLoadCount++;
                    // initPaints runs before the text measurements below, which read greenBarPaint
                    // and yellowBarPaint.
                    PulseEchoSonarMainActivity.initPaints(sonar);
                    sonar.bitmapLoadCount++;
                    float plot1NextLeft = sonar.plot1NextButtonLeft;
                    // The arrow texts are centred on their buttons: each is placed at the button's
                    // left plus half its width.
                    sonar.timeRightX = sonar.plot1NextButtonWidth * 0.5F + plot1NextLeft;
                    float plot1PrevLeft = sonar.plot1PrevButtonLeft;
                    sonar.timeLeftX = sonar.plot1PrevButtonWidth * 0.5F + plot1PrevLeft;
                    float plot2NextLeft = sonar.plot2NextButtonLeft;
                    sonar.graph2TimeRightX = sonar.plot2NextButtonWidth * 0.5F + plot2NextLeft;
                    float plot2PrevLeft = sonar.plot2PrevButtonLeft;
                    sonar.graph2TimeLeftX = sonar.plot2PrevButtonWidth * 0.5F + plot2PrevLeft;
                    // The info labels are centred in the column by subtracting half of each
                    // measured text width from the column centre.
                    float soundSpeedHalf = sonar.greenBarPaint.measureText("Sound Speed") * 0.5F;
                    float soundSpeedColumnLeft = sonar.infoColumnLeft;
                    sonar.soundSpeedLabelX = sonar.infoColumnWidth * 0.5F + soundSpeedColumnLeft - soundSpeedHalf;
                    float samplingTimeHalf = sonar.yellowBarPaint.measureText("Sampling Time") * 0.5F;
                    float samplingTimeColumnLeft = sonar.infoColumnLeft;
                    sonar.samplingTimeLabelX = sonar.infoColumnWidth * 0.5F + samplingTimeColumnLeft - samplingTimeHalf;
                    // The spectrum is drawn only after its geometry and the paints have all been
                    // set.
                    sonar.drawSpectrum();
                    sonar.bitmapLoadCount++;
                    sonar.loadBitmaps();
                    sonar.layoutReady = true;
                    return;
                }
        }
    }
}
