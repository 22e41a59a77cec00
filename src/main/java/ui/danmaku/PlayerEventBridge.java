/*
 * Forwards player callbacks to the scheduler. Play-state changes resync without a position change,
 * discontinuities such as seeks resync with one, and speed changes go straight to the view. A
 * media item transition other than a repeat wipes every item through onMediaItemChanged.
 */
package ui.danmaku;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;

/**
 * 播放器事件监听器：切换媒体项时清空弹幕，其余事件同步播放状态
 */
public final class PlayerEventBridge implements Player.Listener {
    public final DanmakuScheduler scheduler;

    public PlayerEventBridge(DanmakuScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        scheduler.updateFromPlayer(false);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        scheduler.updateFromPlayer(false);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        // Passing true makes updateFromPlayer check whether the new position left the loaded
        // window.
        scheduler.updateFromPlayer(true);
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        // A repeat restarts the same item, so its danmaku are kept.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            return;
        }
        scheduler.onMediaItemChanged();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        DanmakuView view = scheduler.view;
        // No window work is done here; only the view's speed changes.
        if (view != null) view.setPlaybackSpeed(playbackParameters.speed);
    }
}
