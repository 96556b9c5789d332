/*
 * Supplies a dismiss callback whose body is empty, so closing the dialog triggers no further work
 * here.
 */
package app.listeners;

import android.content.DialogInterface;

/**
 * 对话框关闭监听器。
 *
 * 各分支在对话框关闭时均无需额外处理。
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    /** 分支号，区分调用来源。 */
    public final int mode;
    /** 对话框所属对象（PulseEchoSonarMainActivity 或 androidx.fragment.app 中的对象）。 */
    public final Object owner;

    /**
     * Both arguments are only stored; owner may be of any type.
     */
    public DismissListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * 关闭回调：无需处理。
     */
    @Override
    public final void onDismiss(DialogInterface dialog) {
    }
}
