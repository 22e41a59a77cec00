/*
 * Manages a PHP binary kept under the app's files directory and a set of PHP server processes, all
 * driven from Flutter through one method channel. Quick queries are answered on the calling
 * thread, while install, version, extension, server-start and code-execution requests are queued
 * on a cached thread pool as PhpSetupTask, PhpServerTask or TaskRunnable objects. Each of those
 * tasks is handed this plugin and the channel result. The download, extract, locate, asset-copy,
 * environment and stop helpers are public members that need no channel arguments. The processes,
 * instances, running, serverPort and downloadUrl fields are shared mutable state, and stopAll is
 * the only synchronized member that resets them.
 */
package app.jarplugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.log.AppLog
import app.channel.TaskRunnable
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream

class PhpPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    lateinit var channel: MethodChannel
    lateinit var context: Context
    /**
     * Overwritten by every installPhp call just before its setup task is queued, with null when
     * the argument is absent.
     */
    @JvmField var downloadUrl: String? = null
    /**
     * stopAll destroys every entry and empties this list, and it does nothing at all while the
     * list is empty.
     */
    @JvmField val processes = mutableListOf<Process>()
    /**
     * getServerPort reports this field, but startServer passes its port straight to PhpServerTask
     * and never writes it here, so this class only ever gives it the initial 9980.
     */
    @JvmField var serverPort: Int = 9980
    /**
     * stopAll resets this to false, and nothing in this class sets it to true.
     */
    @JvmField var running = false
    @JvmField val instances = mutableListOf<Any>()
    /**
     * Threads are created on demand, so several setup, server and code tasks can run at the same
     * time.
     */
    @JvmField val executor = Executors.newCachedThreadPool()
    /**
     * Bound to the main looper, the thread that Flutter's MethodChannel.Result is meant to be
     * answered on.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val CHANNEL = "com.selrenix/php"
        private const val TAG = "PhpPlugin"
        private const val PHP_ARCHIVE_NAME = "php-android-arm64.tar.gz"
        private const val PHP_URL = "https://raw.githubusercontent.com/sample-owner/sample-repo/main/php/$PHP_ARCHIVE_NAME"
        private const val DEFAULT_SCRIPTS_PATH = "/storage/emulated/0/selrenix/php-scripts"
        private const val BUFFER_SIZE = 8192
        private const val DOWNLOAD_TIMEOUT_MS = 30000
        private const val DOWNLOAD_READ_TIMEOUT_MS = 60000
        private const val LD_LIBRARY_PATH_SUFFIX = ":/system/lib64:/system/lib"
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Destroys any running PHP processes so none outlive the engine.
        stopAll()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getVersion" -> executor.execute(PhpSetupTask(this, result, 0))

            "getDefaultDownloadUrl" -> result.success(PHP_URL)

            "installPhp" -> {
                downloadUrl = call.argument<String>("downloadUrl")
                executor.execute(PhpSetupTask(this, result, 2))
            }

            "isInstalled" -> result.success(isInstalled())

            "getExtensions" -> executor.execute(PhpSetupTask(this, result, 1))

            "startServer" -> {
                // Missing arguments default to port 9980 and four instances, and a missing
                // documentRoot is passed on as null.
                val port = call.argument<Int>("port") ?: 9980
                val instanceCount = call.argument<Int>("instances") ?: 4
                val root = call.argument<String>("documentRoot")
                executor.execute(PhpServerTask(this, port, instanceCount, root, result))
            }

            "stopServer" -> { stopAll(); result.success(true) }

            "isServerRunning" -> result.success(running)

            "getServerPort" -> result.success(serverPort)

            "getPhpDir" -> result.success(getPhpDir())

            "getScriptsDir" -> {
                // getScriptsDir already catches its own failures, so this catch runs only if its
                // internal fallback throws, and it then retries the same internal path,
                // <filesDir>/php/scripts.
                try {
                    result.success(getScriptsDir())
                } catch (e: Exception) {
                    Log.e(TAG, "getScriptsDir 失败: ${e.message}")
                    val fallback = File(getPhpDir(), "scripts")
                    fallback.mkdirs()
                    result.success(fallback.absolutePath)
                }
            }

            "executeCode" -> {
                // A missing code argument becomes an empty string before it is queued.
                val code = call.argument<String>("code") ?: ""
                executor.execute(TaskRunnable(2, this, code, result))
            }

            else -> result.notImplemented()
        }
    }

    // ── 目录 ──

    fun getPhpDir(): String = File(context.filesDir, "php").absolutePath

    /**
     * Resolves to <filesDir>/php/php, a file inside the directory that getPhpDir returns.
     */
    fun getPhpPath(): String = File(getPhpDir(), "php").absolutePath

    fun isInstalled(): Boolean {
        val php = File(getPhpPath())
        // Both checks are needed: an extracted file without the execute bit counts as not
        // installed.
        return php.exists() && php.canExecute()
    }

    fun getScriptsDir(): String {
        try {
            val externalDir = File(DEFAULT_SCRIPTS_PATH)

            if (!externalDir.exists()) {
                val created = externalDir.mkdirs()
                // mkdirs can return false when the directory appeared meanwhile, so existence is
                // rechecked before giving up.
                if (!created && !externalDir.exists()) {
                    throw Exception("无法创建外置存储目录")
                }
            }

            // An existing but unwritable directory also sends execution to the internal fallback.
            if (!externalDir.canWrite()) {
                throw Exception("外置存储目录不可写")
            }

            return externalDir.absolutePath
        } catch (e: Exception) {
            Log.w(TAG, "无法使用外置存储，回退到内部存储: ${e.message}")
            val dir = File(getPhpDir(), "scripts")
            // The mkdirs result is ignored, so the returned path may not exist if creation fails.
            if (!dir.exists()) dir.mkdirs()
            return dir.absolutePath
        }
    }

    /**
     * 创建系统脚本（从 assets/php/scripts/ 复制到 PHP 脚本目录）
     * 逐文件复制，每个文件独立 try-catch，单个失败不影响其他
     */
    fun createSystemScripts(dir: File) {
        try {
            if (!dir.exists()) dir.mkdirs()

            val assetManager = context.assets
            // A null listing returns early, which also skips creating the default index.php.
            val scripts = assetManager.list("php/scripts") ?: return

            for (scriptName in scripts) {
                // Only .php entries are copied, so subdirectories and other assets are skipped.
                if (!scriptName.endsWith(".php")) continue
                val scriptFile = File(dir, scriptName)
                if (scriptFile.exists()) continue  // 不覆盖已有文件
                try {
                    assetManager.open("php/scripts/$scriptName").use { input ->
                        FileOutputStream(scriptFile).use { out -> input.copyTo(out) }
                    }
                    Log.i(TAG, "创建脚本: $scriptName -> ${dir.absolutePath}")
                } catch (e: Exception) {
                    Log.w(TAG, "复制脚本失败: $scriptName - ${e.message}")
                }
            }

            // 创建默认 index.php（仅目录下没有 index.php 时）
            val defaultIndex = File(dir, "index.php")
            // Asset scripts are copied first, so an index.php shipped in assets takes precedence
            // over this generated one.
            if (!defaultIndex.exists()) {
                try {
                    FileOutputStream(defaultIndex).use { fos ->
                        val mainPhpCode = """<?php
header('Content-Type: application/json; charset=utf-8');
echo json_encode([
    'status' => 'ok',
    'message' => 'PHP 服务运行正常',
    'version' => PHP_VERSION,
    'platform' => 'Android',
    'time' => date('Y-m-d H:i:s')
], JSON_UNESCAPED_UNICODE);""".toByteArray()
                        fos.write(mainPhpCode)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "创建 index.php 失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            // Reached only by failures outside the per-file blocks, such as context.assets or the
            // asset listing.
            AppLog.logError("ensureSystemScripts 失败: ", e.message, TAG)
        }
    }

    // ── 环境 ──

    fun buildEnvironment(): Map<String, String> {
        // PHPRC and HOME point at the PHP directory, and extra ini files are read from its conf.d
        // subdirectory.
        val phpDir = getPhpDir()
        val libDir = File(phpDir, "libs").absolutePath
        return mapOf(
            "PHPRC"           to phpDir,
            "PHP_INI_SCAN_DIR" to "$phpDir/conf.d",
            "HOME"            to phpDir,
            "TMPDIR"          to context.cacheDir.absolutePath,
            "LD_LIBRARY_PATH" to libDir + LD_LIBRARY_PATH_SUFFIX
        )
    }

    // ── 清理 ──

    @Synchronized
    fun stopAll() {
        if (processes.isNotEmpty()) {
            Log.i(TAG, "停止 PHP 服务器集群...")
            processes.forEach { it.destroy() }
            processes.clear()
            // instances is cleared only together with processes, so entries added to it while
            // processes is empty survive this call.
            instances.clear()
            running = false
            Log.i(TAG, "所有实例已停止")
        }
    }

    // ── 下载 ──

    fun downloadFile(url: String, target: File, onProgress: (Int) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = DOWNLOAD_TIMEOUT_MS
        conn.readTimeout = DOWNLOAD_READ_TIMEOUT_MS
        // contentLength is -1 when the server sends no length, and progress is then never
        // reported.
        val total = conn.contentLength
        conn.inputStream.use { input ->
            FileOutputStream(target).use { output ->
                val buf = ByteArray(BUFFER_SIZE)
                var done = 0; var n: Int
                while (input.read(buf).also { n = it } != -1) {
                    output.write(buf, 0, n); done += n
                    // Long math avoids Int overflow once done exceeds about 21 MB; e.g. done 4096
                    // with total 8192 gives 50.
                    if (total > 0) onProgress((done.toLong() * 100 / total).toInt())
                }
            }
        }
    }

    // ── 解压 ──

    fun extractArchive(archive: File, outputDir: File) {
        val process = ProcessBuilder("tar", "-xzf", archive.absolutePath, "-C", outputDir.absolutePath)
            .redirectErrorStream(true).start()
        // Draining the merged output before waitFor keeps tar from blocking on a full pipe.
        process.inputStream.bufferedReader().readText()
        // A nonzero tar exit treats the archive as one gzip stream and writes its content to
        // outputDir/php.
        if (process.waitFor() != 0) {
            // tar 失败时按单个 gzip 文件解压为 php
            GZIPInputStream(FileInputStream(archive)).use { gis ->
                FileOutputStream(File(outputDir, "php")).use { fos -> gis.copyTo(fos) }
            }
            // If the gzip fallback throws, the archive is left in place, because this delete is
            // skipped.
            archive.delete(); return
        }
        archive.delete()
    }

    fun locatePhp(outputDir: File) {
        val expected = File(outputDir, "php")
        if (!expected.exists()) {
            // The walk is top-down and takes the first regular file named php, at any depth.
            val found = outputDir.walk().firstOrNull { it.name == "php" && it.isFile }
            // The file is copied rather than moved, so the nested original remains.
            if (found != null) { Log.i(TAG, "找到 PHP: ${found.absolutePath}"); found.copyTo(expected) }
        }
    }


    fun copyAssets() {
        try {
            val assetManager = context.assets
            val phpDir = File(getPhpDir())
            phpDir.mkdirs()

            // 复制 php.ini
            try {
            // A missing asset throws here and is logged only at debug level, and an existing
            // php.ini is never overwritten.
            assetManager.open("php/php.ini").use { input ->
                val configFile = File(phpDir, "php.ini")
                if (!configFile.exists()) {
                    FileOutputStream(configFile).use { output -> input.copyTo(output) }
                    Log.i(TAG, "复制配置文件: php.ini")
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "assets 中没有 php.ini: ${e.message}")
        }

        // 复制随 APK 打包的示例脚本到 PHP 脚本目录（默认 /storage/emulated/0/selrenix/php-scripts/）
        try {
            // getScriptsDir already falls back to internal storage when the external path is
            // unusable.
            val scriptsDir = File(getScriptsDir())
            scriptsDir.mkdirs()

            // A null listing is treated as empty, so the loop simply does nothing.
            val scripts = assetManager.list("php/scripts") ?: emptyArray()
            for (scriptName in scripts) {
                if (!scriptName.endsWith(".php")) continue
                val scriptFile = File(scriptsDir, scriptName)
                if (scriptFile.exists()) continue  // 不覆盖已有脚本（保留用户的）
                // 任一脚本复制失败即中止整个复制过程
                assetManager.open("php/scripts/$scriptName").use { input ->
                    FileOutputStream(scriptFile).use { out -> input.copyTo(out) }
                }
                Log.i(TAG, "复制示例脚本: $scriptName")
            }
        } catch (e: Exception) {
            Log.d(TAG, "复制示例脚本失败: ${e.message}")
        }
        } catch (e: Exception) {
            // Catches failures outside the two inner blocks, such as context.assets or getPhpDir.
            AppLog.logError("复制配置文件失败: ", e.message, TAG)
        }
    }
}
