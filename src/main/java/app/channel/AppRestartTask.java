/*
 * Runs one of two UI actions on an activity, picked by kind. Kind 0 relaunches the app's launch
 * activity in a fresh task and then exits the process. Any other kind reapplies the activity's
 * immersive mode.
 */
package app.channel;

import android.content.Intent;

import com.example.selrenix.MainActivity;

public final class AppRestartTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public AppRestartTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // 以新的任务栈重新启动应用，然后结束当前进程
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                // A null launch intent passes a null component to makeRestartActivityTask.
                activity.startActivity(Intent.makeRestartActivityTask(launchIntent != null
                        ? launchIntent.getComponent() : null));
                Runtime.getRuntime().exit(0);
                return;
            }
            default:
                activity.applyImmersiveMode();
                return;
        }
    }
}
