/*
 * Hosts the Flutter UI and answers its platform calls. configureFlutterEngine creates the main,
 * import, service and image channels, gives each a ChannelCallHandler, registers the plugins and
 * starts the embedded Python runtime. handleMethodCall dispatches by method name. Slow work such
 * as spider runs and album scans goes to the shared cached executor, and those tasks post their
 * replies back to the main thread through mainHandler. Signing and envelope keys come from
 * AndroidKeyStore, with a SharedPreferences fallback. Shared .py/.js files wait in pendingPaths
 * until the import listener is ready. finish() and the onDestroy cleanup only go ahead after the
 * exit call sets its flags.
 */
package com.example.selrenix

import com.example.selrenix.exoplayer.ExoPlayerPlugin
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.bridge.DesktopLyricsPlugin
import app.bridge.MusicAudioEffectsPlugin
import app.bridge.MusicNotificationPlugin
import app.channel.ActivationBindingKeys
import app.channel.ChannelCallHandler
import app.channel.DanmakuPathCallback
import app.channel.ProxyHandler
import app.channel.PythonTask
import app.jarplugin.Extract7zPlugin
import app.jarplugin.JarLoaderPlugin
import app.jarplugin.PhpPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import android.app.PictureInPictureParams
import android.app.SearchManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.core.content.FileProvider
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.ryanheise.audioservice.AudioService
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal
import kotlin.system.exitProcess
import com.selrenix.thunder.ThunderPlugin

class MainActivity : FlutterActivity() {
    /**
     * Assigned in configureFlutterEngine. onUserLeaveHint and the delayed callback in
     * unlockImeInImmersive both use it, so they need the engine to be configured first.
     */
    lateinit var methodChannel: MethodChannel
    /**
     * Null until configureFlutterEngine runs. flushPendingPaths treats null as not ready and keeps
     * the paths queued.
     */
    var importChannel: MethodChannel? = null
    /**
     * Unbounded cached pool shared by the background branches below. Those branches reply through
     * mainHandler rather than calling result from the worker thread.
     */
    @JvmField val executor = Executors.newCachedThreadPool()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Paths waiting for delivery on the import channel. enqueuePaths skips entries already
     * waiting, and flushPendingPaths drains the list in one batch.
     */
    @JvmField val pendingPaths = ArrayList<String>()
    /**
     * While false, flushPendingPaths leaves every queued path in place instead of sending it.
     */
    @JvmField var importListenerReady = false
    /**
     * Set only by the exit branch. onDestroy stops the proxy and audio service and ends the
     * process only when this is true.
     */
    var exitRequested = false
    var finishAllowed = false  // 允许 finish() 的标志位，仅由 exit 调用设置

    /**
     * While finishAllowed is false, every call is logged and dropped and the activity stays alive.
     * Only the exit branch opens the gate before calling finish.
     */
    override fun finish() {
        if (finishAllowed) {
            super.finish()
        } else {
            // 静默拒绝，只记录日志，不抛出任何异常
            Log.w("MainActivity", "拒绝非预期的 finish() 调用（可能来自 JAR 爬虫代码）")
        }
    }

    /**
     * Dispatches a Flutter method call by name. Synchronous branches answer result before
     * returning. Executor branches answer later from the main thread. Early returns answer first,
     * so each call still gets one reply, and unknown names get notImplemented.
     */
    fun handleMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "openDirectory" -> {
                // A null or blank path answers false without touching the file system.
                val path = call.argument<String>("path")
                if (path.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                try {
                    val dir = File(path)
                    if (!dir.exists()) {
                        // A missing directory is created so the provider has a real target. The
                        // mkdirs result is not checked.
                        dir.mkdirs()
                    }

                    // The authority must match a FileProvider declared as <packageName>.provider.
                    // A directory outside its configured roots makes this throw, which the catch
                    // reports as OPEN_DIRECTORY_ERROR.
                    val uri = FileProvider.getUriForFile(
                        this,
                        "${packageName}.provider",
                        dir
                    )

                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        // The directory MIME type asks a file manager to show the folder. The read
                        // and write grants let the chosen app use the content URI.
                        setDataAndType(uri, "vnd.android.document/directory")
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                    // Launches only when some activity resolves the intent. Otherwise it answers
                    // false rather than letting startActivity throw.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(Intent.createChooser(intent, "打开目录"))
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                } catch (e: Exception) {
                    result.error("OPEN_DIRECTORY_ERROR", e.message, null)
                }
            }
            "pythonCall" -> {
                try {
                    val functionName = call.argument<String>("function") ?: ""
                    // Arguments that are not a map become an empty map, so the key filter below
                    // still works.
                    val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()

                    // 移除 function 参数，剩下的是传递给 Python 函数的参数
                    val pythonArgs = arguments.filterKeys { it != "function" }

                    // 获取 Python 模块
                    val py = Python.getInstance()
                    // The test module is looked up on every call. Failures here fall through to
                    // the outer catch and come back as PYTHON_ERROR.
                    val pythonModule = py.getModule("test")

                    // 调用对应的 Python 函数
                    when (functionName) {
                        "get_python_version" -> {
                            try {
                                // The version field is fixed text. The version string actually
                                // returned by Python travels as version_info.
                                val versionInfo = pythonModule.callAttr("get_python_version").toString()
                                result.success(
                                    mapOf(
                                        "version" to "Python 已加载",
                                        "version_info" to versionInfo,
                                        "platform" to "Android"
                                    )
                                )
                            } catch (e: Exception) {
                                result.error("PYTHON_ERROR", "获取版本信息失败: ${e.message}", null)
                            }
                        }
                        else -> {
                            // Any other function name is rejected here, including the empty name
                            // produced when the argument is missing.
                            result.error("UNKNOWN_FUNCTION", "Unknown Python function: $functionName", null)
                        }
                    }
                } catch (e: Exception) {
                    result.error("PYTHON_ERROR", e.message, null)
                }
            }
            "testSpider" -> {
                // Runs validation and then the init, homeContent and categoryContent steps on the
                // executor. A failing step is logged and skipped, so the later steps still run,
                // and one combined reply is posted at the end.
                executor.execute {
                    try {
                        val arguments = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
                        val jarPath = arguments["jarPath"] as? String ?: ""
                        
                        var jarData: ByteArray? = null
                        if (arguments.containsKey("jarData")) {
                            // A ByteArray is used as is. A String is encoded with Kotlin's default
                            // UTF-8. Any other type leaves jarData null, so jarPath is used
                            // instead.
                            jarData = when (val data = arguments["jarData"]) {
                                is ByteArray -> data
                                is String -> data.toByteArray()
                                else -> null
                            }
                        }

                        var jarKey = ""
                        var apiClassName = ""

                        val py = Python.getInstance()
                        val moduleName = "test"

                        System.err.println("加载模块: $moduleName")
                        val pythonModule = py.getModule(moduleName)

                        // 验证 JAR 文件并获取密钥
                        println("验证 JAR 文件并获取密钥...")
                        
                        // 传递 jarData 或 jarPath，有 jarData 就优先传递 jarData
                        val validatedJarInfo = if (jarData != null) {
                            // 使用 jarData
                            pythonModule.callAttr("get_jar_key", arrayOf<Any?>(null), mapOf("content" to jarData))
                        } else {
                            // 使用 jarPath
                            pythonModule.callAttr("get_jar_key", jarPath)
                        }
                        
                        // A missing success entry counts as failure. The reply is still a success
                        // map carrying failed=true, so Dart receives the message rather than an
                        // error.
                        val success = validatedJarInfo.get("success")?.toBoolean() ?: false
                        if (!success) {
                            println("JAR 文件验证失败")
                            mainHandler.post { result.success(
                                mapOf(
                                    "textOutputOrError" to "JAR 文件验证失败",
                                    "errorMessage" to "JAR 文件验证失败",
                                    "failed" to true
                                )
                            ) }
                            // Returning here skips every later step. The failure reply is already
                            // posted, so the final post never runs.
                            return@execute
                        }
                        jarKey = validatedJarInfo.get("jarKey")?.toString() ?: ""
                        apiClassName = validatedJarInfo.get("apiClass")?.toString() ?: ""
                        println("JAR 验证成功，jarKey: $jarKey, apiClassName: $apiClassName")
                        
                        var init: String? = null
                        var homeContent: String? = null
                        var categoryContent: String? = null
                        
                        // 执行 init 函数
                        val keyParamValue = if (jarData != null) arrayOf<Any?>(null) else jarPath
                        // The same kwargs map is passed unchanged to all three apiContent calls.
                        val kwargs = linkedMapOf<String, Any>()
                        kwargs["extend"] = ""
                        kwargs["jar"] = jarData ?: ""
                        
                        try {
                            val initResult = pythonModule.callAttr(
                                "apiContent",
                                keyParamValue,
                                jarKey,
                                "init",
                                kwargs
                            )
                            
                            val initMap = initResult.asMap()
                            // The result is read as a map, and its keys are compared through
                            // toString. The step's text is kept only when the success entry is
                            // true, so a failed step leaves init null.
                            val initSuccess = initMap.entries.firstOrNull { it.key.toString() == "success" }?.value?.toBoolean() ?: false
                            if (initSuccess) {
                                init = initMap.entries.firstOrNull { it.key.toString() == "result" }?.value?.toString() ?: ""
                            }
                        } catch (e: Exception) {
                            println("执行 init 函数异常: ${e.message}")
                        }

                        // 执行 homeContent 函数
                        try {
                            // homeContent passes null and true as two extra positional arguments
                            // after kwargs.
                            val homeContentResult = pythonModule.callAttr(
                                "apiContent",
                                keyParamValue,
                                jarKey,
                                "homeContent",
                                kwargs,
                                null,
                                true
                            )
                            
                            val homeContentMap = homeContentResult.asMap()
                            val homeContentSuccess = homeContentMap.entries.firstOrNull { it.key.toString() == "success" }?.value?.toBoolean() ?: false
                            if (homeContentSuccess) {
                                homeContent = homeContentMap.entries.firstOrNull { it.key.toString() == "result" }?.value?.toString() ?: ""
                            }
                        } catch (e: Exception) {
                            println("执行 homeContent 函数异常: ${e.message}")
                        }
                        
                        // 执行 categoryContent 函数
                        try {
                            // categoryContent puts a fixed argument array in the slot where
                            // homeContent passed null; the trailing true is the same as before.
                            val categoryContentResult = pythonModule.callAttr(
                                "apiContent",
                                keyParamValue,
                                jarKey,
                                "categoryContent",
                                kwargs,
                                arrayOf("FengMi", 1, false, mapOf("type" to "电影")),
                                true
                            )
                            
                            val categoryContentMap = categoryContentResult.asMap()
                            val categorySuccess = categoryContentMap.entries.firstOrNull { it.key.toString() == "success" }?.value?.toBoolean() ?: false
                            if (categorySuccess) {
                                categoryContent = categoryContentMap.entries.firstOrNull { it.key.toString() == "result" }?.value?.toString() ?: ""
                            }
                        } catch (e: Exception) {
                            println("执行 categoryContent 函数异常: ${e.message}")
                        }

                        // A section is added only for a step that produced text. Each section is a
                        // header, the result and a blank line. If every step failed the text is
                        // empty, and successAll is still true because this point was reached.
                        val output = StringBuilder()
                        // 添加 init 结果
                        if (init != null) {
                            output.appendLine("Init 结果:")
                            output.appendLine(init)
                            output.appendLine()
                        }

                        // 添加 homeContent 结果
                        if (homeContent != null) {
                            output.appendLine("Home Content 结果:")
                            output.appendLine(homeContent)
                            output.appendLine()
                        }
                        
                        // 添加 categoryContent 结果
                        if (categoryContent != null) {
                            output.appendLine("Category Content 结果:")
                            output.appendLine(categoryContent)
                            output.appendLine()
                        }

                        // 返回结果
                        mainHandler.post { result.success(
                            mapOf(
                                "jarKey" to jarKey,
                                "apiClassName" to apiClassName,
                                "init" to init,
                                "categoryContent" to categoryContent,
                                "homeContent" to homeContent,
                                "textOutputOrError" to output.toString(),
                                "successAll" to true
                            )
                        ) }

                    } catch (e: Exception) {
                        println("执行测试异常: ${e.message}")
                        // Errors outside the per-step catches, such as a failed module load or key
                        // lookup, end the run with PYTHON_ERROR.
                        mainHandler.post { result.error("PYTHON_ERROR", e.message, null) }
                    }
                }
            }
            "executeCode" -> {
                try {
                    val code = call.argument<String>("code") ?: ""
                    // Empty code is rejected before Python is touched.
                    if (code.isEmpty()) {
                        result.error("INVALID_CODE", "代码不能为空", null)
                        return
                    }

                    // 获取 Python 模块
                    val py = Python.getInstance()
                    val pythonModule = py.getModule("test")
                    
                    // 调用 Python 的 execute_code 函数
                    val executeResult = pythonModule.callAttr("execute_code", code)
                    // Whatever execute_code returns is turned into a string and trimmed.
                    // Exceptions are also answered as success with an error text, so Dart never
                    // sees an error result for this method.
                    val output = executeResult.toString()

                    result.success(
                        mapOf(
                            "textOutputOrError" to output.trim()
                        )
                    )

                } catch (e: Exception) {
                    result.success(
                        mapOf(
                            "textOutputOrError" to "执行错误: ${e.message ?: e.toString()}"
                        )
                    )
                }
            }
            "prepareProxySpider" -> {
                // Validates the jar the way testSpider does, registers its key and class with
                // ProxyHandler, and answers with the proxy port. Every validation gap answers null
                // rather than an error.
                executor.execute {
                    try {
                        println("Android: Python 初始化成功")

                        // The cast is unchecked. A non-map argument gives null, and an empty map
                        // is treated the same way, answering null.
                        val args = call.arguments as? Map<String, Any>
                        if (args == null || args.isEmpty()) {
                            println("Android: 参数解析失败")
                            mainHandler.post { result.success(null) }
                            return@execute
                        }

                        val jarPath = args["jarPath"]?.toString() ?: ""
                        // jarData is left untyped. Here it goes to get_jar_key as the second
                        // positional argument, with null as the first, instead of as a keyword.
                        val jarData = args["jarData"]

                        val py = Python.getInstance()
                        val moduleName = "test"

                        println("加载模块: $moduleName")
                        val pythonModule = py.getModule(moduleName)

                        // 验证 JAR 文件并获取密钥
                        println("验证 JAR 文件并获取密钥...")
                        
                        // 传递 jarData 或 jarPath，有 jarData 就优先传递 jarData
                        val validatedJarInfo = if (jarData != null) {
                            // 使用 jarData
                            pythonModule.callAttr("get_jar_key", null, jarData)
                        } else {
                            // 使用 jarPath
                            pythonModule.callAttr("get_jar_key", jarPath)
                        }
                        
                        val success = validatedJarInfo.get("success")?.toBoolean() ?: false
                        if (!success) {
                            println("Android: JAR 文件验证失败")
                            mainHandler.post { result.success(null) }
                            return@execute
                        }
                        
                        val jarKey = validatedJarInfo.get("jarKey")?.toString() ?: ""
                        val apiClassName = validatedJarInfo.get("apiClass")?.toString() ?: ""
                        
                        // Registration happens only when both the key and the class name are
                        // non-empty.
                        if (jarKey.isEmpty() || apiClassName.isEmpty()) {
                            println("Android: JAR 验证返回信息不完整")
                            mainHandler.post { result.success(null) }
                            return@execute
                        }

                        println("Android: 开始注册站点")
                        ProxyHandler.registerSite(jarKey, apiClassName)
                        println("Android: 注册站点成功")

                        // The port is read after registration and returned together with the key
                        // and class name.
                        val port = ProxyHandler.port

                        val proxyMap = mapOf(
                            "port" to port,
                            "jarKey" to jarKey,
                            "apiClassName" to apiClassName
                        )

                        mainHandler.post { result.success(proxyMap) }

                    } catch (e: Exception) {
                        println("执行测试异常: ${e.message}")
                        mainHandler.post { result.error("PYTHON_ERROR", e.message, null) }
                    }
                }
            }
            "getProxyPort" -> {
                result.success(ProxyHandler.port)
            }
            // 启动期请求交给后台线程执行
            "secureStartupPost" -> {
                val rawQ = call.argument<String>("q") ?: ""
                // The timeout defaults to 8000 ms. Any numeric type sent from Dart is widened to
                // Long.
                val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 8000L
                // The reply is left to SecureStartupPostTask, which receives the query, the
                // timeout, this activity and result.
                executor.execute(SecureStartupPostTask(rawQ, timeoutMs, this, result))
            }
            "exit" -> {
                // Both flags must be set before finish(). finishAllowed lets the override reach
                // super.finish, and exitRequested makes the later onDestroy clean up and end the
                // process. Replying after finish still works, because finish only schedules the
                // destruction.
                exitRequested = true
                finishAllowed = true   // 授权本次 finish()
                finish()
                result.success(true)
            }
            "linkVerifySettings" -> {
                // The package: URI points both settings screens at this app.
                val packageUri = Uri.parse("package:$packageName")
                try {
                    // API 31+ (Android 12+) 直接跳转「默认打开」设置页
                    // 更低版本通过 ComponentName 定位系统设置中的对应页面
                    val intent = when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                            Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS, packageUri)
                        }
                        else -> {
                            // Older releases address a settings activity by explicit class name.
                            // If that class cannot be started, the catch opens the generic app
                            // details screen instead.
                            Intent(Intent.ACTION_MAIN, packageUri).setClassName(
                                "com.android.settings",
                                "com.android.settings.applications.InstalledAppOpenByDefaultActivity"
                            )
                        }
                    }
                    startActivity(intent)
                } catch (e: Throwable) {
                    // 降级：打开通用应用详情页
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
                }
                // Answers null once either the primary screen or the fallback screen has been
                // started.
                result.success(null)
            }
            "restartApp" -> {
                // The delay defaults to 1000 ms. result is answered at once, before the delayed
                // restart runs.
                val delay = call.argument<Int>("delay") ?: 1000
                Handler(Looper.getMainLooper()).postDelayed({
                    // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task. The current
                    // process is killed right after startActivity.
                    val restartIntent = Intent(this, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                               Intent.FLAG_ACTIVITY_NEW_TASK or
                               Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(restartIntent)
                    android.os.Process.killProcess(android.os.Process.myPid())
                }, delay.toLong())
                result.success(true)
            }
            "scanAlbumVideos" -> {
                // The MediaStore scan runs off the main thread. Its rows, or ALBUM_SCAN_ERROR, are
                // posted back to the main thread.
                executor.execute {
                    try {
                        val response = queryVideoMedia()
                        mainHandler.post { result.success(response) }
                    } catch (e: Exception) {
                        mainHandler.post { result.error("ALBUM_SCAN_ERROR", e.message, null) }
                    }
                }
            }
            "setPipAutoEnterEnabled" -> {
                // Auto-enter needs API 31. On older releases nothing changes, but the call still
                // answers null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val autoEnable = call.argument<Boolean>("autoEnable") ?: false
                    val params = PictureInPictureParams.Builder()
                        .setAutoEnterEnabled(autoEnable)
                        .build()
                    setPictureInPictureParams(params)
                }
                result.success(null)
            }
            "bgp" -> {
                // 启动凭证：由 NativeBootGuard 签发
                try {
                    // The argument keys and local names do not line up one to one (buildNonce,
                    // stateDigest, binding). The values are passed positionally, so their order
                    // must match issueTicket's parameters. Missing values become empty strings.
                    val grantNonce = call.argument<String>("buildNonce") ?: ""
                    val grantDigest = call.argument<String>("grantDigest") ?: ""
                    val stateNonce = call.argument<String>("stateDigest") ?: ""
                    val sourceDigest = call.argument<String>("binding") ?: ""
                    val ticket = NativeBootGuard.issueTicket(this, grantNonce, grantDigest, stateNonce, sourceDigest)
                    result.success(ticket)
                } catch (e: Throwable) {
                    // Catching Throwable means errors as well as exceptions come back as bgp_err.
                    result.error("bgp_err", e.message, null)
                }
            }
            "bgap" -> {
                // 应用证明材料：由 NativeBootGuard 提供
                try {
                    val material = NativeBootGuard.appProofMaterial(this)
                    result.success(material)
                } catch (e: Throwable) {
                    result.error("bgap_err", e.message, null)
                }
            }
            "music" -> {
                // 收集参数
                val title = call.argument<String>("title")
                // The title is sent under both the generic query extra and the media-title extra.
                // Artist and album are added only when supplied.
                val action = "android.intent.action.MEDIA_SEARCH"
                val searchIntent = Intent(action).apply {
                    // 标准搜索参数
                    putExtra(SearchManager.QUERY, title)
                    putExtra(MediaStore.EXTRA_MEDIA_TITLE, title)
                    // 可选：艺术家 / 专辑
                    call.argument<String>("artist")?.let {
                        putExtra(MediaStore.EXTRA_MEDIA_ARTIST, it)
                    }
                    call.argument<String>("album")?.let {
                        putExtra(MediaStore.EXTRA_MEDIA_ALBUM, it)
                    }
                    addCategory(Intent.CATEGORY_DEFAULT)
                }

                // The intent is resolved before launching, so a missing handler returns false
                // instead of throwing. Any exception during launch also returns false.
                fun tryStart(intent: Intent): Boolean {
                    return try {
                        val matches = this.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        if (matches != null) {
                            this.startActivity(intent)
                            true
                        } else false
                    } catch (e: Throwable) {
                        false
                    }
                }

                // 先尝试 MEDIA_SEARCH，没有应用响应时改用 MEDIA_PLAY_FROM_SEARCH 再试
                if (tryStart(searchIntent)) {
                    result.success(true)
                } else {
                    // The same intent object is reused with only its action swapped, so all extras
                    // are kept. The array holds one action, but the loop would try more in order.
                    val fallbackActions = arrayOf(
                        "android.media.action.MEDIA_PLAY_FROM_SEARCH"
                    )
                    var ok = false
                    for (fallbackAction in fallbackActions) {
                        try {
                            searchIntent.action = fallbackAction
                            if (tryStart(searchIntent)) { ok = true; break }
                        } catch (e: Throwable) { /* 忽略异常继续尝试下一个 */ }
                    }
                    // Answers false when no fallback action resolved to an app.
                    result.success(ok)
                }
            }
            "exitImmersiveMode" -> {
                // 解除 FLAG_ALT_FOCUSABLE_IM
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                // 恢复窗口可调整大小以响应键盘（SOFT_INPUT_ADJUST_RESIZE）
                window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                )
                
                val decorView: View = this.window.decorView
                // Unlike applyImmersiveMode, this only shows the bars. The bar behavior set
                // earlier is left unchanged.
                val controller = WindowInsetsControllerCompat(this.window, decorView)
                
                // 519：全部系统栏类型
                controller.show(519)
                
                result.success(true)
            }
            "lockImeInImmersive" -> {
                // hideSoftInputFromWindow needs a window token. It uses the focused view's token,
                // or the decor view's token when nothing has focus.
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val focused = currentFocus
                if (focused != null) inputMethodManager.hideSoftInputFromWindow(focused.windowToken, 0)
                else inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
                
                // adjustNothing 并始终隐藏软键盘
                window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                )
                // FLAG_ALT_FOCUSABLE_IM 使窗口不与输入法交互
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                )

                // 应用沉浸式模式
                applyImmersiveMode()
                // 延迟再次隐藏软键盘
                mainHandler.postDelayed({ inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0) }, 300L)

                result.success(true)
            }
            "unlockImeInImmersive" -> {
                // 清除 FLAG_ALT_FOCUSABLE_IM
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                // 恢复 adjustResize
                window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                )
                // 重新应用沉浸模式
                applyImmersiveMode()
                // 延迟 120ms 执行后续处理
                mainHandler.postDelayed({ 
                    // After 120 ms this asks Dart to run its own exitImmersiveMode handler. It
                    // relies on methodChannel being set by configureFlutterEngine.
                    methodChannel.invokeMethod("exitImmersiveMode", null, null) 
                }, 120L)
                result.success(true)
            }
            "enterImmersiveMode" -> {
                // 直接通过IMM检测并隐藏
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Same steps as lockImeInImmersive: hide the keyboard, stop resizing and IME
                // interaction, hide the bars, then hide the keyboard again 300 ms later with
                // whatever view has focus by then.
                val focused = currentFocus
                if (focused != null) inputMethodManager.hideSoftInputFromWindow(focused.windowToken, 0)
                else inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)

                // adjustNothing 并始终隐藏软键盘
                window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                )
                // FLAG_ALT_FOCUSABLE_IM 使窗口不与输入法交互
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                )
                // 应用沉浸模式
                applyImmersiveMode()
                // 延迟再次隐藏软键盘
                mainHandler.postDelayed({ inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0) }, 300L)

                result.success(true)
            }
            "back" -> {
                // Moves the app to the background by launching the home screen instead of
                // finishing. A plain finish would be dropped by the override while finishAllowed
                // is false.
                val intent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                result.success(null)
            }
            "getActivationBindingPublicKey" -> {
                // 优先使用 AndroidKeyStore 中的密钥，失败时回退到 SharedPreferences 保存的密钥
                val keys = getOrCreateKeyPair(
                    purposes = KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    alias = "selrenix_activation_binding_v1"
                ) ?: loadOrCreateActivationKeyPair(
                    privateName = "private_key_pkcs8",
                    publicName = "public_key_x509"
                )
                // The result is the DER-encoded public key in Base64 without line breaks. It is
                // empty when neither the key store nor the preference fallback produced a key.
                val result_ = keys?.publicKey?.encoded?.let { Base64.encodeToString(it, Base64.NO_WRAP) }.orEmpty()
                result.success(result_)
            }
            "signActivationBinding" -> {
                val payload = call.argument<String>("payload").orEmpty()
                result.success(signActivationBinding(payload))
            }
            "getResponseEnvelopePublicKey" -> {
                result.success(getResponsePublicKey())
            }
            "getSourceConfigBindingPublicKey" -> {
                // Same pattern as the activation key, but with its own alias and preference names,
                // so the two key pairs stay independent.
                val keys = getOrCreateKeyPair(
                    purposes = KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    alias = "selrenix_source_config_binding_v1"
                ) ?: loadOrCreateActivationKeyPair(
                    privateName = "source_config_private_key_pkcs8",
                    publicName = "source_config_public_key_x509"
                )
                val result_ =
                    keys?.publicKey?.encoded?.let { Base64.encodeToString(it, Base64.NO_WRAP) }.orEmpty()
                result.success(result_)
            }
            "signSourceConfigBinding" -> {
                val payload = call.argument<String>("payload").orEmpty()
                // A blank payload or a missing key gives an empty string. Otherwise the result is
                // a SHA256withRSA signature over the UTF-8 payload, in Base64 without wrapping.
                val signature = if (payload.isBlank()) {
                    ""
                } else {
                    val keys = getOrCreateKeyPair(
                        purposes = KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                        alias = "selrenix_source_config_binding_v1"
                    ) ?: loadOrCreateActivationKeyPair(
                        privateName = "source_config_private_key_pkcs8",
                        publicName = "source_config_public_key_x509"
                    )
                    if (keys == null) "" else runCatching {
                        val signer = Signature.getInstance("SHA256withRSA")
                        signer.initSign(keys.privateKey)
                        signer.update(payload.toByteArray(Charsets.UTF_8))
                        Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
                    }.getOrDefault("")
                }
                result.success(signature)
            }
            "decryptOpaqueEnvelope" -> {
                // If any of the five inputs is blank, the result is empty plaintext and no key is
                // loaded.
                val nonce = call.argument<String>("nonce").orEmpty()
                val wrappedKey = call.argument<String>("wrappedKey").orEmpty()
                val cipherText = call.argument<String>("cipherText").orEmpty()
                val tag = call.argument<String>("tag").orEmpty()
                val requestBinding = call.argument<String>("requestBinding").orEmpty()
                val plain = if (
                    nonce.isBlank() ||
                    wrappedKey.isBlank() ||
                    cipherText.isBlank() ||
                    tag.isBlank() ||
                    requestBinding.isBlank()
                ) {
                    ""
                } else {
                    // Uses the same alias and preference names as getResponsePublicKey, so only
                    // data encrypted to that exported key can be opened.
                    val keys = getOrCreateKeyPair(
                        purposes = KeyProperties.PURPOSE_DECRYPT,
                        alias = "selrenix_response_envelope_v1"
                    ) ?: loadOrCreateActivationKeyPair(
                        privateName = "response_private_key_pkcs8",
                        publicName = "response_public_key_x509"
                    )
                    if (keys == null) "" else runCatching {
                        // OAEP uses SHA-1 for both the digest and MGF1, which matches the SHA-1
                        // digest enabled on the key store key. The unwrapped bytes become the AES
                        // key, so their length decides between AES-128, AES-192 and AES-256.
                        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
                        rsa.init(
                            Cipher.DECRYPT_MODE,
                            keys.privateKey,
                            OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
                        )
                        val sessionKey = rsa.doFinal(Base64.decode(wrappedKey, Base64.DEFAULT))
                        val encrypted = Base64.decode(cipherText, Base64.DEFAULT)
                        val authTag = Base64.decode(tag, Base64.DEFAULT)
                        // The JCE GCM cipher expects the tag appended to the ciphertext, so the
                        // separately sent tag is joined on. For example, 40 ciphertext bytes and a
                        // 16-byte tag give a 56-byte input and a 128-bit tag length.
                        val combined = ByteArray(encrypted.size + authTag.size)
                        System.arraycopy(encrypted, 0, combined, 0, encrypted.size)
                        System.arraycopy(authTag, 0, combined, encrypted.size, authTag.size)
                        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
                        gcm.init(
                            Cipher.DECRYPT_MODE,
                            SecretKeySpec(sessionKey, "AES"),
                            GCMParameterSpec(authTag.size * 8, Base64.decode(nonce, Base64.DEFAULT))
                        )
                        // requestBinding is authenticated as associated data. A mismatch, a bad
                        // tag or a wrong key makes doFinal throw, which runCatching turns into an
                        // empty string.
                        gcm.updateAAD(requestBinding.toByteArray(Charsets.UTF_8))
                        String(gcm.doFinal(combined), Charsets.UTF_8)
                    }.getOrDefault("")
                }
                result.success(plain)
            }
            "biliSendCommAntifraud" -> {
                try {
                    // Ids arrive as Number because Dart may send either Int or Long. Each is
                    // widened with toLong before being stored as a long extra, and missing ones
                    // default to 0.
                    val actionValue = call.argument<Int>("action") ?: 0
                    val oid = call.argument<Number>("oid") ?: 0L
                    val typeValue = call.argument<Int>("type") ?: 0
                    val rpid = call.argument<Number>("rpid") ?: 0L
                    val root = call.argument<Number>("root") ?: 0L
                    val parent = call.argument<Number>("parent") ?: 0L
                    val ctime = call.argument<Number>("ctime") ?: 0L
                    val commentText = call.argument<String>("comment_text") ?: ""
                    val pictures = call.argument<String>("pictures")
                    val sourceId = call.argument<String>("source_id") ?: ""
                    val uid = call.argument<Number>("uid") ?: 0L
                    val cookies = call.argument<List<String>>("cookies") ?: emptyList()
                    // 将评论信息转交给外部反诈检测应用
                    val intent = Intent()
                    // An explicit component targets a single external app. If it cannot be
                    // started, startActivity throws and the catch answers false.
                    intent.component = ComponentName(
                        "icu.freedomIntrovert.biliSendCommAntifraud",
                        "icu.freedomIntrovert.biliSendCommAntifraud.ByXposedLaunchedActivity"
                    )
                    intent.putExtra("action", actionValue)
                    intent.putExtra("oid", oid.toLong())
                    intent.putExtra("type", typeValue)
                    intent.putExtra("rpid", rpid.toLong())
                    intent.putExtra("root", root.toLong())
                    intent.putExtra("parent", parent.toLong())
                    intent.putExtra("ctime", ctime.toLong())
                    intent.putExtra("comment_text", commentText)
                    if (pictures != null) {
                        intent.putExtra("pictures", pictures)
                    }
                    intent.putExtra("source_id", sourceId)
                    intent.putExtra("uid", uid.toLong())
                    intent.putStringArrayListExtra("cookies", ArrayList(cookies))
                    startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    // 启动失败（如未安装该应用）时回复 false
                    result.success(false)
                }
            }
            "getStableMachineId" -> {
                // Takes the first source that yields a usable value, in the order Android ID, DRM
                // device id, legacy serial. Each source adds its own prefix, so equal raw values
                // from different sources hash differently.
                val rawIdentity = readAndroidIdIdentity()
                    ?: readKeystoreDeviceIdentity()
                    ?: readLegacySerialIdentity()
                if (rawIdentity == null) {
                    result.success("")
                } else {
                    // The result is the SHA-256 of the prefixed UTF-8 identity as 64 lowercase hex
                    // characters. It is an empty string when no source qualified.
                    val digest = MessageDigest
                        .getInstance("SHA-256")
                        .digest(rawIdentity.toByteArray(Charsets.UTF_8))
                        .joinToString("") { byte -> "%02x".format(byte) }
                    result.success(digest)
                }
            }
            "loadPythonSpider" -> executor.execute(PythonTask(call, this, result, 0))
            "callPythonSpider" -> executor.execute(PythonTask(call, this, result, 1))
            else -> result.notImplemented()
        }
    }

    /**
     * Lists external MediaStore videos, newest modification first. Only rows whose file exists on
     * disk are returned, and each path appears once.
     */
    fun queryVideoMedia(): ArrayList<Map<String, Any?>> {
        val resolver = contentResolver
        val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        // RELATIVE_PATH exists only from API 29, so it is added to the projection only there. On
        // older releases its column index is -1 and the rebuilt-path fallback never applies.
        val projection = arrayOf(
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        ) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(MediaStore.Video.Media.RELATIVE_PATH) else emptyArray()
        val sortOrder = "${MediaStore.Video.Media.DATE_MODIFIED} DESC"
        val items = ArrayList<Map<String, Any?>>()
        val seenPaths = HashSet<String>()

        resolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            // Optional columns use getColumnIndex, so a missing column gives -1 and a default
            // value. The id and name columns must exist, or the lookup throws.
            val dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndex(MediaStore.Video.Media.SIZE)
            val modifiedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)
            val bucketColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
            val relativePathColumn = cursor.getColumnIndex(MediaStore.Video.Media.RELATIVE_PATH)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val displayName = cursor.getString(nameColumn) ?: ""
                val relativePath = if (relativePathColumn >= 0) cursor.getString(relativePathColumn) else null
                val bucketName = if (bucketColumn >= 0) cursor.getString(bucketColumn) else null
                var filePath = if (dataColumn >= 0) cursor.getString(dataColumn) else null
                // When DATA is empty, the path is rebuilt as external storage root plus
                // RELATIVE_PATH plus the display name with no separator. For example,
                // Movies/Clips/ and a.mp4 give <root>/Movies/Clips/a.mp4.
                if ((filePath == null || filePath.isBlank()) && !relativePath.isNullOrBlank() && displayName.isNotBlank()) {
                    filePath = File(Environment.getExternalStorageDirectory(), "$relativePath$displayName").absolutePath
                }
                val resolvedFile = filePath?.let(::File)
                val normalizedPath = resolvedFile?.takeIf { it.exists() }?.absolutePath
                // Rows without an existing file are skipped. seenPaths.add returns false for a
                // repeated path, so the first row seen, the newest, wins.
                if (normalizedPath.isNullOrBlank() || !seenPaths.add(normalizedPath)) continue

                // Size falls back to the file length when the column is missing or null.
                // DATE_MODIFIED is in seconds and is scaled to milliseconds, so 5 becomes 5000.
                val size = if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) cursor.getLong(sizeColumn) else resolvedFile?.length() ?: 0L
                val modifiedAt = if (modifiedColumn >= 0 && !cursor.isNull(modifiedColumn)) cursor.getLong(modifiedColumn) * 1000L else 0L

                // A null bucket gets a fixed fallback label. contentUri is the collection URI with
                // the row id appended.
                items.add(mapOf(
                    "id" to id,
                    "path" to normalizedPath,
                    "name" to displayName,
                    "size" to size,
                    "modifiedAt" to modifiedAt,
                    "bucketName" to (bucketName ?: "相册"),
                    "contentUri" to ContentUris.withAppendedId(collection, id).toString()
                ))
            }
        }
        return items
    }

    /**
     * Exports the envelope public key in Base64 without wrapping, or an empty string when no key
     * could be obtained. decryptOpaqueEnvelope looks up the matching private key with the same
     * alias and names.
     */
    fun getResponsePublicKey(): String {
        val keys = getOrCreateKeyPair(
            purposes = KeyProperties.PURPOSE_DECRYPT,
            alias = "selrenix_response_envelope_v1"
        ) ?: loadOrCreateActivationKeyPair(
            privateName = "response_private_key_pkcs8",
            publicName = "response_public_key_x509"
        )
        return keys?.publicKey?.encoded?.let { Base64.encodeToString(it, Base64.NO_WRAP) }.orEmpty()
    }

    /**
     * Fallback key source used when the key store fails. Keys live as Base64 PKCS#8 and X.509
     * strings in a private preferences file under the given names, so each name pair holds an
     * independent key pair.
     */
    fun loadOrCreateActivationKeyPair(
        privateName: String,
        publicName: String
    ): ActivationBindingKeys? {
        // 1. 优先读取 SharedPreferences 中保存的密钥对
        val existing = runCatching {
            val preferences = getSharedPreferences("selrenix_activation_binding", MODE_PRIVATE)
            val privateValue = preferences.getString(privateName, null)
            val publicValue = preferences.getString(publicName, null)
            // If either value is missing, there is no stored key. A decode or parse failure also
            // gives null, which leads to regeneration that overwrites both entries.
            if (privateValue.isNullOrBlank() || publicValue.isNullOrBlank()) {
                null
            } else {
                val factory = KeyFactory.getInstance("RSA")
                ActivationBindingKeys(
                    factory.generatePublic(
                        X509EncodedKeySpec(Base64.decode(publicValue, Base64.DEFAULT))
                    ),
                    factory.generatePrivate(
                        PKCS8EncodedKeySpec(Base64.decode(privateValue, Base64.DEFAULT))
                    )
                )
            }
        }.getOrNull()
        if (existing != null) return existing

        // 2. 不存在或读取失败时生成新的 RSA 密钥对并保存
        return runCatching {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA)
            // 2048-bit RSA, the same size as the key store keys.
            generator.initialize(2048)
            val generated = generator.generateKeyPair()
            // apply writes in the background. The generated pair is returned at once, whether or
            // not the write has finished.
            getSharedPreferences("selrenix_activation_binding", MODE_PRIVATE).edit()
                .putString(privateName, Base64.encodeToString(generated.private.encoded, Base64.NO_WRAP))
                .putString(publicName, Base64.encodeToString(generated.public.encoded, Base64.NO_WRAP))
                .apply()
            ActivationBindingKeys(generated.public, generated.private)
        }.getOrNull()
    }

    /**
     * Returns the key store entry under alias, creating a 2048-bit RSA pair with the given
     * purposes on first use. Any failure returns null, so callers fall back to preferences. An
     * existing entry is returned as is, whatever purposes it was created with.
     */
    fun getOrCreateKeyPair(purposes: Int, alias: String): ActivationBindingKeys? {
        return runCatching {
            // The key store must be loaded before entries can be read or created.
            val keyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
            val existingEntry = keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            if (existingEntry != null) {
                return@runCatching ActivationBindingKeys(
                    existingEntry.certificate.publicKey,
                    existingEntry.privateKey
                )
            }
            val startDate = GregorianCalendar()
            // The self-signed certificate is valid from now for 50 years, and its serial is fixed
            // at 1. The subject takes the part of the alias after the last underscore, so
            // selrenix_response_envelope_v1 gives v1.
            val endDate = GregorianCalendar().apply { add(Calendar.YEAR, 50) }
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA,
                "AndroidKeyStore"
            )
            val specBuilder = KeyGenParameterSpec.Builder(alias, purposes)
                .setKeySize(2048)
                .setDigests(
                    KeyProperties.DIGEST_SHA1,
                    KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA512
                )
                .setCertificateSubject(X500Principal("CN=SelreNix ${alias.substringAfterLast('_')}"))
                .setCertificateSerialNumber(BigInteger.ONE)
                .setCertificateNotBefore(startDate.time)
                .setCertificateNotAfter(endDate.time)
            // Padding follows the purpose: PKCS#1 for signing keys, OAEP for decryption keys.
            // These match SHA256withRSA and the OAEP cipher used above, and a key store key
            // refuses any padding it was not created with.
            if ((purposes and KeyProperties.PURPOSE_SIGN) != 0) {
                specBuilder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            }
            if ((purposes and KeyProperties.PURPOSE_DECRYPT) != 0) {
                specBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            }
            generator.initialize(specBuilder.build())
            generator.generateKeyPair()
            // The new pair is read back from the store, so the public key comes from the stored
            // certificate, just as for an existing entry.
            val createdEntry = keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            createdEntry?.let {
                ActivationBindingKeys(
                    it.certificate.publicKey,
                    it.privateKey
                )
            }
        }.getOrNull()
    }

    /**
     * Signs the UTF-8 payload with SHA256withRSA using the activation key and returns Base64
     * without wrapping. A blank payload, a missing key or a signing failure all give an empty
     * string.
     */
    fun signActivationBinding(payload: String): String {
        if (payload.isBlank()) return ""
        val keys = getOrCreateKeyPair(
            purposes = KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
            alias = "selrenix_activation_binding_v1"
        ) ?: loadOrCreateActivationKeyPair(
            privateName = "private_key_pkcs8",
            publicName = "public_key_x509"
        )
        if (keys == null) return ""
        return runCatching {
            val signer = Signature.getInstance("SHA256withRSA")
            signer.initSign(keys.privateKey)
            signer.update(payload.toByteArray(Charsets.UTF_8))
            Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
        }.getOrDefault("")
    }

    /**
     * Normalizes ANDROID_ID, then rejects it if it is short, all zeros, a single repeated
     * character, or one of a few fixed values. A value that passes is returned with the aid:
     * prefix, and any exception gives null.
     */
    private fun readAndroidIdIdentity(): String? = runCatching {
        val androidId = normalizeAlphanumeric(
            Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID
            )
        )
        if (androidId.isVariedString() &&
            androidId != "9774D56D682E549C" &&
            androidId != "UNKNOWN" &&
            androidId != "ANDROIDID"
        ) "aid:$androidId" else null
    }.getOrNull()

    /**
     * Reads the DRM device unique id through reflection, hex-encodes and normalizes it, and
     * returns it with a drm: prefix when it passes isVariedString. Any failure along the way
     * returns null.
     */
    private fun readKeystoreDeviceIdentity(): String? {
        var drm: Any? = null
        return try {
            drm = Class.forName("android.media.MediaDrm")
                .getConstructor(UUID::class.java)
                .newInstance(WIDEVINE_UUID)
            val propertyName = Class.forName("android.media.MediaDrm")
                .getField("PROPERTY_DEVICE_UNIQUE_ID")
                .get(null) as String
            val value = Class.forName("android.media.MediaDrm")
                .getMethod("getPropertyByteArray", String::class.java)
                .invoke(drm, propertyName) as? ByteArray
            // Each byte becomes two hex digits, so bytes 0x0A 0xFF give 0aff, which normalization
            // turns into 0AFF.
            val drmId = value?.joinToString("") { "%02x".format(it) }?.let(::normalizeAlphanumeric)
            if (drmId?.isVariedString() == true) "drm:$drmId" else null
        } catch (e: Throwable) {
            null
        } finally {
            // The DRM object is released in finally whether or not the read succeeded. Errors
            // during release are ignored.
            runCatching {
                drm?.javaClass?.getMethod("release")?.invoke(drm)
            }
        }
    }

    private fun readLegacySerialIdentity(): String? {
        // The serial is read only below API 26. Newer releases return null without touching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return null
        return runCatching {
            @Suppress("DEPRECATION")
            val legacySerial = normalizeAlphanumeric(Build.SERIAL)
            if (!legacySerial.isVariedString() || legacySerial == "UNKNOWN" || legacySerial == "SERIAL" || legacySerial == "BUILDUNKNOWN") null
            else "ser:$legacySerial"
        }.getOrNull()
    }

    /**
     * Null becomes an empty string. Otherwise the value is trimmed, uppercased with Locale.US so
     * the result does not depend on the device locale, and stripped of every character outside
     * A-Z0-9, so " ab-12 " becomes AB12.
     */
    fun normalizeAlphanumeric(value: String?): String {
        return value
            ?.trim()
            ?.uppercase(Locale.US)
            ?.replace(Regex("[^A-Z0-9]"), "")
            .orEmpty()
    }

    // 至少 8 位、不全为 0 且包含不止一种字符
    fun String.isVariedString(): Boolean {
        // 00000000 fails the zero check, AAAAAAAA fails the distinct-character check, and A1A1A1A1
        // passes.
        if (length < 8) return false
        if (all { it == '0' }) return false
        return toSet().size > 1
    }

    // 注册 MainActivity 的通道与各插件
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Each channel gets its own ChannelCallHandler, built with this activity and a different
        // integer.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        methodChannel = MethodChannel(messenger, "com.selrenix/main")
        methodChannel.setMethodCallHandler(ChannelCallHandler(this, 3))
        importChannel = MethodChannel(messenger, "com.selrenix/import").also {
            it.setMethodCallHandler(ChannelCallHandler(this, 0))
        }
        MethodChannel(messenger, "com.selrenix/service").setMethodCallHandler(ChannelCallHandler(this, 1))
        MethodChannel(messenger, "com.selrenix/image").setMethodCallHandler(ChannelCallHandler(this, 2))
        // ProxyHandler's callback wraps methodChannel, so this must come after the channel is
        // created.
        ProxyHandler.flutterCallback = DanmakuPathCallback(this, methodChannel)
        // Python is started once per process. The isStarted check avoids a second start when the
        // engine is configured again.
        if (!Python.isStarted()) Python.start(AndroidPlatform(this))

        // 插件注册：每个插件一行
        flutterEngine.plugins.add(JarLoaderPlugin())
        flutterEngine.plugins.add(PhpPlugin())
        flutterEngine.plugins.add(Extract7zPlugin())
        // ThunderPlugin registers through its own static entry point with this activity, unlike
        // the plugins added by instance.
        ThunderPlugin.registerWith(flutterEngine, this)
        flutterEngine.plugins.add(MusicNotificationPlugin())
        flutterEngine.plugins.add(MusicAudioEffectsPlugin())
        flutterEngine.plugins.add(DesktopLyricsPlugin())
        flutterEngine.plugins.add(ExoPlayerPlugin())
    }

    /**
     * Initializes the app singleton, registers lifecycle callbacks, queues any script shared
     * through the launch intent, and on API 28+ lets the window extend into the display cutout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MainActivity", "开始初始化 TVBox App 兼容层")
        
        // 获取 TVBox App 实例，并在 Application 上注册 Activity 生命周期回调
        Log.d("TVBox-App", "App.init() 被调用")
        TvBoxApp.getInstance()
        application.registerActivityLifecycleCallbacks(AppLifecycleCallbacks())
        Log.d("TVBox-App", "ActivityLifecycleCallbacks 已注册")
        
        Log.d("MainActivity", "TVBox App 兼容层初始化完成")

        // 接收外部分享或打开的脚本文件
        enqueuePaths(extractSharedPaths(intent))

        // 允许内容延伸到刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent. Its shared paths are queued
        // and sent if the import listener is ready.
        setIntent(intent)
        enqueuePaths(extractSharedPaths(intent))
    }

    // 画中画模式变化时通知 Flutter
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // A new channel object named floating is created on each change and carries the new mode
        // as a boolean.
        val engine = flutterEngine!!
        MethodChannel(engine.dartExecutor.binaryMessenger, "floating")
            .invokeMethod("onPipChanged", isInPictureInPictureMode, null)
    }

    // 用户离开应用（如按 Home 键）时通知 Flutter
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Uses methodChannel, so it relies on configureFlutterEngine having run.
        methodChannel.invokeMethod("onUserLeaveHint", null, null)
    }

    /**
     * Only a destroy started by exit stops the proxy and the audio service and ends the process.
     * Each stop has its own try, so one failure does not skip the other.
     */
    override fun onDestroy() {
        // 不是由 exit 调用触发的销毁：只记录日志并跳过后续清理逻辑
        if (!exitRequested) {
            Log.w("MainActivity", "非预期的 Activity 销毁，跳过清理逻辑")
            super.onDestroy()
            return
        }

        // 停止代理服务器
        try {
            ProxyHandler.stop()
        } catch (e: Exception) {
            Log.e("MainActivity", "停止代理服务器失败: ${e.message}")
        }
        
        // 关闭 AudioService
        try {
            stopService(Intent(this, AudioService::class.java))
        } catch (e: Exception) {
            Log.e("MainActivity", "停止音频服务失败: ${e.message}")
        }
        
        super.onDestroy()
        
        // 退出整个进程（确保所有资源都被释放）
        android.os.Process.killProcess(android.os.Process.myPid())
        // Reached only if killProcess has not already ended the process. super.onDestroy has run
        // by this point.
        exitProcess(0)
    }

    // 应用沉浸式模式：隐藏系统栏并设置系统栏行为
    fun applyImmersiveMode() {
        // With this behavior, a swipe shows the bars for a moment and then they hide again.
        val decorView: View = window.decorView
        val controller = WindowInsetsControllerCompat(window, decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // ===== 分享文件路径处理 =====

    fun extractSharedPaths(intent: Intent?): List<String> {
        // Collects stream URIs from SEND, SEND_MULTIPLE or VIEW intents. Existing .py/.js files
        // are kept by path, content URIs are copied into the cache, and other actions or schemes
        // yield nothing.
        if (intent == null) return emptyList()

        val streamUris = mutableListOf<Uri>()
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // API 33 has a typed getParcelableExtra. Older releases use the deprecated untyped
                // call.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_STREAM)
                }
                if (uri != null) streamUris.add(uri)
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                }
                if (uris != null) streamUris.addAll(uris)
            }
            Intent.ACTION_VIEW -> {
                intent.data?.let { streamUris.add(it) }
            }
        }

        return streamUris.mapNotNull { uri ->
            when (uri.scheme?.lowercase(Locale.US)) {
                "file" -> {
                    // file URIs are used in place, and only when the file exists and has a script
                    // extension.
                    val file = uri.path?.let { File(it) } ?: return@mapNotNull null
                    if (file.exists() && isScriptFile(file.name)) {
                        file.absolutePath
                    } else {
                        null
                    }
                }
                "content" -> saveContentUriToTempFile(uri)
                else -> null
            }
        }
    }

    /**
     * The check ignores case, so A.PY matches.
     */
    fun isScriptFile(fileName: String): Boolean {
        val lower = fileName.lowercase(Locale.US)
        return lower.endsWith(".py") || lower.endsWith(".js")
    }

    /**
     * Copies a content URI into cacheDir/incoming_local_scripts and returns the new path. It
     * returns null if the content is not a recognizable script or cannot be read.
     */
    private fun saveContentUriToTempFile(uri: Uri): String? {
        val displayName = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) cursor.getString(index) else null
                } else null
            }
        }.getOrNull()

        // The extension comes from the display name when it already ends in .py or .js. Otherwise
        // it comes from the MIME type, and an unknown MIME type means nothing is imported.
        val ext = if (!displayName.isNullOrBlank() && isScriptFile(displayName)) {
            displayName.substringAfterLast('.', "")
        } else {
            val mimeType = contentResolver.getType(uri)?.lowercase(Locale.US)
            when (mimeType) {
                "text/x-python", "application/x-python", "text/python" -> "py"
                "application/javascript", "application/x-javascript", "text/javascript" -> "js"
                else -> return null
            }
        }

        // Drops the extension, replaces reserved characters and whitespace runs with underscores,
        // and trims underscores. For example, "my script:v2.py" gives my_script_v2, and a blank
        // result becomes imported_script.
        val safeName = (displayName?.substringBeforeLast('.') ?: "imported_script")
            .trim()
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace(Regex("\\s+"), "_")
            .trim('_')
            .ifBlank { "imported_script" }

        val baseDir = File(cacheDir, "incoming_local_scripts")
        if (!baseDir.exists()) baseDir.mkdirs()
        // A later file with the same name overwrites this copy.
        val target = File(baseDir, "$safeName.$ext")

        return runCatching {
            // A null input stream makes the whole function return null. A failed copy also ends as
            // null through runCatching.
            contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            target.absolutePath
        }.getOrNull()
    }

    /**
     * Adds non-blank paths that are not already queued, then tries to flush. Duplicates are
     * checked only against paths still waiting.
     */
    fun enqueuePaths(paths: List<String>) {
        if (paths.isEmpty()) return
        paths.forEach { path ->
            if (path.isNotBlank() && !pendingPaths.contains(path)) {
                pendingPaths.add(path)
            }
        }
        flushPendingPaths()
    }

    fun flushPendingPaths() {
        val channel = importChannel
        // Nothing is sent until the listener is ready and the channel exists. Until then the paths
        // stay queued for a later flush.
        if (!importListenerReady || channel == null || pendingPaths.isEmpty()) return
        // The batch is copied before clearing, so the posted callback sends a fixed list. Paths
        // queued after this go in the next batch.
        val queued = ArrayList(pendingPaths)
        pendingPaths.clear()
        mainHandler.post {
            channel.invokeMethod("sharedFilesReceived", queued, null)
        }
    }

    companion object {
        /**
         * Scheme UUID passed to the MediaDrm constructor in readKeystoreDeviceIdentity.
         */
        @JvmField val WIDEVINE_UUID: UUID = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed")

        /**
         * ImageDecoder header callback that forces software allocation instead of a hardware
         * bitmap.
         */
        @JvmStatic fun configureDecoder(
            decoder: ImageDecoder,
            info: ImageDecoder.ImageInfo,
            source: ImageDecoder.Source
        ) {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
        }

        /**
         * Decodes with ImageDecoder on API 28+ and falls back to BitmapFactory, then re-encodes as
         * PNG. The PNG bytes are posted to the main thread, or null for empty input or any
         * failure. A decoded bitmap is recycled after compression.
         */
        @JvmStatic fun decodeImageToPng(
            activity: MainActivity,
            bytes: ByteArray,
            result: Result
        ) {
            if (bytes.isEmpty()) {
                activity.mainHandler.post { result.success(null) }
                return
            }

            var bitmap: Bitmap? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                bitmap = try {
                    val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                    ImageDecoder.decodeBitmap(source, ::configureDecoder)
                } catch (e: Exception) {
                    Log.w("MainActivity", "ImageDecoder 解码失败: ${e.message}")
                    null
                }
            }

            if (bitmap == null) {
                bitmap = try {
                    // decodeByteArray returns null for undecodable data, and the check below
                    // handles that case.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: Exception) {
                    Log.w("MainActivity", "BitmapFactory 解码失败: ${e.message}")
                    null
                }
            }

            if (bitmap == null) {
                activity.mainHandler.post { result.success(null) }
                return
            }

            val pngBytes = try {
                // The quality value is ignored for lossless PNG. If compress returns false, the
                // result is null bytes.
                ByteArrayOutputStream().use { stream ->
                    val success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    if (!success) return@use null
                    stream.toByteArray()
                }
            } catch (e: Exception) {
                Log.w("MainActivity", "图片转 PNG 失败: ${e.message}")
                null
            } finally {
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }

            activity.mainHandler.post {
                result.success(pngBytes)
            }
        }
    }
}
