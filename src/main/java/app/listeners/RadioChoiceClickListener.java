/*
 * Saves the activity's current settings into one of five memory slots when the dialog is
 * confirmed. The checked radio button gives the slot index. Each live setting is then copied into
 * that slot's element of its matching per-slot array on the activity, and savePreferences persists
 * the result. The arrays belong to the activity and must each hold at least five elements.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.RadioButton;

import com.keuwl.pulseechosonar.PulseEchoSonarMainActivity;

/**
 * “存档（save）”键位/存档位选择对话框确认回调。
 *
 * 根据 option0..option4 的选择，把当前运行状态保存到 distanceModes[idx] 等数组，
 * 然后调用 savePreferences()。
 */
public final class RadioChoiceClickListener implements DialogInterface.OnClickListener {
    public final PulseEchoSonarMainActivity activity;
    public final RadioButton option0;
    public final RadioButton option1;
    public final RadioButton option2;
    public final RadioButton option3;
    public final RadioButton option4;

    public RadioChoiceClickListener(PulseEchoSonarMainActivity activity,
            RadioButton option0,
            RadioButton option1,
            RadioButton option2,
            RadioButton option3,
            RadioButton option4) {
        this.activity = activity;
        this.option0 = option0;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Slot 0 is the fallback when no button is checked.
        int chosenIndex = 0;

        // Each check overwrites the previous one, so if several buttons were checked the highest
        // index wins.
        if (option0.isChecked()) chosenIndex = 0;
        if (option1.isChecked()) chosenIndex = 1;
        if (option2.isChecked()) chosenIndex = 2;
        if (option3.isChecked()) chosenIndex = 3;
        if (option4.isChecked()) chosenIndex = 4;

        if (chosenIndex < 0 || chosenIndex >= 5) return;

        // Only the chosen slot's element of each array is overwritten; the other slots keep their
        // values.
        activity.distanceModes[chosenIndex] = activity.distanceMode;
        activity.display2Modes[chosenIndex] = activity.display2Mode;

        activity.buttonModes[chosenIndex] = activity.buttonMode;
        activity.internalPulseSources[chosenIndex] = activity.internalPulseSource;

        // Array and field names do not always pair up. speedOfSound goes to memSpeedOfSounds,
        // octaveBars to fftOctaves and graph2GainMode to gain2Modes. freqLow and freqHigh go to
        // memPulseFrequencies and memPulse2ndFrequencies, and monitorGain goes to mapGainModes.
        activity.memSpeedOfSounds[chosenIndex] = activity.speedOfSound;

        activity.colorMaps[chosenIndex] = activity.colorMap;
        activity.fftAverageOns[chosenIndex] = activity.fftAverageOn;
        activity.fftOctaves[chosenIndex] = activity.octaveBars;
        activity.memWaveformInverts[chosenIndex] = activity.waveformInvert;
        activity.memWaveformSines[chosenIndex] = activity.waveformSine;
        activity.envelopeModes[chosenIndex] = activity.envelopeMode;
        activity.memPulseTypes[chosenIndex] = activity.pulseType;

        activity.memPulseThresholdPercents[chosenIndex] = activity.pulseThresholdPercent;
        activity.echoThresholdPercents[chosenIndex] = activity.echoThresholdPercent;
        activity.memSamplingDurations[chosenIndex] = activity.samplingDuration;
        activity.memPulseFrequencies[chosenIndex] = activity.freqLow;
        activity.memPulse2ndFrequencies[chosenIndex] = activity.freqHigh;
        activity.gainModes[chosenIndex] = activity.gainMode;
        activity.gain2Modes[chosenIndex] = activity.graph2GainMode;

        activity.graph1ScaleModes[chosenIndex] = activity.graph1ScaleMode;
        activity.graph2ScaleModes[chosenIndex] = activity.graph2ScaleMode;
        activity.graph1StartIndexes[chosenIndex] = activity.graph1StartIndex;
        activity.graph2StartIndexes[chosenIndex] = activity.graph2StartIndex;

        activity.memTrainCounts[chosenIndex] = activity.trainCount;
        activity.chirpDurations[chosenIndex] = activity.chirpDuration;
        activity.memPulseAmplitudes[chosenIndex] = activity.pulseAmplitude;
        activity.mapGainModes[chosenIndex] = activity.monitorGain;
        activity.mapModes[chosenIndex] = activity.mapMode;
        activity.echoDetectStartSamples[chosenIndex] = activity.echoDetectStartSample;
        activity.echoDetectEndSamples[chosenIndex] = activity.echoDetectEndSample;

        // Persisting comes last, so every array already holds the new slot values when they are
        // written out.
        activity.savePreferences();
    }
}
