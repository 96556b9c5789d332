/*
 * Applies one value from a settings dialog to the main activity when the confirm button is
 * pressed. The action number picks the setting: pulse threshold, echo threshold, speed of sound,
 * sampling duration, low frequency, high frequency, chirp duration, pulse train count or pulse
 * amplitude. Any other number reads a check box instead. Text is parsed, checked against that
 * setting's range and written back. Branches whose value shapes the pulse then call buildWaveform,
 * and the sampling duration branch also reallocates and redraws both graphs. Each Toast is kept in
 * the activity's toast field.
 */
package app.listeners;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.keuwl.pulseechosonar.PulseEchoSonarMainActivity;

import java.util.Locale;

/**
 * 设置对话框中“确定”按钮点击监听器。
 *
 * 说明：
 * - 每个“分支”对应一个独立的设置项行为。
 * - {@code action} 用来区分执行哪一段逻辑；{@code owner} 指向该设置项所属的读写对象（多数情况下是 {@link com.keuwl.pulseechosonar.PulseEchoSonarMainActivity}）。
 * - {@code input} 是弹窗输入框 EditText（default 分支为 CheckBox）；如果参数不匹配将导致类型转换异常。
 *
 * 结果语义：
 * - 各分支无返回值（void），通过副作用（弹 Toast、改状态）表达结果。
 * - switch 的 default 分支把 CheckBox 的勾选状态（{@code true} 勾选 / {@code false} 未勾选）传给 {@link SettingsController}。
 */
public final class SettingsClickListener implements DialogInterface.OnClickListener {
    /**
     * Values 0 to 8 select the numeric branches below; every other value, negative ones included,
     * reaches the check box branch.
     */
    public final int action;
    public final Object owner;
    /**
     * Declared as TextView so one field can hold either the EditText of the numeric branches or
     * the CheckBox of the default branch; the cast to the concrete type happens only inside
     * onClick.
     */
    public final TextView input;

    /**
     * @param owner 读写对象（通常是 Activity）
     * @param input 对话框输入框（按 action 约定转换为 EditText 或 CheckBox）
     * @param action 逻辑分支号
     */
    public SettingsClickListener(Object owner, TextView input, int action) {
        this.action = action;
        this.owner = owner;
        this.input = input;
    }

    /**
     * The which argument is not consulted, so the same handling runs for whatever button this
     * listener is attached to.
     */
    @Override
    public final void onClick(DialogInterface di, int which) {
        // Each numeric branch keeps the current value when parsing fails or the value is out of
        // range, and then shows a centred Toast.
        switch (this.action) {
            // Here the owner must be a SettingsController rather than the activity. The tick state
            // is passed straight to reset on its mainActivity: ticked calls reset(true) and
            // unticked calls reset(false).
            default:
                boolean isChecked = ((CheckBox) this.input).isChecked();
                SettingsController controller = (SettingsController) this.owner;
                if (isChecked) {
                    controller.mainActivity.reset(true);
                } else {
                    controller.mainActivity.reset(false);
                }
                return;
            case 0:
                // From here on every branch casts the owner to the main activity and the input to
                // EditText.
                PulseEchoSonarMainActivity activity = (PulseEchoSonarMainActivity) this.owner;
                boolean isThresholdValid = true;
                // Preloading the stored threshold means a failed parse leaves the variable at the
                // current value, and that path returns without writing it back.
                float tValue = activity.pulseThresholdPercent;
                try {
                    // The text before the first '%' is parsed, so "50%" gives 50. An empty field,
                    // or one with nothing before the '%', throws NumberFormatException and takes
                    // the catch path.
                    tValue = Float.valueOf(((EditText) this.input).getText().toString().split("%", -1)[0]);
                } catch (NumberFormatException el) {
                    // Float.valueOf accepts forms such as "1e1" and "NaN", so those are not parse
                    // failures and go on to the range check.
                    isThresholdValid = false;
                    el.printStackTrace();
                    activity.toast = Toast.makeText(activity, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity.toast.show();
                }
                if (isThresholdValid) {
                    // The range test is negated so that NaN, for which both comparisons are false,
                    // is rejected too; -100 and 100 themselves are accepted.
                    if (!(tValue >= -100.0f && tValue <= 100.0f)) {
                        activity.toast = Toast.makeText(activity, "Must be between -100% and 100%!", Toast.LENGTH_SHORT);
                        activity.toast.setGravity(Gravity.CENTER, 0, 0);
                        activity.toast.show();
                        return;
                    }
                    // The threshold is stored without rebuilding the waveform or touching the
                    // graphs.
                    activity.pulseThresholdPercent = tValue;
                    return;
                }
                return;
            case 1:
                PulseEchoSonarMainActivity activity2 = (PulseEchoSonarMainActivity) this.owner;
                boolean isEchoValid = true;
                float eValue = activity2.echoThresholdPercent;
                try {
                    // Parsed the same way as the pulse threshold, so "-25%" gives -25 and the same
                    // inclusive range of -100 to 100 applies.
                    eValue = Float.valueOf(((EditText) this.input).getText().toString().split("%", -1)[0]);
                } catch (NumberFormatException ex) {
                    isEchoValid = false;
                    ex.printStackTrace();
                    activity2.toast = Toast.makeText(activity2, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity2.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity2.toast.show();
                }
                if (isEchoValid) {
                    if (!(eValue >= -100.0f && eValue <= 100.0f)) {
                        activity2.toast = Toast.makeText(activity2, "Must be between -100% and 100%!", Toast.LENGTH_SHORT);
                        activity2.toast.setGravity(Gravity.CENTER, 0, 0);
                        activity2.toast.show();
                        return;
                    }
                    // As with the pulse threshold, only the field changes; nothing is rebuilt or
                    // redrawn here.
                    activity2.echoThresholdPercent = eValue;
                    return;
                }
                return;
            case 2:
                PulseEchoSonarMainActivity activity3 = (PulseEchoSonarMainActivity) this.owner;
                boolean isSpeedValid = true;
                float speed = activity3.speedOfSound;
                try {
                    // There is no '%' split here, so trailing unit text such as "343m/s" fails to
                    // parse and keeps the old speed.
                    speed = Float.valueOf(((EditText) this.input).getText().toString());
                } catch (NumberFormatException ex2) {
                    isSpeedValid = false;
                    ex2.printStackTrace();
                    activity3.toast = Toast.makeText(activity3, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity3.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity3.toast.show();
                }
                if (isSpeedValid) {
                    // The comparison with 0.1d runs in double. Inputs from 0.1 to 10000 inclusive
                    // pass, and NaN fails both tests.
                    if (!(speed >= 0.1d && speed <= 10000.0f)) {
                        activity3.toast = Toast.makeText(activity3, "Sound Speed Must be set between -0.1 m/s and 10000 m/s!", Toast.LENGTH_LONG);
                        activity3.toast.setGravity(Gravity.CENTER, 0, 0);
                        activity3.toast.show();
                        return;
                    }
                    // Only the field is set; this branch recomputes nothing that depends on the
                    // speed.
                    activity3.speedOfSound = speed;
                    return;
                }
                return;
            case 3:
                PulseEchoSonarMainActivity activity4 = (PulseEchoSonarMainActivity) this.owner;
                boolean isSamplingDurationValid = true;
                int sd = activity4.samplingDuration;
                try {
                    // Seconds become a count of samples at 44100 per second, truncated toward
                    // zero, so 0.5 gives 22050 and 0.001 gives 44 (44.1 cut down). A typed NaN
                    // becomes 0, and a very large value saturates at Integer.MAX_VALUE when cast
                    // to int.
                    sd = (int) (Float.valueOf(((EditText) this.input).getText().toString()).floatValue() * 44100.0f);
                } catch (NumberFormatException ex3) {
                    isSamplingDurationValid = false;
                    ex3.printStackTrace();
                    activity4.toast = Toast.makeText(activity4, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity4.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity4.toast.show();
                }
                if (isSamplingDurationValid) {
                    // Accepted counts run from 44 to 220500 samples, that is from about 0.001 s to
                    // 5 s.
                    if (sd < 44 || sd > 220500) {
                        if (sd > 220500) {
                            // A value above the maximum is clamped to 220500. The clamp and the
                            // rebuild below run only when the typed count differs from the stored
                            // one, but the maximum Toast is shown either way.
                            if (sd != activity4.samplingDuration) {
                                activity4.samplingDuration = 220500;
                                if (activity4.internalPulseSource) {
                                    // buildWaveform runs only while internalPulseSource is true;
                                    // both graphs are refreshed regardless.
                                    activity4.buildWaveform();
                                }
                                // For graph 1 and then graph 2 the order is allocateBuffers,
                                // updateRange, refreshGraph, the same sequence as the in-range
                                // path below. busy is cleared only after both graphs are done.
                                activity4.allocateBuffers(1);
                                activity4.updateRange(1);
                                activity4.refreshGraph(1);
                                activity4.allocateBuffers(2);
                                activity4.updateRange(2);
                                activity4.refreshGraph(2);
                                activity4.busy = false;
                            }
                            activity4.toast = Toast.makeText(activity4, "Sampling time set to the maximum of 5 seconds!", Toast.LENGTH_SHORT);
                            activity4.toast.setGravity(Gravity.CENTER, 0, 0);
                            activity4.toast.show();
                            return;
                        }
                        // Reached for counts under 44, including negative input and NaN, which
                        // casts to 0; samplingDuration keeps its value.
                        activity4.toast = Toast.makeText(activity4, "Sampling time must be greater than 0.001s!", Toast.LENGTH_SHORT);
                        activity4.toast.setGravity(Gravity.CENTER, 0, 0);
                        activity4.toast.show();
                        return;
                    }
                    // An unchanged count returns at once, so re-entering the current duration
                    // causes no reallocation.
                    if (sd != activity4.samplingDuration) {
                        activity4.samplingDuration = sd;
                        if (activity4.internalPulseSource) {
                            activity4.buildWaveform();
                        }
                        activity4.allocateBuffers(1);
                        activity4.updateRange(1);
                        activity4.refreshGraph(1);
                        activity4.allocateBuffers(2);
                        activity4.updateRange(2);
                        activity4.refreshGraph(2);
                        activity4.busy = false;
                        return;
                    }
                    return;
                }
                return;
            case 4:
                PulseEchoSonarMainActivity activity5 = (PulseEchoSonarMainActivity) this.owner;
                boolean isFreqLowValid = true;
                float fl = activity5.freqLow;
                try {
                    fl = Float.valueOf(((EditText) this.input).getText().toString());
                } catch (NumberFormatException ex4) {
                    isFreqLowValid = false;
                    ex4.printStackTrace();
                    activity5.toast = Toast.makeText(activity5, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity5.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity5.toast.show();
                }
                if (isFreqLowValid) {
                    // minFreq is the lower bound the check uses, and minFreqFor is the bound
                    // quoted in the message; both start at 20 Hz.
                    float minFreq = 20.0f;
                    float minFreqFor = 20.0f;
                    if (activity5.pulseType != 2) {
                        // 2.2675737E-5 equals 1/44100, so the product is the sampling time in
                        // seconds and its reciprocal is the frequency whose single period fills
                        // it. For example, 22050 samples (0.5 s) give 2 Hz, which stays under 20,
                        // while 441 samples (0.01 s) give 100 Hz, which becomes the minimum. When
                        // pulseType is 2 this bound is skipped and 20 Hz applies.
                        minFreqFor = 1.0f / (activity5.samplingDuration * 2.2675737E-5f);
                        if (minFreqFor > 20.0f) {
                            minFreq = minFreqFor;
                        }
                    }
                    if (!(fl >= minFreq && fl <= 22050.0f)) {
                        // Messages are chosen in this order: too high; below the sampling-based
                        // bound when that bound exceeds 20 Hz; otherwise below 20 Hz.
                        if (fl > 22050.0f) {
                            activity5.toast = Toast.makeText(activity5, "Frequency must be less than 22.05kHz!", Toast.LENGTH_SHORT);
                            activity5.toast.setGravity(Gravity.CENTER, 0, 0);
                            activity5.toast.show();
                            return;
                        } else if (minFreqFor > 20.0f) {
                            activity5.toast = Toast.makeText(activity5, String.format(Locale.getDefault(), "Frequency must be greater than %.3fHz for current sampling time. \nIncrease sampling time for lower frequencies.", minFreqFor), Toast.LENGTH_LONG);
                            activity5.toast.setGravity(Gravity.CENTER, 0, 0);
                            activity5.toast.show();
                            return;
                        } else {
                            activity5.toast = Toast.makeText(activity5, "Frequency must be greater than 20Hz!", Toast.LENGTH_SHORT);
                            activity5.toast.setGravity(Gravity.CENTER, 0, 0);
                            activity5.toast.show();
                            return;
                        }
                    }
                    // Only a value inside minFreq to 22050 reaches here, and the waveform is
                    // rebuilt every time, even when the value is unchanged.
                    activity5.freqLow = fl;
                    activity5.buildWaveform();
                    return;
                }
                return;
            case 5:
                PulseEchoSonarMainActivity activity6 = (PulseEchoSonarMainActivity) this.owner;
                boolean isFreqHighValid = true;
                float fh = activity6.freqHigh;
                try {
                    fh = Float.valueOf(((EditText) this.input).getText().toString());
                } catch (NumberFormatException ex5) {
                    isFreqHighValid = false;
                    ex5.printStackTrace();
                    activity6.toast = Toast.makeText(activity6, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity6.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity6.toast.show();
                }
                if (isFreqHighValid) {
                    // The high frequency has a fixed inclusive range of 20 to 22050 Hz, with no
                    // dependence on sampling time or pulse type.
                    if (!(fh >= 20.0f && fh <= 22050.0f)) {
                        activity6.toast = Toast.makeText(activity6, "Frequency must be between 20Hz and 22050Hz!", Toast.LENGTH_SHORT);
                        activity6.toast.setGravity(Gravity.CENTER, 0, 0);
                        activity6.toast.show();
                        return;
                    }
                    activity6.freqHigh = fh;
                    activity6.buildWaveform();
                    return;
                }
                return;
            case 6:
                PulseEchoSonarMainActivity activity7 = (PulseEchoSonarMainActivity) this.owner;
                boolean isChirpDurationValid = true;
                int cd = activity7.chirpDuration;
                try {
                    // Converted to samples as in the sampling duration branch, so 0.25 s gives
                    // 11025 and 1 s gives 44100. NaN casts to 0, which this branch accepts.
                    cd = (int) (Float.valueOf(((EditText) this.input).getText().toString()).floatValue() * 44100.0f);
                } catch (NumberFormatException ex6) {
                    isChirpDurationValid = false;
                    ex6.printStackTrace();
                    activity7.toast = Toast.makeText(activity7, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity7.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity7.toast.show();
                }
                if (isChirpDurationValid) {
                    // Zero is allowed here, unlike the sampling duration, and the upper limit is
                    // 44100 samples.
                    if (cd < 0 || cd > 44100) {
                        if (cd > 44100) {
                            // As with sampling time, the clamp to 44100 and the rebuild happen
                            // only when the typed count differs from the stored one.
                            if (cd != activity7.chirpDuration) {
                                activity7.chirpDuration = 44100;
                                activity7.buildWaveform();
                            }
                            activity7.toast = Toast.makeText(activity7, "Chirp duration set to the maximum of 1 second!", Toast.LENGTH_SHORT);
                            activity7.toast.setGravity(Gravity.CENTER, 0, 0);
                            activity7.toast.show();
                            return;
                        }
                        activity7.toast = Toast.makeText(activity7, "Chirp duration must be between 0 and 1 seconds!", Toast.LENGTH_SHORT);
                        activity7.toast.setGravity(Gravity.CENTER, 0, 0);
                        activity7.toast.show();
                        return;
                    }
                    // An unchanged count skips buildWaveform.
                    if (cd != activity7.chirpDuration) {
                        activity7.chirpDuration = cd;
                        activity7.buildWaveform();
                        return;
                    }
                    return;
                }
                return;
            case 7:
                PulseEchoSonarMainActivity activity8 = (PulseEchoSonarMainActivity) this.owner;
                boolean isTrainCountValid = true;
                int tc = activity8.trainCount;
                try {
                    // Integer.valueOf accepts only whole numbers, so "2.5" or an empty field fails
                    // to parse.
                    tc = Integer.valueOf(((EditText) this.input).getText().toString()).intValue();
                } catch (NumberFormatException ex7) {
                    isTrainCountValid = false;
                    ex7.printStackTrace();
                    activity8.toast = Toast.makeText(activity8, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity8.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity8.toast.show();
                }
                if (isTrainCountValid) {
                    // Sampling durations over 44100 samples are treated as 44100, so at most one
                    // second of sampling limits the count.
                    int sd2 = activity8.samplingDuration > 44100 ? 44100 : activity8.samplingDuration;
                    // The window in seconds divided by one period of freqLow gives how many whole
                    // periods fit, rounded down. With 22050 samples (0.5 s) and freqLow 40 Hz that
                    // is 0.5 / 0.025 = 20. If less than one period fits, maxTr is 0.
                    int maxTr = (int) Math.floor((2.2675737E-5f * sd2) / (1.0f / activity8.freqLow));
                    if (tc < 1 || tc > maxTr) {
                        if (tc > maxTr) {
                            // Unlike the duration branches, the clamp is not compared with the
                            // stored count, and the waveform is rebuilt each time. When maxTr is
                            // 0, any count of 1 or more sets trainCount to 0.
                            activity8.trainCount = maxTr;
                            activity8.buildWaveform();
                            activity8.toast = Toast.makeText(activity8, "Could only fit " + String.valueOf(maxTr) + " waveforms into pulse at " + String.format(Locale.getDefault(), "%2.0f", activity8.freqLow) + "Hz!\nIncrease frequency or sampling time if you need a greater waveform count", Toast.LENGTH_LONG);
                            activity8.toast.setGravity(Gravity.CENTER, 0, 0);
                            activity8.toast.show();
                            return;
                        }
                        // Counts below 1, including 0 and negatives, leave trainCount unchanged.
                        activity8.toast = Toast.makeText(activity8, "Train count needs to be 1 or greater!", Toast.LENGTH_SHORT);
                        activity8.toast.setGravity(Gravity.CENTER, 0, 0);
                        activity8.toast.show();
                        return;
                    }
                    activity8.trainCount = tc;
                    activity8.buildWaveform();
                    return;
                }
                return;
            case 8:
                PulseEchoSonarMainActivity activity9 = (PulseEchoSonarMainActivity) this.owner;
                boolean isAmplitudeValid = true;
                float a = activity9.pulseAmplitude;
                try {
                    // Amplitude accepts the same '%'-suffixed input as the thresholds, so "75%"
                    // gives 75.
                    a = Float.valueOf(((EditText) this.input).getText().toString().split("%", -1)[0]);
                } catch (NumberFormatException ex8) {
                    isAmplitudeValid = false;
                    ex8.printStackTrace();
                    activity9.toast = Toast.makeText(activity9, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity9.toast.setGravity(Gravity.CENTER, 0, 0);
                    activity9.toast.show();
                }
                if (isAmplitudeValid) {
                    // The inclusive range is 0 to 100, and NaN fails here as in the other
                    // branches.
                    if (!(a >= 0.0f && a <= 100.0f)) {
                        activity9.toast = Toast.makeText(activity9, "Must be between 0% and 100%!", Toast.LENGTH_SHORT);
                        activity9.toast.setGravity(Gravity.CENTER, 0, 0);
                        activity9.toast.show();
                        return;
                    }
                    activity9.pulseAmplitude = a;
                    // The value is stored and the waveform rebuilt on every valid entry, with no
                    // check for an unchanged value.
                    activity9.buildWaveform();
                    return;
                }
                return;
        }
    }
}
