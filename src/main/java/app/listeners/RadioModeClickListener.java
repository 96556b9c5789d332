/*
 * Switches the recording source chosen in a dialog and restarts recording with it. Three radio
 * buttons map to the DEFAULT, MIC and UNPROCESSED sources, and the choice is kept in the
 * activity's static audioSource. Only a real change stops and releases the current AudioRecord and
 * schedules the activity's restartRunnable on its handler.
 */
package app.listeners;

import android.content.DialogInterface;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.widget.RadioButton;

import com.keuwl.pulseechosonar.PulseEchoSonarMainActivity;

/**
 * 音频源选择对话框确认回调。
 *
 * 根据 3 个互斥的 RadioButton 状态，计算 audioSource，并在变化时停止、释放当前录音并延迟重新启动。
 */
public final class RadioModeClickListener implements DialogInterface.OnClickListener {
    public final PulseEchoSonarMainActivity activity;
    public final RadioButton radioOne;
    public final RadioButton radioTwo;
    public final RadioButton radioThree;

    public RadioModeClickListener(PulseEchoSonarMainActivity activity, RadioButton radioOne, RadioButton radioTwo, RadioButton radioThree) {
        this.activity = activity;
        this.radioOne = radioOne;
        this.radioTwo = radioTwo;
        this.radioThree = radioThree;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Starting from the stored source means that with no button checked the value is unchanged
        // and the method returns early.
        int chosenSource = PulseEchoSonarMainActivity.audioSource;

        // Later checks override earlier ones, so if several are checked the third one wins.
        if (radioOne.isChecked()) chosenSource = MediaRecorder.AudioSource.DEFAULT;
        if (radioTwo.isChecked()) chosenSource = MediaRecorder.AudioSource.MIC;
        if (radioThree.isChecked()) chosenSource = MediaRecorder.AudioSource.UNPROCESSED;

        if (chosenSource == PulseEchoSonarMainActivity.audioSource) return;

        PulseEchoSonarMainActivity.audioSource = chosenSource;

        // Restart the audio recording with the new source.
        AudioRecord recorder = activity.audioRecord;
        // stop is only called on an initialised recorder, because AudioRecord.stop throws
        // IllegalStateException otherwise; release still runs below either way.
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.stop();
        }

        activity.recording = false;
        if (activity.audioRecord != null) {
            activity.audioRecord.release();
            activity.audioRecord = null;
        }

        // No new recorder is created here; restartRunnable runs 500 ms later on the handler.
        activity.handler.postDelayed(activity.restartRunnable, 500L);
    }
}
