/*
 * Hides the soft keyboard for an activity's window, then sets the window to keep the keyboard
 * hidden without resizing and reapplies immersive mode; run() does not read kind.
 */
package app.channel;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.example.selrenix.MainActivity;

public final class HideKeyboardTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final InputMethodManager inputManager;

    public HideKeyboardTask(MainActivity activity, InputMethodManager inputManager, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.inputManager = inputManager;
    }

    @Override
    public final void run() {

// 隐藏虚拟键盘
        View currentFocus = activity.getCurrentFocus();
        // The focused view's window token is used when there is one; otherwise the decor view's
        // token of the same window is used.
        if (currentFocus != null) {
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        } else {
            // 如果没有焦点，尝试隐藏键盘
            inputManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }

        // 设置窗口软输入模式
        activity.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                        android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // 确保沉浸模式保持
        activity.applyImmersiveMode();
    }
}
