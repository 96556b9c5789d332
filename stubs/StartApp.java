// Start program, not a test (surefire's default run skips it): runs the app under Robolectric with
// the screen and room stand-ins, taps where -Dtaps="x,y x,y ..." says (screen pixels, one a second),
// saves the last frame as target/screen.png and prints the readout. Run it with
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dtaps="540,1200" -Droom.distance=3
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import app.listeners.SonarGraphView;
import com.keuwl.pulseechosonar.PulseEchoSonarMainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = {ScreenSurface.class, EchoRoom.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        EchoRoom.install();
        ScreenSurface.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<PulseEchoSonarMainActivity> controller =
                Robolectric.buildActivity(PulseEchoSonarMainActivity.class).setup();
        PulseEchoSonarMainActivity activity = controller.get();
        run(4000);
        View view = PulseEchoSonarMainActivity.mainFrame.getChildAt(0);
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) {
                continue;
            }
            String[] xy = tap.split(",");
            float x = Float.parseFloat(xy[0]);
            float y = Float.parseFloat(xy[1]);
            long down = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
            System.out.println("tap " + tap);
            run(1000);
        }
        run(4000);
        SonarGraphView graph = (SonarGraphView) view;
        graph.running = false;
        if (graph.thread != null) {
            graph.thread.join(2000);
            if (graph.thread.isAlive()) {
                System.out.println("the render thread did not stop");
            }
        }
        Bitmap frame = ScreenSurface.lastFrame();
        if (frame == null) {
            System.out.println("no frame was drawn");
        } else {
            new File("target").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved target/screen.png (" + frame.getWidth() + " x " + frame.getHeight() + ")");
        }
        String readout;
        if (activity.distanceMode) {
            readout = activity.frozen
                    ? String.format(Locale.getDefault(), "%.2f", activity.speedOfSound * activity.echoTime) + " m"
                    : " --.-- m";
        } else {
            readout = activity.frozen
                    ? String.format(Locale.getDefault(), "%.5f", activity.echoTime) + " s"
                    : " -.---- s";
        }
        System.out.println("readout: " + readout);
        controller.pause();
    }

    // Lets the app run: the main looper is paused under Robolectric, the app's own threads are not.
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
