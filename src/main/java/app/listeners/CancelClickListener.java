/*
 * Closes the dialog it is attached to whenever one of its buttons is clicked, by calling cancel on
 * it.
 */
package app.listeners;

import android.content.DialogInterface;

/**
 * 对话框或选择界面的“取消”按钮点击监听器。
 *
 * 该类把多种“只关闭弹窗，不执行额外动作”的按钮逻辑统一为一个实现。
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    /** 分支号，区分调用来源；各分支行为相同。 */
    public final int mode;

    /**
     * Any int is accepted as the mode; values outside 0 to 13 take the default branch, which also
     * cancels.
     */
    public CancelClickListener(int mode) {
        this.mode = mode;
    }

    /**
     * 点击回调：不做业务处理，仅取消弹窗。
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button index which is not read, so positive, negative and neutral buttons all behave
        // alike.
        switch (mode) {
            case 0 -> dialog.cancel();
            case 1 -> dialog.cancel();
            case 2 -> dialog.cancel();
            case 3 -> dialog.cancel();
            case 4 -> dialog.cancel();
            case 5 -> dialog.cancel();
            case 6 -> dialog.cancel();
            case 7 -> dialog.cancel();
            case 8 -> dialog.cancel();
            case 9 -> dialog.cancel();
            case 10 -> dialog.cancel();
            case 11 -> dialog.cancel();
            case 12 -> dialog.cancel();
            case 13 -> dialog.cancel();
            default -> dialog.cancel();
        }
    }
}
