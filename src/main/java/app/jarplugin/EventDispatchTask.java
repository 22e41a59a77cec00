package app.jarplugin;

import J3.r_2;

import Z3.c_2;

import a4.x_2;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

/**
 * The type decides the target's class: 0 is Extract7zPlugin, 1 is the audio dispatcher, and
 * anything else is the video dispatcher.
 */
public final class EventDispatchTask implements Runnable {
    public final int type;
    public final Object target;
    public final String name;
    public final long first;
    public final long second;

    public EventDispatchTask(Object target, String name, long first, long second, int type) {
        this.type = type;
        this.target = target;
        this.name = name;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                r_2 channel = ((Extract7zPlugin) this.target).channel;
                // The Flutter side receives requestId, completed and total. total can be 0 when
                // nothing had a known size.
                channel.a("onExtractProgress", x_2.d(new c_2[]{
                    new c_2("requestId", this.name),
                    new c_2("completed", Long.valueOf(this.first)),
                    new c_2("total", Long.valueOf(this.second))
                }), null);
                break;
            case 1:
                // Types other than 0 pass the name and both longs to the dispatcher unchanged.
                AudioRendererEventListener.EventDispatcher.m((AudioRendererEventListener.EventDispatcher) this.target, this.name, this.first, this.second);
                break;
            default:
                VideoRendererEventListener.EventDispatcher.a((VideoRendererEventListener.EventDispatcher) this.target, this.name, this.first, this.second);
                break;
        }
    }
}
