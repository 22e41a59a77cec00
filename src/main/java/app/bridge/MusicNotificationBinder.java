/*
 * Binder that carries a MusicNotificationService reference, so a client in the same process can
 * reach that instance directly.
 */
package app.bridge;

import android.os.Binder;

import com.example.peekpro.music.MusicNotificationService;

public final class MusicNotificationBinder extends Binder {
   public final MusicNotificationService service;

   public MusicNotificationBinder(MusicNotificationService service) {
      this.service = service;
   }
}
