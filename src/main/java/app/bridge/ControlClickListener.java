/*
 * Routes taps on the overlay's control buttons to the lyrics service. Each button gets its own
 * listener, told apart by an index fixed at construction. Every branch first plays the service's
 * press animation on the button. It then either toggles overlay state held on the service (the
 * panel's visibility, or the lock flag and its icon) or runs one of the service's stored
 * ChannelActionInvoker callbacks, which forward the event over the method channel. A callback that
 * is still null on the service is skipped without error.
 */
package app.bridge;

import android.view.View;
import android.widget.ImageView;

import com.example.peekpro.R;
import com.example.peekpro.music.DesktopLyricsService;

public final class ControlClickListener implements View.OnClickListener {
    /**
     * 0 toggles the panel, 1 to 4 are previous, play/pause, next and favorite, 5 toggles the lock,
     * and any other value closes. These indices are not ChannelActionInvoker's action codes:
     * play/pause is 2 here but 0 there.
     */
    public final int index;
    public final DesktopLyricsService service;
    public final ImageView button;

    public ControlClickListener(DesktopLyricsService service, ImageView button, int index) {
        this.index = index;
        this.service = service;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.index) {
            case 0: {
                DesktopLyricsService.animatePress(this.button);
                // The flag flips even when there is no panel view. A panel that is present is
                // shown if the old value was false, and otherwise hidden with GONE so it takes no
                // layout space.
                boolean wasVisible = this.service.panelVisible;
                this.service.panelVisible = !wasVisible;
                View panel = this.service.panelView;
                if (panel != null) {
                    panel.setVisibility(!wasVisible ? View.VISIBLE : View.GONE);
                }
                return;
            }
            case 1: {
                DesktopLyricsService.animatePress(this.button);
                ChannelActionInvoker action = this.service.onPreviousAction;
                if (action != null) {
                    action.invoke();
                }
                return;
            }
            case 2: {
                DesktopLyricsService.animatePress(this.button);
                ChannelActionInvoker action = this.service.onPlayPauseAction;
                if (action != null) {
                    action.invoke();
                }
                return;
            }
            case 3: {
                DesktopLyricsService.animatePress(this.button);
                ChannelActionInvoker action = this.service.onNextAction;
                if (action != null) {
                    action.invoke();
                }
                return;
            }
            case 4: {
                DesktopLyricsService.animatePress(this.button);
                ChannelActionInvoker action = this.service.onFavoriteAction;
                if (action != null) {
                    action.invoke();
                }
                return;
            }
            case 5: {
                DesktopLyricsService.animatePress(this.button);
                // XOR with true toggles the lock. The icon is looked up in the overlay on each
                // tap, not cached. If the overlay or the icon is missing, only the flag changes:
                // for example, locked true becomes false with no visible change.
                this.service.isLocked ^= true;
                View root = this.service.overlayView;
                ImageView icon;
                if (root != null) {
                    icon = root.findViewById(R.id.iv_lock);
                } else {
                    icon = null;
                }
                if (icon != null) {
                    icon.setImageResource(this.service.isLocked ? R.drawable.ic_desktop_lock : R.drawable.ic_desktop_unlock);
                }
                return;
            }
            default: {
                DesktopLyricsService.animatePress(this.button);
                ChannelActionInvoker action = this.service.onCloseAction;
                if (action != null) {
                    action.invoke();
                }
                return;
            }
        }
    }
}
