/*
 * Pauses a MusicNotificationService when Android reports audio focus loss, with the behaviour
 * picked by an action code; only code 0 reacts, and every other code ignores all focus changes.
 */
package app.bridge;

import android.media.AudioManager;

import com.example.peekpro.music.MusicNotificationService;

/**
 * For action 0, the target must be a MusicNotificationService. A mismatch throws ClassCastException.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
   public final int action;
   public final Object target;

   public AudioFocusListener(Object target, int action) {
      this.action = action;

      this.target = target;
   }

   @Override
   public final void onAudioFocusChange(final int focusChange) {
      switch (this.action) {
         case 0:
            final MusicNotificationService musicNotificationService = (MusicNotificationService)this.target;
            // Transient and permanent focus loss both pause; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            // and focus gains match neither branch and change nothing.
            if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
               if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                  musicNotificationService.handlePause();
               }
            } else {
               musicNotificationService.handlePause();
            }
            return;
      }
   }
}
