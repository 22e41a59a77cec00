/*
 * Connects a bound service to the plugin that owns this connection: kind 0 serves a
 * DesktopLyricsPlugin and any other value a MusicNotificationPlugin. On connect it stores the
 * service and sets the plugin's bound flag. It then installs callbacks that send each service
 * action back to the plugin, with a fixed index per action. On disconnect it clears the service
 * reference and the bound flag, but leaves the installed callbacks on the service object.
 */
package app.bridge

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import app.callback.ServiceCallback

class PluginServiceConnection(val owner: Any, val kind: Int) : ServiceConnection { override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { when (kind) { 0 -> {
            Log.d("DesktopLyricsPlugin", "Service connected")
            // The safe cast leaves service null for any other binder type. isBound is still set to
            // true, and the null checks below skip every action assignment.
            val serviceBinder = binder as? DesktopLyricsBinder
            val plugin = owner as DesktopLyricsPlugin
            plugin.service = serviceBinder?.service
            plugin.isBound = true
            // The five invokers differ only by their index, from 0 to 4, one per action.
            plugin.service?.onPlayPauseAction = ChannelActionInvoker(plugin, 0)
            plugin.service?.onNextAction = ChannelActionInvoker(plugin, 1)
            plugin.service?.onPreviousAction = ChannelActionInvoker(plugin, 2)
            plugin.service?.onFavoriteAction = ChannelActionInvoker(plugin, 3)
            plugin.service?.onCloseAction = ChannelActionInvoker(plugin, 4)
        }

        else -> {
            Log.d("MusicNotificationPlugin", "Service connected")
            // Unlike the kind 0 branch, this cast throws ClassCastException for any other binder
            // type.
            val serviceBinder = binder as MusicNotificationBinder
            val plugin = owner as MusicNotificationPlugin
            plugin.service = serviceBinder.service
            plugin.bound = true
            serviceBinder.service.onPlayCallback = PlaybackCallback(plugin, 0)
            serviceBinder.service.onPauseCallback = PlaybackCallback(plugin, 1)
            serviceBinder.service.onNextCallback = PlaybackCallback(plugin, 2)
            serviceBinder.service.onPreviousCallback = PlaybackCallback(plugin, 3)
            serviceBinder.service.onStopCallback = PlaybackCallback(plugin, 4)
            // onSeekCallback takes a ServiceCallback with index 3. The other callbacks take
            // PlaybackCallback indices 0 to 6.
            serviceBinder.service.onSeekCallback = ServiceCallback(plugin, 3)
            serviceBinder.service.onFavoriteCallback = PlaybackCallback(plugin, 5)
            serviceBinder.service.onLyricsCallback = PlaybackCallback(plugin, 6)
        }

    }
} override fun onServiceDisconnected(name: ComponentName?) { when (kind) { 0 -> {
            Log.d("DesktopLyricsPlugin", "Service disconnected")
            val plugin = owner as DesktopLyricsPlugin
            plugin.service = null
            plugin.isBound = false
        }

        else -> {
            Log.d("MusicNotificationPlugin", "Service disconnected")
            val plugin = owner as MusicNotificationPlugin
            plugin.service = null
            plugin.bound = false
        }

    }
} }
