package app.icon;

import android.graphics.drawable.Icon;
import android.net.Uri;

/**
 * {@link android.graphics.drawable.Icon} getter 的静态包装。
 *
 * 说明：
 * - 参数以 Object 传入，方法内部转换为 Icon 后调用对应 getter。
 * - 本工具假设调用方已确保版本/类型正确；调用方传入非 Icon 将导致类型转换异常。
 */
public abstract class IconAccessors {

    /** 读取 Icon 的 Uri（Icon.TYPE_URI 时有效）。 */
    public static Uri getUri2(Object icon) {
        // Throws ClassCastException when the argument is not an Icon; the accessors below behave
        // the same way.
        return ((Icon) icon).getUri();
    }

    /** 读取 Icon 的资源 id（Icon.TYPE_RESOURCE 时有效）。 */
    public static int getResId2(Object icon) {
        return ((Icon) icon).getResId();
    }

    /** 读取 Icon 的类型（Icon.TYPE_* 常量）。 */
    public static int getType2(Object icon) {
        // The caller should check the type first, because the other getters are only meaningful
        // for matching Icon types.
        return ((Icon) icon).getType();
    }

    /** 读取 Icon 的资源包名（Icon.TYPE_RESOURCE 时有效）。 */
    public static String getResPackage2(Object icon) {
        return ((Icon) icon).getResPackage();
    }
}
