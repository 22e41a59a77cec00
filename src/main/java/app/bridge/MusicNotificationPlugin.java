/*
 * Bridges a Flutter MethodChannel to MusicNotificationService. Dart calls arrive in onMethodCall,
 * which starts and binds the service, pushes metadata, playback, favorite and lyrics state into
 * it, or stops it. onAttachedToEngine must run first, because it sets the context and channel that
 * every other path reads; if either is still null, an UninitializedPropertyAccessException is
 * thrown. This class never assigns the service field a non-null value, so until it is set from
 * outside, update calls skip the service but still answer success. Detaching from the engine
 * removes the handler and then stops the service.
 */
package app.bridge;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import tasks.ArtworkLoadTask;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.example.peekpro.music.MusicNotificationService;

import java.util.Objects;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

public final class MusicNotificationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
   /**
    * Set in onAttachedToEngine; PlaybackCallback reads it to send control events back to Dart.
    */
   public MethodChannel channel;
   public Context context;
   /**
    * startService binds only while this is false, and stopPlayerService acts only while it is
    * true; this class reads it and clears it but never sets it to true.
    */
   public boolean bound;
   /**
    * Cleared by stopPlayerService; every update case checks it for null and leaves the service
    * untouched when it is null.
    */
   public MusicNotificationService service;
   /**
    * bindService and unbindService must receive this same instance, or the unbind does not match
    * the earlier bind.
    */
   public final PluginServiceConnection connection = new PluginServiceConnection(this, 1);

   /**
    * Unbinds before stopping, because a service that still has a client bound with
    * BIND_AUTO_CREATE is not destroyed by stopService alone. When bound is false it does nothing,
    * so a second stopService or a detach after a stop has no effect.
    */
   public final void stopPlayerService() {
      if(bound) {
         Log.d("MusicNotificationPlugin", "Unbinding and stopping service");
         Context ctx = this.context;
         if(ctx == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
            throw null;
         } else {
            ctx.unbindService(this.connection);
            // Cleared straight after unbinding, so later Dart calls find no service and skip it
            // instead of updating an instance that is being stopped.
            this.bound = false;
            this.service = null;
            ctx = this.context;
            if(ctx == null) {
               Intrinsics.throwUninitializedPropertyAccessException("context");
               throw null;
            } else {
               Intent intent = new Intent(ctx, MusicNotificationService.class);
               ctx = this.context;
               if(ctx == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("context");
                  throw null;
               } else {
                  ctx.stopService(intent);
               }
            }
         }
      }
   }

   @Override
   public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Objects.requireNonNull(binding, "binding");
      Context applicationContext = binding.getApplicationContext();
      Objects.requireNonNull(applicationContext, "getApplicationContext(...)");
      this.context = applicationContext;
      // The Dart side must open a channel with exactly this name, or its calls never reach this
      // handler.
      this.channel = new MethodChannel(binding.getBinaryMessenger(), "com.example.peekpro/music_notification");
      this.channel.setMethodCallHandler(this);
   }

   @Override
   public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
      Objects.requireNonNull(binding, "binding");
      MethodChannel methodChannel = this.channel;
      if(methodChannel != null) {
         methodChannel.setMethodCallHandler(null);
         // The handler is removed before the service is stopped, so Dart calls sent after detach
         // are no longer dispatched here.
         this.stopPlayerService();
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("channel");
         throw null;
      }
   }

   /**
    * Every recognised method replies success(true), even when no service is set and nothing
    * changed; an unknown or null method name falls through to notImplemented at the end.
    */
   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      Objects.requireNonNull(call, "call");
      String method = call.method;
      if(method != null) {
         switch(method) {
         case "startService": {
            // Skipped while bound, so a repeated startService neither starts nor binds again but
            // still returns true.
            if(!this.bound) {
               Log.d("MusicNotificationPlugin", "Starting and binding service");
               Context ctx = this.context;
               if(ctx == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("context");
                  throw null;
               }

               Intent intent = new Intent(ctx, MusicNotificationService.class);
               ctx = this.context;
               if(ctx == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("context");
                  throw null;
               }

               // Starting before binding makes it a started service, which stays alive after the
               // client unbinds until stopService is called.
               ctx.startService(intent);
               ctx = this.context;
               if(ctx == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("context");
                  throw null;
               }

               // Binding completes asynchronously, and the connection is notified later, not
               // during this call.
               ctx.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
            }

            result.success(true);
            return;
         }
         case "updateMetadata": {
            // Missing string arguments become empty strings, so the metadata never holds null; an
            // empty artworkUrl means no artwork is loaded.
            String value = call.argument("title");
            String title = value;
            if(value == null) {
               title = "";
            }

            value = call.argument("artist");
            String artist = value;
            if(value == null) {
               artist = "";
            }

            value = call.argument("album");
            String album = value;
            if(value == null) {
               album = "";
            }

            value = call.argument("artworkUrl");
            String artworkUrl = value;
            if(value == null) {
               artworkUrl = "";
            }

            // The Flutter standard codec delivers Dart ints as Integer or Long depending on their
            // size, so the value is read as Number; a missing duration becomes 0 ms.
            Number durationValue = call.argument("duration");
            long duration;
            if(durationValue != null) {
               duration = durationValue.longValue();
            } else {
               duration = 0L;
            }

            // Title, artist and duration are also stored on the service fields; album goes only
            // into the session metadata.
            MusicNotificationService notificationService = this.service;
            if(notificationService != null) {
               notificationService.title = title;
               notificationService.artist = artist;
               notificationService.duration = duration;
               String message = "updateMetadata: " + title + " - " + artist + ", duration=" + duration + " ms";
               Log.d("MusicNotification", message);
               MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
               metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
               metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
               metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
               metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
               // The task receives this same builder and runs on the service's coroutine scope;
               // setMetadata below does not wait for it, so the first metadata may lack artwork.
               if(artworkUrl.length() > 0) {
                  // load the artwork in the background and attach it to the metadata
                  BuildersKt.launch(notificationService.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ArtworkLoadTask(notificationService, artworkUrl, metadata));
               }

               MediaSessionCompat mediaSession = notificationService.mediaSession;
               if(mediaSession != null) {
                  // A bound service whose mediaSession is null throws
                  // UninitializedPropertyAccessException here, unlike a null service, which is
                  // skipped.
                  mediaSession.setMetadata(metadata.build());
                  notificationService.updateNotification();
               } else {
                  Intrinsics.throwUninitializedPropertyAccessException("mediaSession");
                  throw null;
               }
            }

            result.success(true);
            return;
         }
         case "setBuffering": {
            Number positionValue = call.argument("position");
            long position;
            if(positionValue != null) {
               position = positionValue.longValue();
            } else {
               position = 0L;
            }

            MusicNotificationService notificationService = this.service;
            if(notificationService != null) {
               // Buffering reuses the supplied position, or 0 when it is absent; no playing flag
               // is read in this case.
               notificationService.updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, position);
            }

            result.success(true);
            return;
         }
         case "updateFavoriteState": {
            // A missing flag counts as false, so updateFavoriteState with no argument clears the
            // favorite mark.
            Boolean favoriteValue = call.argument("isFavorite");
            boolean isFavorite;
            if(favoriteValue != null) {
               isFavorite = favoriteValue;
            } else {
               isFavorite = false;
            }

            MusicNotificationService notificationService = this.service;
            if(notificationService != null) {
               notificationService.isFavorite = isFavorite;
               String message = "updateFavoriteState: " + isFavorite;
               Log.d("MusicNotification", message);
               notificationService.updateNotification();
            }

            result.success(true);
            return;
         }
         case "updateLyricsState": {
            Boolean showingValue = call.argument("isShowing");
            boolean isShowing;
            if(showingValue != null) {
               isShowing = showingValue;
            } else {
               isShowing = false;
            }

            MusicNotificationService notificationService = this.service;
            if(notificationService != null) {
               notificationService.isLyricsShowing = isShowing;
               String message = "updateLyricsState: " + isShowing;
               Log.d("MusicNotification", message);
               notificationService.updateNotification();
            }

            result.success(true);
            return;
         }
         case "stopService": {
            this.stopPlayerService();
            result.success(true);
            return;
         }
         case "updatePlaybackState": {
            Boolean playingValue = call.argument("isPlaying");
            boolean isPlaying;
            if(playingValue != null) {
               isPlaying = playingValue;
            } else {
               isPlaying = false;
            }

            Number positionValue = call.argument("position");
            long position;
            if(positionValue != null) {
               position = positionValue.longValue();
            } else {
               position = 0L;
            }

            // Only two states are possible: a missing or false flag reports PAUSED. Example:
            // isPlaying=true and position=42000 give updatePlaybackState(STATE_PLAYING, 42000).
            int state;
            if(isPlaying) {
               state = PlaybackStateCompat.STATE_PLAYING;
            } else {
               state = PlaybackStateCompat.STATE_PAUSED;
            }

            MusicNotificationService notificationService = this.service;
            if(notificationService != null) {
               notificationService.updatePlaybackState(state, position);
            }

            result.success(true);
            return;
         }
         }
      }

      // Reached for unknown method names and when call.method is null.
      result.notImplemented();
   }
}
