package app.bridge;

import android.media.AudioManager;

import com.example.peekpro.music.MusicNotificationService;

/**
 * For action 0, the target must be a MusicNotificationService. A mismatch throws ClassCastException.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
   public final int action;
   public final Object target;

   public AudioFocusListener(Object obj, int action) {
      this.action = action;

      this.target = obj;
   }

   @Override
   public final void onAudioFocusChange(final int focusChange) {
      final int action = this.action;
      final Object target = this.target;
      switch (action) {
         case 0:
            final MusicNotificationService musicNotificationService = (MusicNotificationService)target;
            int noneState = MusicNotificationService.STATE_NONE;
            // -2: transient focus loss, -1: permanent focus loss
            if (focusChange != -2) {
               if (focusChange == -1) {
                  musicNotificationService.handlePause();
               }
            } else {
               musicNotificationService.handlePause();
            }
            return;
      }
   }
}
