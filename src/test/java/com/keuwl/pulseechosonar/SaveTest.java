/*
 * Covers writing the newest sweep to a file in an acmeapps folder. One test runs the full app in
 * the simulated room with one wall, then uses Repeat, Stop and export and checks the file's
 * contents. The other two call the save methods directly on a laid-out activity: one with the
 * folder path blocked, the other through legacy shared storage with the disk mounted and then
 * removed.
 */
package com.keuwl.pulseechosonar;

import static com.keuwl.pulseechosonar.TestSupport.laidOut;
import static com.keuwl.pulseechosonar.TestSupport.repeat;
import static com.keuwl.pulseechosonar.TestSupport.started;
import static com.keuwl.pulseechosonar.TestSupport.tap;
import static com.keuwl.pulseechosonar.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.EchoRoom;
import stubs.ScreenSurface;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Saving the newest sweep as a data file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = {ScreenSurface.class, EchoRoom.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {

    // Gives the files in base/acmeapps, or an empty array when listFiles returns null because the
    // folder is missing or is not a directory, so a count assertion fails cleanly instead of
    // throwing.
    private static File[] saved(File base) {
        File[] files = new File(base, "acmeapps").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void saveButtonWritesTheSweepWithItsPathColumn() throws Exception {
        ActivityController<PulseEchoSonarMainActivity> controller = started();
        PulseEchoSonarMainActivity a = controller.get();
        repeat(a);
        tap(a, a.stopButtonLeft + 5, a.stopButtonTop + 5);
        // Export is tapped only after busy has cleared following Stop.
        waitFor(() -> !a.busy, 2000);
        tap(a, a.exportButtonLeft + 5, a.exportButtonTop + 5);
        // Export only marks the save as pending; the write finishes later, so the next line polls
        // for up to 10 s for the success toast.
        assertTrue(a.saveDataPending);
        waitFor(() -> "File saved ok".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("File saved ok", ShadowToast.getTextOfLatestToast());
        assertFalse(a.progressVisible);
        // 4410 samples, which is 0.1 s at 44100 Hz; the file has the same number of data rows plus
        // one header line.
        assertEquals(4410, a.progressCount);
        File[] files = saved(a.getExternalFilesDir(null));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals("time_s,path_m,sample", lines.get(0));
        assertEquals(4411, lines.size());
        // Row 771 is the echo's delay: its path is the speed times the time, 6 m for the wall at 3 m.
        String[] echo = lines.get(1 + 771).split(",");
        assertEquals(343 * Float.parseFloat(echo[0]), Float.parseFloat(echo[1]), 0.001);
        assertEquals(6.0, Float.parseFloat(echo[1]), 0.01);
        controller.pause();
    }

    @Test
    public void folderThatCannotBeMadeGivesItsToastAndNoFile() throws Exception {
        PulseEchoSonarMainActivity a = laidOut();
        File base = a.getExternalFilesDir(null);
        // A plain file now occupies the folder's name, so the save cannot create the directory;
        // assertTrue also confirms nothing was there before.
        assertTrue(new File(base, "acmeapps").createNewFile());
        PulseEchoSonarMainActivity.saveDataScoped(a, a);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        assertEquals("unable to create/access acmeapps directory!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.progressVisible);
    }

    @Test
    public void legacySaveWritesUnderTheSharedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PulseEchoSonarMainActivity a = laidOut();
        PulseEchoSonarMainActivity.saveDataLegacy(a);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Data File saved ok", ShadowToast.getTextOfLatestToast());
        File[] files = saved(Environment.getExternalStorageDirectory());
        assertEquals(1, files.length);
        // The header plus 4410 rows, the same as a save through the export button.
        assertEquals(4411, Files.readAllLines(files[0].toPath()).size());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PulseEchoSonarMainActivity.saveDataLegacy(a);
        // Waits for the exact error text, because the first save has already left a toast.
        waitFor(() -> "ERROR: disk not found".equals(ShadowToast.getTextOfLatestToast()), 2000);
        assertEquals("ERROR: disk not found", ShadowToast.getTextOfLatestToast());
    }
}
