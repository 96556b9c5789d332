package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

/**
 * 布局 XML 支持的“部分主题覆盖（theme overlay）”工具。
 *
 * 应用场景：
 * - 调用 {@link #applyThemeOverlay} 读取属性集合中的 overlay 主题资源；
 *   若已指定，则包装 Context，并叠加 {@code android:theme}（未设置时取第二个主题属性）指定的主题。
 *
 * 注意：
 * - 若没有任何 overlay，或者 overlay 与当前 Context 已一致，则返回原 Context（避免重复创建与无意义 style 叠加）。
 */
public abstract class ThemeOverlays {

    /** {@code android:theme} 及应用自身的主题属性。 */
    public static final int[] THEME_ATTRS = {android.R.attr.theme, 2130904093};
    /** 用于读取 overlay 相关属性的 TypedArray attrs 数组。 */
    public static final int[] OVERLAY_ATTRS = {2130903765};

    /**
     * 若属性集合声明了主题 overlay，则在必要时包装 Context。
     *
     * @param context    原始 Context。
     * @param attrs      布局节点属性集合。
     * @param defStyleAttr 默认 style 属性（由调用方提供）。
     * @param defStyleRes  默认 style 资源（由调用方提供）。
     * @return 返回值：
     *         - 新 Context：应用 overlay 后返回的 Context 包装对象。
     *         - 原 Context：无需包装时直接返回调用方的 Context。
     */
    public static Context applyThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // 读取 overlay 资源 id（0 表示未指定）。
        TypedArray overlayTa = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        // Index 0 is the only entry in OVERLAY_ATTRS; 0 means no overlay resource was given, and
        // the method then returns the original context.
        int overlayThemeId = overlayTa.getResourceId(0, 0);
        // The overlay id has already been read, so recycling here keeps the array out of the later
        // branches, including the early return.
        overlayTa.recycle();
        // 若已在目标 overlay 中，则避免重复包装。
        boolean sameAsTarget = (context instanceof ContextThemeWrapper) && (((ContextThemeWrapper) context).getThemeResId() == overlayThemeId);
        // 没有 overlay 或当前已在目标 overlay 中：无需包装。
        if (overlayThemeId == 0 || sameAsTarget) return context;
        // 包装原 Context 并以 overlay 资源作为其主题；再叠加属性中指定的主题。
        // The overlay id is kept as the wrapper's theme resource, so a later call on the same
        // wrapper hits the sameAsTarget check and does not wrap again.
        ContextThemeWrapper wrapped = new ContextThemeWrapper(context, overlayThemeId);
        // This read uses no default style, so only attributes written on the node itself or coming
        // from its style count.
        TypedArray ta = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int themeId = ta.getResourceId(0, 0);
        int styleId = ta.getResourceId(1, 0);
        ta.recycle();
        // android:theme wins; the second attribute is used only when the first is absent.
        if (themeId == 0) themeId = styleId;
        // Passing true for force lets the node's theme override values already set by the overlay
        // theme.
        if (themeId != 0) wrapped.getTheme().applyStyle(themeId, true);
        return wrapped;
    }
}
