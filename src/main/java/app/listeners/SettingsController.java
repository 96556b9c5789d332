/*
 * Shows the Filter dialog, a check box preset from mainActivity.removeDcOffset. Its OK passes the
 * box to SettingsClickListener with action 9, and its Cancel and dismiss listeners get the same 9.
 */
package app.listeners;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.keuwl.pulseechosonar.PulseEchoSonarMainActivity;

/**
 * The Filter dialog: one check box that turns the DC offset removal on or off.
 */
public final class SettingsController {
    public final PulseEchoSonarMainActivity mainActivity;

    public SettingsController(PulseEchoSonarMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public final void show() {
        // Each call builds a new box from the current setting, so a reopened dialog never shows a
        // stale state.
        CheckBox checkBox = new CheckBox(mainActivity);
        checkBox.setText("Remove DC offset");
        checkBox.setChecked(mainActivity.removeDcOffset);
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Filter");
        builder.setView(checkBox);
        builder.setPositiveButton("OK", new SettingsClickListener(this, checkBox, 9));
        builder.setNegativeButton("Cancel", new CancelClickListener(9));
        builder.setOnDismissListener(new DismissListener(9, mainActivity));
        builder.show();
    }
}
