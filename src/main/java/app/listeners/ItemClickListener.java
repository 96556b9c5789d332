package app.listeners;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/**
 * 列表/下拉项点击监听器。
 *
 * 把用户选择的字符串写入 EditText。
 *
 * 关于分支号，参见 {@link #mode}。
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * 逻辑分支编号；{@code mode=0} 与 default 分支行为相同。
     */
    public final int mode;
    /** 点击某项后，把该项对应的列表项列表的元素写入该输入框。 */
    public final EditText textField;
    /** 允许的最大展示数量（若 position 越界则忽略点击）。 */
    public final int limit;
    /** 预先构建好的下拉项文本列表。 */
    public final String[] choices;

    /**
     * limit bounds the clickable positions and should not exceed choices.length, or indexing
     * throws.
     */
    public ItemClickListener(int limit, EditText text, String[] ss, int mode) {
        this.mode = mode;
        this.textField = text;
        this.limit = limit;
        this.choices = ss;
    }

    /**
     * 点击某个列表项时的回调。
     *
     * <p>根据 {@link #mode} 决定把 {@link #choices} 中 position 对应的字符串写入 {@link #textField}。
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position at or beyond limit is ignored, and the field is left unchanged.
        boolean isWithinList = position < limit;

        // Both branches are identical, so mode has no effect on what is written.
        switch (mode) {
            case 0 -> {
                if (isWithinList) {
                    String value = choices[position];
                    textField.setText(value);
                }
            }
            default -> {
                if (isWithinList) {
                    String value = choices[position];
                    textField.setText(value);
                }
            }
        }
    }
}
