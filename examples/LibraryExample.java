// Library example, not a test (surefire's default run skips it): shows what IconAccessors and
// ThemeOverlays return. Run it with
//   mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
package examples;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.util.AttributeSet;
import app.icon.IconAccessors;
import app.theme.ThemeOverlays;
import com.keuwl.pulseechosonar.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() {
        // Robolectric's application gives Icon and the resource lookups a context on the plain
        // JVM.
        Context context = RuntimeEnvironment.getApplication();

        // A resource icon of the app: type, resource id and package are meaningful (getUri would throw).
        Icon res = Icon.createWithResource(context, R.drawable.sprite01);
        // %08x pads the id to eight hex digits, the full width of an Android resource id, so
        // printed ids line up.
        System.out.printf("resource icon: type=%d (TYPE_RESOURCE=%d) resId=0x%08x (R.drawable.sprite01) package=%s%n",
                IconAccessors.getType2(res), Icon.TYPE_RESOURCE,
                IconAccessors.getResId2(res), IconAccessors.getResPackage2(res));

        // A URI icon: type and URI are meaningful (getResId/getResPackage would throw).
        Icon uri = Icon.createWithContentUri("content://com.keuwl.pulseechosonar/sprite01.png");
        System.out.printf("uri icon: type=%d (TYPE_URI=%d) uri=%s%n",
                IconAccessors.getType2(uri), Icon.TYPE_URI, IconAccessors.getUri2(uri));

        // An attribute set with only a framework style, no overlay: the same context comes back.
        // (The overlay branch needs attrs 0x7f0302d5 / 0x7f03041d, which aapt v1 cannot give; see the README.)
        AttributeSet attrs = Robolectric.buildAttributeSet().setStyleAttribute("@android:style/TextAppearance").build();
        Context out = ThemeOverlays.applyThemeOverlay(context, attrs, 0, 0);
        // Identity (==), not equals: the point is that no new context was made around the old one.
        System.out.println("applyThemeOverlay without overlay: same context returned = " + (out == context));
    }
}
