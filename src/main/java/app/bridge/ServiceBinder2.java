package app.bridge;

import android.os.Binder;

import com.example.peekpro.music.MusicNotificationService;

/**
 * Binder returned to bound clients so they can reach the service instance directly.
 */
public final class ServiceBinder2 extends Binder {
   public final MusicNotificationService service;

   public ServiceBinder2(MusicNotificationService service) {
      super();
      this.service = service;
   }
}
