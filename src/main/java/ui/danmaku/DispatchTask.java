package ui.danmaku;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.ui.danmaku.Danmaku;
import androidx.media3.ui.danmaku.DanmakuController;

import activity.ResultRegistry;
import result.CallbackEntry;
import result.ResultCallback;
import contract.ActivityResult;
import channel.ResultChannel;
import scroll.ScrollListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 按 kind 分派的多用途 Runnable
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object payload;

    /**
     * Both constructors set the same fields. They differ only in the order of arg and payload.
     */
    public DispatchTask(Object target, int arg, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.payload = payload;
    }

    public DispatchTask(Object target, Object payload, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.arg = arg;
    }

    @Override
    public void run() {
        // kind decides how target and payload are cast. A kind that does not match them fails with
        // ClassCastException when run.
        switch (kind) {
            case 0: { // 排序后投递到主线程
                DanmakuScheduler s = (DanmakuScheduler) target;
                DanmakuItem[] arr = DanmakuScheduler.toSortedArray((List<DanmakuItem>) payload);
                int gen = arg;
                // The generation captured before sorting travels with the result, so the
                // main-thread step can spot a stale sort.
                s.mainHandler.post(new DispatchTask(s, gen, arr, 1));
                break;
            }
            case 1: { // main thread handoff
                DanmakuScheduler s = (DanmakuScheduler) target;
                DanmakuItem[] arr = (DanmakuItem[]) payload;
                // A media item change or a cleared view increments generation. A sort started
                // before that is then dropped instead of restoring old items.
                if (s.generation.get() == arg) s.setDanmakus(arr);
                break;
            }
            case 2: { // ListenerSet 事件分发
                CopyOnWriteArraySet set = (CopyOnWriteArraySet) target;
                ListenerSet.Event event = (ListenerSet.Event) payload;
                int what = arg;
                ListenerSet.a(set, what, event);
                break;
            }
            case 3: { // DrmSessionEventListener
                DrmSessionEventListener.EventDispatcher d = (DrmSessionEventListener.EventDispatcher) target;
                DrmSessionEventListener l = (DrmSessionEventListener) payload;
                int w = arg;
                DrmSessionEventListener.EventDispatcher.c(d, l, w);
                break;
            }
            case 4: { // DanmakuController
                DanmakuController c = (DanmakuController) target;
                Danmaku[] arr = (Danmaku[]) payload;
                int which = arg;
                DanmakuController.i(c, which, arr);
                break;
            }
            case 5: { // DanmakuController
                DanmakuController c = (DanmakuController) target;
                List list = (List) payload;
                int from = arg;
                DanmakuController.l(c, list, from);
                break;
            }
            case 6: { // ResultRegistry 结果分发
                ResultRegistry reg = (ResultRegistry) target;
                Object res = ((ActivityResult) payload).value;
                int code = arg;
                // Results for request codes with no registered key are ignored.
                String key = (String) reg.requestCodeToKey.get(code);
                if (key != null) {
                    final CallbackEntry entry = (CallbackEntry) reg.keyToEntry.get(key);
                    ResultCallback callback = entry != null ? entry.callback : null;
                    if (callback == null) {
                        // With no callback, the result is parked in pendingResults under its key.
                        reg.keysWithoutCallback.remove(key);
                        reg.pendingResults.put(key, res);
                    } else {
                        final ResultCallback resultCallback = entry.callback;
                        // remove returns true only once per pending key, so the callback fires at
                        // most once for it.
                        if (reg.pendingKeys.remove(key)) {
                            resultCallback.onResult(res);
                        }
                    }
                }
                break;
            }
            case 7: { // ResultRegistry send failure
                ResultRegistry reg = (ResultRegistry) target;
                IntentSender.SendIntentException e = (IntentSender.SendIntentException) payload;
                int req = arg;
                // A failed IntentSender launch is reported as result code 0 (RESULT_CANCELED),
                // with the exception in the extra.
                Intent intent = new Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e);
                reg.onActivityResult(req, 0, intent);
                break;
            }
            case 8: { // ResultChannel
                ResultChannel c = (ResultChannel) target;
                Object res = payload;
                int req = arg;
                c.dispatcher.dispatch(req, res);
                break;
            }
            // Any kind outside 0 to 8 is treated as a scroll listener.
            default: { // ScrollListener
                ScrollListener l = (ScrollListener) target;
                Bundle args = (Bundle) payload;
                int pct = arg;
                l.onGreatestScrollPercentageIncreased(pct, args);
                break;
            }
        }
    }
}
