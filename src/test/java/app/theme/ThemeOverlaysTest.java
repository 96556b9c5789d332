/*
 * Checks that applyThemeOverlay returns the very same Context object when given an attribute set
 * holding only a style attribute and zero for both int arguments; assertSame compares identity,
 * not equality.
 */
package app.theme;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.util.AttributeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeOverlaysTest {

    @Test
    public void noOverlayReturnsTheOriginalContext() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().setStyleAttribute("@android:style/TextAppearance").build();
        assertSame(context, ThemeOverlays.applyThemeOverlay(context, attrs, 0, 0));
    }
}
