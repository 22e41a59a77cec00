/*
 * Binds a Flutter engine to one ExoPlayerManager for as long as the plugin stays attached.
 * Attaching builds the manager first and only then wires the method handler, the event stream and
 * the view factory to it. Detaching unhooks both channels before disposing the manager and
 * clearing the field. Each method call is routed by name to the manager, with its arguments read
 * from the call and defaulted when absent, and is answered by a value, an error, notImplemented or
 * a null success.
 */
package com.example.selrenix.exoplayer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 播放器插件：创建 ExoPlayerManager，在方法通道上提供其公开调用，
 * 在事件通道上发送播放事件，并注册 PlayerView 平台视图
 */
class ExoPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * These three strings are the contract with the Dart side, which must open its channels and
     * its platform view with the same names.
     */
    companion object {
        const val CHANNEL = "com.selrenix/exoplayer"
        const val EVENT_CHANNEL = "com.selrenix/exoplayer_events"
        const val VIEW_TYPE = "com.selrenix/exoplayer_view"

        /**
         * Static for Java callers; it yields null before onAttachedToEngine and after
         * onDetachedFromEngine.
         */
        @JvmStatic
        fun getPlayerManager(plugin: ExoPlayerPlugin): ExoPlayerManager? = plugin.playerManager
    }

    private var playerManager: ExoPlayerManager? = null
    private var channel: MethodChannel? = null
    private var eventChannel: EventChannel? = null

    /**
     * The manager is stored before the method handler is set, so a call routed here while attached
     * never finds playerManager null.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val manager = ExoPlayerManager(binding.applicationContext)
        playerManager = manager
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).also {
            it.setStreamHandler(manager.eventStreamHandler)
        }
        // The view factory receives a Function0 built from this plugin, not the manager object
        // itself; the cast is unchecked, so the compiler does not verify it.
        @Suppress("UNCHECKED_CAST")
        binding.platformViewRegistry.registerViewFactory(
            VIEW_TYPE,
            ExoPlayerSurfaceViewFactory(DeferredFactory(this, 1) as Function0<ExoPlayerManager>)
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        playerManager?.dispose()
        playerManager = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The "dispose" branch below disposes the manager but keeps it referenced, so only
        // detaching makes this NO_PLAYER reply fire.
        val manager = playerManager ?: return result.error("NO_PLAYER", "播放器未创建", null)
        // Absent or null numbers read as 0, so seekTo without a position seeks to 0. Fractions are
        // truncated by toLong and toInt, so 1500.9 becomes 1500.
        fun number(key: String): Number = call.argument<Number>(key) ?: 0
        // Absent flags are false unless a default is passed, as autoPlay and setVideoEnabled do
        // with true.
        fun flag(key: String, default: Boolean = false): Boolean = call.argument<Boolean>(key) ?: default
        @Suppress("UNCHECKED_CAST")
        fun map(key: String): Map<String, Any?>? = call.argument<Map<String, Any?>>(key)
        // The native danmaku calls take the whole argument map; arguments that are not a map
        // become an empty map.
        val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        // Value-returning branches reply and return themselves. A missing url returns BAD_ARGS
        // from inside the argument list, before the manager is called. Header values pass through
        // toString, so a null value arrives as the text "null". Subtitle style defaults are
        // fontSize 1.0, fontWeight 5 and strokeWidth 2, with the rest 0.
        when (call.method) {
            "initialize" -> manager.initialize(
                call.argument<String>("url") ?: return result.error("BAD_ARGS", "url 为空", null),
                map("headers")?.mapValues { it.value.toString() } ?: emptyMap(),
                flag("autoPlay", true),
                flag("allowInsecureSSL"),
                flag("expandBuffer"),
                flag("isLive"),
                map("drmConfig")
            )
            "play" -> manager.play()
            "pause" -> manager.pause()
            "stop" -> manager.stop()
            "dispose" -> manager.dispose()
            "seekTo" -> manager.seekTo(number("position").toLong())
            "setPlaybackSpeed" -> manager.setPlaybackSpeed(number("speed").toFloat())
            "setVolume" -> manager.setVolume(number("volume").toFloat())
            "getCurrentState" -> return result.success(manager.getCurrentState())
            "getVideoTracks" -> return result.success(manager.getVideoTracks())
            "getAudioTracks" -> return result.success(manager.getAudioTracks())
            "getSubtitleTracks" -> return result.success(manager.getSubtitleTracks())
            "setVideoTrack" -> manager.setVideoTrack(number("index").toInt())
            "setAudioTrack" -> manager.setAudioTrack(number("index").toInt())
            "setSubtitleTrack" -> manager.setSubtitleTrack(number("index").toInt())
            "setVideoEnabled" -> manager.setVideoEnabled(flag("enabled", true))
            "addExternalSubtitle" -> manager.addExternalSubtitle(
                call.argument<String>("url") ?: return result.error("BAD_ARGS", "url 为空", null),
                call.argument<String>("mimeType"),
                call.argument<String>("label") ?: "",
                call.argument<String>("language") ?: ""
            )
            "setSubtitleStyle" -> manager.setSubtitleStyle(
                (call.argument<Number>("fontSize") ?: 1.0f).toFloat(),
                (call.argument<Number>("fontWeight") ?: 5).toInt(),
                (call.argument<Number>("strokeWidth") ?: 2f).toFloat(),
                number("paddingH").toInt(),
                number("paddingB").toInt(),
                number("bgOpacity").toFloat()
            )
            "setVideoFitMode" -> manager.setVideoFitMode(number("index").toInt())
            "setForcedMimeType" -> manager.forcedMimeType = call.argument<String>("mimeType")
            "setDanmakuModeEnabled" -> manager.setDanmakuModeEnabled(flag("enabled"))
            "setNativeDanmakuConfig" -> manager.setNativeDanmakuConfig(args)
            "sendNativeDanmaku" -> manager.sendNativeDanmaku(args)
            "beginNativeDanmakuBatch" -> manager.beginNativeDanmakuBatch()
            "appendNativeDanmakuBuckets" -> manager.appendNativeDanmakuBuckets(call.argument<List<*>>("buckets") ?: emptyList<Any>())
            "endNativeDanmakuBatch" -> manager.endNativeDanmakuBatch()
            "clearNativeDanmakuData" -> manager.clearNativeDanmakuData()
            "clearNativeDanmakuScreen" -> manager.clearNativeDanmakuScreen()
            "setPersonOcclusionEnabled" -> manager.setPersonOcclusionEnabled(flag("enabled"))
            else -> return result.notImplemented()
        }
        // Only branches that did not return reach this, so void calls get a null success after the
        // manager call finishes.
        result.success(null)
    }
}
