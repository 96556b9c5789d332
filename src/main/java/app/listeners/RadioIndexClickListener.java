/*
 * Loads one of eight stored setting slots into the activity when the dialog is confirmed, then
 * brings the running state in line with it. The checked button gives the index passed to
 * loadPreset. Afterwards scale values, limits, both graph ranges and the pulse waveform are
 * recomputed from the loaded settings, and the redraw and busy flags are cleared.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.RadioButton;

import com.keuwl.pulseechosonar.PulseEchoSonarMainActivity;

/**
 * “读取（load）”键位/存档位选择对话框确认回调。
 *
 * 根据 option0..option7 的选择，调用 loadPreset 并重置相关运行状态与波形渲染。
 */
public final class RadioIndexClickListener implements DialogInterface.OnClickListener {
    public final PulseEchoSonarMainActivity activity;
    public final RadioButton option0;
    public final RadioButton option1;
    public final RadioButton option2;
    public final RadioButton option3;
    public final RadioButton option4;
    public final RadioButton option5;
    public final RadioButton option6;
    public final RadioButton option7;

    public RadioIndexClickListener(PulseEchoSonarMainActivity activity,
            RadioButton option0,
            RadioButton option1,
            RadioButton option2,
            RadioButton option3,
            RadioButton option4,
            RadioButton option5,
            RadioButton option6,
            RadioButton option7) {
        this.activity = activity;
        this.option0 = option0;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.option5 = option5;
        this.option6 = option6;
        this.option7 = option7;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // With no button checked slot 0 is loaded; if several are checked the highest index wins.
        int chosenIndex = 0;

        if (option0.isChecked()) chosenIndex = 0;
        if (option1.isChecked()) chosenIndex = 1;
        if (option2.isChecked()) chosenIndex = 2;
        if (option3.isChecked()) chosenIndex = 3;
        if (option4.isChecked()) chosenIndex = 4;
        if (option5.isChecked()) chosenIndex = 5;
        if (option6.isChecked()) chosenIndex = 6;
        if (option7.isChecked()) chosenIndex = 7;

        if (chosenIndex < 0 || chosenIndex > 7) return;

        // loadPreset must run first, because every later call recomputes from the fields it has
        // just set.
        activity.loadPreset(chosenIndex);
        activity.runMode = 0;
        activity.updateScaleValues();
        activity.dcOffset = 0.0f;
        activity.currentIndex = 0;
        activity.resetState();
        activity.computeLimits();

        activity.reset();
        // updateRange runs for graph 1 and then graph 2 after reset, and buildWaveform only after
        // both ranges are updated.
        activity.updateRange(1);
        activity.updateRange(2);
        activity.buildWaveform();
        // Both flags are cleared only once the whole rebuild has finished.
        activity.needsRedraw = false;
        activity.busy = false;
    }
}
