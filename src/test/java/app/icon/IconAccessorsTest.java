/*
 * Creates one resource icon and one content-URI icon with the platform Icon factories under
 * Robolectric, and checks that each IconAccessors getter reads back the value the icon was built
 * from.
 */
package app.icon;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.net.Uri;
import com.keuwl.pulseechosonar.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconAccessorsTest {

    @Test
    public void gettersReadResourceAndUriIcons() {
        Context context = RuntimeEnvironment.getApplication();
        Icon res = Icon.createWithResource(context, R.drawable.sprite01);
        assertEquals(Icon.TYPE_RESOURCE, IconAccessors.getType2(res));
        assertEquals(R.drawable.sprite01, IconAccessors.getResId2(res));
        // Icon.createWithResource records the context's package name, so the expected package is
        // the application's own.
        assertEquals("com.keuwl.pulseechosonar", IconAccessors.getResPackage2(res));

        Uri uri = Uri.parse("content://com.keuwl.pulseechosonar/sprite01.png");
        Icon byUri = Icon.createWithContentUri(uri);
        assertEquals(Icon.TYPE_URI, IconAccessors.getType2(byUri));
        assertEquals(uri, IconAccessors.getUri2(byUri));
    }
}
