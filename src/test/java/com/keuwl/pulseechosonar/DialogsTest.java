/*
 * Drives the settings and pulse pages of a laid-out activity through their dialogs under
 * Robolectric. A tap at a button's centre opens a dialog, and the test edits the widgets it finds
 * in the latest dialog's view tree. press then clicks a dialog button and lets the main looper run
 * the queued work. The last test calls SettingsClickListener directly with a fresh EditText to
 * check each action's range checks and toasts. Every test checks its result by reading the
 * activity's public fields.
 */
package com.keuwl.pulseechosonar;

import static com.keuwl.pulseechosonar.TestSupport.centre;
import static com.keuwl.pulseechosonar.TestSupport.laidOut;
import static com.keuwl.pulseechosonar.TestSupport.tap;
import static com.keuwl.pulseechosonar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import app.listeners.SettingsClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The settings and pulse pages' dialogs, their listeners' rules and the presets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class DialogsTest {

    /**
     * Taps the middle of the rectangle given by left, top, width and height, the form in which the
     * activity exposes its button bounds.
     */
    private static void tapButton(PulseEchoSonarMainActivity a, float left, float top, float width, float height) {
        float[] point = centre(left, top, width, height);
        tap(a, point[0], point[1]);
    }

    /** The widgets of the dialog that the last tap opened, of the given type. */
    private static <T extends View> List<T> widgets(Class<T> type) {
        // Walks the latest dialog's view tree breadth first, a parent before its children and
        // siblings in child-index order; the indexes the tests pick from the list, such as radio
        // button 2, rest on this order.
        List<T> found = new ArrayList<>();
        List<View> open = new ArrayList<>();
        open.add(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        while (!open.isEmpty()) {
            View view = open.remove(0);
            if (type.isInstance(view)) found.add(type.cast(view));
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) open.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return found;
    }

    private static void press(int button) {
        // Clicks the button, then dismisses the dialog and idles the main looper so any work the
        // click posted has run before the test reads the activity's fields.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void settingsPage(PulseEchoSonarMainActivity a) {
        // The threshold toggle on the second tab row opens the settings page, which the test
        // confirms as buttonMode 1 before using that page's buttons.
        tapButton(a, a.thresholdToggleLeft, a.thresholdToggleTop, a.tabRow2Button1Width, a.tabRow2Button1Height);
        assertEquals(1, a.buttonMode);
    }

    @Test
    public void levelDialogsChangeTheLevelAndTheTriggerAndCancelKeepsIt() {
        PulseEchoSonarMainActivity a = laidOut();
        settingsPage(a);
        tapButton(a, a.pulseThresholdButtonLeft, a.pulseThresholdButtonTop, a.panel1Row1Button1Width, a.panel1Row1Button1Height);
        assertTrue(a.thresholdDialogPending);
        // The trailing percent sign is accepted: "30%" parses as 30.
        widgets(EditText.class).get(0).setText("30%");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, a.pulseThresholdPercent, 0);
        // The trigger level follows in sample units, 327.68 per percent of the 32768 full scale,
        // so 30 % gives 9830.4.
        assertEquals(30 * 327.68F, a.echoStart, 0.01F);
        tapButton(a, a.echoThresholdButtonLeft, a.echoThresholdButtonTop, a.panel1Row1Button2Width, a.panel1Row1Button2Height);
        widgets(EditText.class).get(0).setText("50");
        // Cancel leaves the echo level at its starting 5 %, even though the field says 50.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, a.echoThresholdPercent, 0);
    }

    @Test
    public void soundSpeedListFillsTheFieldAndOkSetsTheSpeed() {
        PulseEchoSonarMainActivity a = laidOut();
        settingsPage(a);
        tapButton(a, a.speedLeft, a.speedTop, a.panel1Row2Button1Width, a.panel1Row2Button1Height);
        ListView list = widgets(ListView.class).get(0);
        // Clicking list row 2 only copies its speed, 1482, into the text field; the speed itself
        // changes when OK is pressed.
        list.performItemClick(null, 2, 2);
        assertEquals("1482", widgets(EditText.class).get(0).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1482, a.speedOfSound, 0);
    }

    @Test
    public void filterDialogTurnsTheDcRemovalOff() {
        PulseEchoSonarMainActivity a = laidOut();
        // A non-zero offset is planted so that turning the removal off can be seen to zero it.
        a.dcOffset = 12;
        tapButton(a, a.filterButtonLeft, a.filterButtonTop, a.tabRow1Button4Width, a.tabRow1Button4Height);
        CheckBox box = widgets(CheckBox.class).get(0);
        // DC removal starts switched on, so the checkbox opens ticked.
        assertTrue(box.isChecked());
        box.setChecked(false);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.removeDcOffset);
        assertEquals(0, a.dcOffset, 0);
    }

    @Test
    public void inputDialogRecreatesTheRecorderWithTheChosenSource() {
        // Granting the recording permission lets the activity create a new AudioRecord after the
        // source changes.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PulseEchoSonarMainActivity a = laidOut();
        settingsPage(a);
        tapButton(a, a.inputButtonLeft, a.inputButtonTop, a.panel1Row2Button3Width, a.panel1Row2Button3Height);
        List<RadioButton> radios = widgets(RadioButton.class);
        // Radio 1 is the source selected when the dialog opens, and choosing radio 2 gives
        // MediaRecorder.AudioSource.UNPROCESSED.
        assertTrue(radios.get(1).isChecked());
        radios.get(2).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaRecorder.AudioSource.UNPROCESSED, PulseEchoSonarMainActivity.audioSource);
        // Right after OK the old recorder is gone and the new one is not yet made; it arrives
        // later, within three seconds.
        assertNull(a.audioRecord);
        waitFor(() -> a.audioRecord != null, 3000);
        assertNotNull(a.audioRecord);
        // audioSource is static, so it outlives this activity; it is set back to MIC to keep it
        // from carrying into other tests.
        PulseEchoSonarMainActivity.audioSource = MediaRecorder.AudioSource.MIC;
    }

    @Test
    public void storedSettingsComeBackOnRecallAndAfterARestart() throws Exception {
        PulseEchoSonarMainActivity a = laidOut();
        settingsPage(a);
        // Every one of the 30 settings gets a value that no preset has.
        for (String[] preset : PulseEchoSonarMainActivity.PRESETS) {
            // Column 1 of each PRESETS row names a public field of the activity, read and written
            // by reflection; booleans are flipped, ints raised by one and floats halved plus one.
            java.lang.reflect.Field field = a.getClass().getField(preset[1]);
            Object value = field.get(a);
            if (value instanceof Boolean) {
                field.set(a, !(Boolean) value);
            } else if (value instanceof Integer) {
                field.set(a, (Integer) value + 1);
            } else {
                field.set(a, (Float) value * 0.5F + 1);
            }
        }
        // Puts the settings page back, whatever the loop did to buttonMode, so the store button
        // tap lands on that page.
        a.buttonMode = 1;
        List<Object> stored = new ArrayList<>();
        // Snapshots the values in PRESETS order before storing, to compare against after the
        // recall.
        for (String[] preset : PulseEchoSonarMainActivity.PRESETS) stored.add(a.getClass().getField(preset[1]).get(a));
        tapButton(a, a.storeButtonLeft, a.storeButtonTop, a.panel1Row5Button1Width, a.panel1Row5Button1Height);
        // Radio 1 picks the same slot that loadPreset(1) reads further down.
        widgets(RadioButton.class).get(1).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // Loading preset 5 overwrites the changed values, so the recall that follows must be what
        // brings them back.
        a.loadPreset(5);
        settingsPage(a);
        tapButton(a, a.recallButtonLeft, a.recallButtonTop, a.panel1Row5Button2Width, a.panel1Row5Button2Height);
        widgets(RadioButton.class).get(1).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // A fresh activity loading slot 1 shows that the stored values outlive the first activity.
        PulseEchoSonarMainActivity restarted = laidOut();
        restarted.loadPreset(1);
        for (int i = 0; i < stored.size(); i++) {
            String name = PulseEchoSonarMainActivity.PRESETS[i][1];
            // The field name is the assertion message, so a failure says which setting was lost.
            assertEquals(name, stored.get(i), a.getClass().getField(name).get(a));
            assertEquals(name, stored.get(i), a.getClass().getField(name).get(restarted));
        }
    }

    @Test
    public void builtInChirpPresetRebuildsThePulse() {
        PulseEchoSonarMainActivity a = laidOut();
        settingsPage(a);
        tapButton(a, a.recallButtonLeft, a.recallButtonTop, a.panel1Row5Button2Width, a.panel1Row5Button2Height);
        // Radio 6 is a built-in chirp preset: pulse type 2, a sampling duration of 22050 samples
        // (0.5 s at the 44100 Hz rate the tests use), a 2205-sample (0.05 s) pulse, and it leaves
        // the run stopped.
        widgets(RadioButton.class).get(6).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, a.pulseType);
        assertEquals(22050, a.samplingDuration);
        assertEquals(2205, a.pulseLength);
        assertEquals(0, a.runMode);
    }

    @Test
    public void pulsePageFrequencyDialogRebuildsThePulse() {
        PulseEchoSonarMainActivity a = laidOut();
        // The output-zero button on the second tab row switches to the pulse page, buttonMode 2.
        tapButton(a, a.outputZeroLeft, a.outputZeroTop, a.tabRow2Button4Width, a.tabRow2Button4Height);
        assertEquals(2, a.buttonMode);
        tapButton(a, a.frequencyDialogLeft, a.frequencyDialogTop, a.panel2Row3Button1Width, a.panel2Row3Button1Height);
        widgets(EditText.class).get(0).setText("1000");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1000, a.freqLow, 0);
        // The pulse is rebuilt from the new frequency: 441 samples is 10 ms at 44100 Hz, ten
        // periods of 1000 Hz.
        assertEquals(441, a.pulseLength);
    }

    /** Runs SettingsClickListener action on the text; returns the toast it showed, or null. */
    private static String enter(PulseEchoSonarMainActivity a, int action, String text) {
        // Clearing the toast record first lets a null result mean the action showed no toast; the
        // click passes a null dialog and which 0.
        ShadowToast.reset();
        EditText field = new EditText(a);
        field.setText(text);
        new SettingsClickListener(a, field, action).onClick(null, 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsRangeChecksKeepOldValuesAndClampTheMaximums() {
        PulseEchoSonarMainActivity a = laidOut();
        // The action codes used here are 1 echo level, 2 sound speed, 3 sampling time, 4 and 5
        // frequencies, 6 chirp duration, 7 train count and 8 pulse amplitude; empty text or a lone
        // percent sign cannot be parsed.
        assertEquals("Could not covert to a number!", enter(a, 0, ""));
        assertEquals("Could not covert to a number!", enter(a, 0, "%"));
        assertEquals("Could not covert to a number!", enter(a, 1, "%"));
        assertEquals("Could not covert to a number!", enter(a, 8, "%"));
        assertEquals("Must be between -100% and 100%!", enter(a, 1, "101"));
        // A rejected value keeps the old one: here the echo level stays at 5 %, and further down
        // the speed stays at 343 and the amplitude at 80.
        assertEquals(5, a.echoThresholdPercent, 0);
        assertTrue(enter(a, 2, "0.05").startsWith("Sound Speed Must be set"));
        assertEquals(343, a.speedOfSound, 0);
        assertEquals("Sampling time must be greater than 0.001s!", enter(a, 3, "0.0005"));
        // Values over a maximum are clamped rather than refused: 9 s becomes 5 s, stored as 5 ×
        // 44100 = 220500 samples, and a 3 s chirp becomes 1 s, or 44100 samples.
        assertEquals("Sampling time set to the maximum of 5 seconds!", enter(a, 3, "9"));
        assertEquals(220500, a.samplingDuration);
        assertEquals("Frequency must be less than 22.05kHz!", enter(a, 4, "30000"));
        assertEquals("Frequency must be between 20Hz and 22050Hz!", enter(a, 5, "10"));
        assertEquals("Chirp duration set to the maximum of 1 second!", enter(a, 6, "3"));
        assertEquals(44100, a.chirpDuration);
        assertEquals("Train count needs to be 1 or greater!", enter(a, 7, "0"));
        assertEquals("Must be between 0% and 100%!", enter(a, 8, "-1"));
        assertEquals(80, a.pulseAmplitude, 0);
        // An accepted amplitude shows no toast, so enter returns null.
        assertNull(enter(a, 8, "40"));
        assertEquals(40, a.pulseAmplitude, 0);
    }
}
