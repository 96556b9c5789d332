package d;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * Context wrapper whose theme starts from the wrapped context's theme with the style {@link #a}
 * applied; further styles can then be applied to {@link #getTheme()}.
 */
public class a_2 extends ContextWrapper {
    /** The theme resource applied on top of the wrapped context's theme. */
    public int a;
    private Resources.Theme theme;

    public a_2(Context base) {
        super(base);
    }

    @Override
    public Resources.Theme getTheme() {
        if (theme == null) {
            theme = getResources().newTheme();
            theme.setTo(getBaseContext().getTheme());
            if (a != 0) theme.applyStyle(a, true);
        }
        return theme;
    }
}
