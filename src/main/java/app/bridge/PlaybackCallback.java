/*
 * Turns a media control action into a call from native code to Dart over the plugin's
 * MethodChannel, using an integer action code fixed at construction. Codes 0 to 5 send onPlay,
 * onPause, onNext, onPrevious, onStop and onFavorite; any other code sends onShowLyrics. Each
 * branch logs first, then sends with no arguments and no result callback. Exceptions thrown while
 * sending are logged through AppLog and swallowed, and every branch returns Unit.INSTANCE, so the
 * caller sees the same outcome whether or not the send worked.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import android.util.Log;

import app.log.AppLog;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class PlaybackCallback implements Function0 {
   /**
    * Picks the Dart method; values outside 0 to 5 are not rejected but go to the default branch.
    */
   public final int action;
   /**
    * Its channel is read on each invoke rather than copied at construction, so a callback created
    * before the plugin attaches still uses the channel set later.
    */
   public final MusicNotificationPlugin plugin;

   public PlaybackCallback(MusicNotificationPlugin plugin, int action) {
      this.action = action;

      this.plugin = plugin;
   }

   /**
    * Implements raw Function0, so the return type is Object; the Unit result signals only that the
    * call finished.
    */
   @Override
   public final Object invoke() {
      switch (this.action) {
         case 0:
            Log.d("MusicNotificationPlugin", "onPlayCallback triggered, invoking Dart onPlay");
            try {
               MethodChannel methodChannel = this.plugin.channel;
               // A null channel means onAttachedToEngine has not run yet; the thrown
               // UninitializedPropertyAccessException is a RuntimeException, so the catch below
               // logs it instead of letting it escape.
               if (methodChannel == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("channel");
                  throw null;
               }
               // The null Result callback discards Dart's reply, so a missing Dart handler or a
               // Dart-side error is never reported here and never reaches the catch.
               methodChannel.invokeMethod("onPlay", null, null);
            }
            catch(final Exception exception) {
               // getMessage can be null, and that null is passed to AppLog as it is.
               final String message = exception.getMessage();
               AppLog.logError("Error invoking onPlay: ", message, "MusicNotificationPlugin");
            }
            return Unit.INSTANCE;
         case 1:
            Log.d("MusicNotificationPlugin", "onPauseCallback triggered, invoking Dart onPause");
            try {
               MethodChannel methodChannel = this.plugin.channel;
               if (methodChannel == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("channel");
                  throw null;
               }
               methodChannel.invokeMethod("onPause", null, null);
            }
            catch(final Exception exception) {
               final String message = exception.getMessage();
               AppLog.logError("Error invoking onPause: ", message, "MusicNotificationPlugin");
            }
            return Unit.INSTANCE;
         case 2:
            Log.d("MusicNotificationPlugin", "onNextCallback triggered, invoking Dart onNext");
            try {
               MethodChannel methodChannel = this.plugin.channel;
               if (methodChannel == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("channel");
                  throw null;
               }
               methodChannel.invokeMethod("onNext", null, null);
            }
            catch(final Exception exception) {
               final String message = exception.getMessage();
               AppLog.logError("Error invoking onNext: ", message, "MusicNotificationPlugin");
            }
            return Unit.INSTANCE;
         case 3:
            Log.d("MusicNotificationPlugin", "onPreviousCallback triggered, invoking Dart onPrevious");
            try {
               MethodChannel methodChannel = this.plugin.channel;
               if (methodChannel == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("channel");
                  throw null;
               }
               methodChannel.invokeMethod("onPrevious", null, null);
            }
            catch(final Exception exception) {
               final String message = exception.getMessage();
               AppLog.logError("Error invoking onPrevious: ", message, "MusicNotificationPlugin");
            }
            return Unit.INSTANCE;
         case 4:
            Log.d("MusicNotificationPlugin", "onStopCallback triggered, invoking Dart onStop");
            try {
               MethodChannel methodChannel = this.plugin.channel;
               if (methodChannel == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("channel");
                  throw null;
               }
               methodChannel.invokeMethod("onStop", null, null);
            }
            catch(final Exception exception) {
               final String message = exception.getMessage();
               AppLog.logError("Error invoking onStop: ", message, "MusicNotificationPlugin");
            }
            return Unit.INSTANCE;
         case 5:
            Log.d("MusicNotificationPlugin", "onFavoriteCallback triggered");
            try {
               MethodChannel methodChannel = this.plugin.channel;
               if (methodChannel == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("channel");
                  throw null;
               }
               methodChannel.invokeMethod("onFavorite", null, null);
            }
            catch(final Exception exception) {
               final String message = exception.getMessage();
               AppLog.logError("Error invoking onFavorite: ", message, "MusicNotificationPlugin");
            }
            return Unit.INSTANCE;
         // Handles action 6 and any other unlisted code, including negative values.
         default:
            Log.d("MusicNotificationPlugin", "onShowLyricsCallback triggered");
            try {
               MethodChannel methodChannel = this.plugin.channel;
               if (methodChannel == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("channel");
                  throw null;
               }
               methodChannel.invokeMethod("onShowLyrics", null, null);
            }
            catch(final Exception exception) {
               final String message = exception.getMessage();
               AppLog.logError("Error invoking onShowLyrics: ", message, "MusicNotificationPlugin");
            }
            return Unit.INSTANCE;
      }
   }
}
