// Stand-in for the drawable Surface of a device screen. Under Robolectric a SurfaceView's holder
// has no Surface and no Canvas, so a render loop cannot draw. This shadow gives SurfaceView a holder
// whose Surface is valid and whose Canvas draws into a Bitmap of the screen size; the last posted
// frame can be read with lastFrame().
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ScreenSurface extends ShadowSurfaceView {
    private static final Object LOCK = new Object();
    // back is drawn by the render thread; unlockCanvasAndPost swaps it with front under LOCK.
    private static Bitmap front;
    private static Bitmap back;
    private final SurfaceHolder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** A copy of the last posted frame, or null if none was posted yet. */
    public static Bitmap lastFrame() {
        synchronized (LOCK) {
            return front == null ? null : front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            front = null;
            back = null;
        }
    }

    static Rect screen() {
        DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        return new Rect(0, 0, m.widthPixels, m.heightPixels);
    }

    static class Holder implements SurfaceHolder {
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        public Canvas lockCanvas() {
            Rect r = screen();
            synchronized (LOCK) {
                if (back == null || back.getWidth() != r.width() || back.getHeight() != r.height()) {
                    back = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
                }
                return new Canvas(back);
            }
        }

        /**
         * The dirty rectangle is ignored and the Canvas is not clipped to it, unlike a real
         * SurfaceHolder.
         */
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (LOCK) {
                Bitmap posted = back;
                back = front;
                front = posted;
            }
        }

        public Surface getSurface() {
            return surface;
        }

        public Rect getSurfaceFrame() {
            return screen();
        }

        public boolean isCreating() {
            return false;
        }

        /**
         * Callbacks are dropped, so surfaceCreated and the other callbacks never fire, unlike a
         * real SurfaceView.
         */
        public void addCallback(Callback callback) {}
        public void removeCallback(Callback callback) {}
        public void setType(int type) {}
        public void setFixedSize(int width, int height) {}
        public void setSizeFromLayout() {}
        public void setFormat(int format) {}
        public void setKeepScreenOn(boolean screenOn) {}
    }
}
