package app.bridge;

import android.media.AudioManager;

import audio.AudioFocusBridge;
import com.example.peekpro.music.MusicNotificationService;

/**
 * For action 0, the target must be a MusicNotificationService. For any other action, it must be an
 * AudioFocusBridge. A mismatch throws ClassCastException.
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
         default:
            final AudioFocusBridge focusBridge = (AudioFocusBridge)target;
            // After a permanent loss, focus is abandoned before Dart is told. Every focus change,
            // including gains, is forwarded as its raw code.
            if (focusChange == -1) {
               focusBridge.abandonFocus();
            }
            focusBridge.sendEvent("onAudioFocusChanged", focusChange);
            return;
      }
   }
}
