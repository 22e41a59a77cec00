/*
 * Runs one of three PHP runtime jobs on a worker thread, chosen by mode, and answers the Flutter
 * callback through the plugin's main-thread handler. Mode 0 runs the binary with --version and
 * replies with its trimmed output, or null. Mode 1 runs it with -m and replies with the module
 * names. Any other mode installs the runtime. It reuses an existing executable binary; otherwise
 * it downloads an archive to the cache, extracts it, locates the binary, sets permissions and
 * creates scripts, reporting progress percentages as it goes. Both query modes build their process
 * the same way, and caught failures are logged and turn into an empty or false reply.
 */
package app.jarplugin;

import io.flutter.plugin.common.MethodChannel.Result;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.channel.ResultReplyRunnable;
import app.channel.ValueReplyRunnable;

import app.log.AppLog;
import app.progress.ProgressReporter;

public final class PhpSetupTask implements Runnable {
   /**
    * 0 queries the version, 1 lists extensions, and any other value installs the runtime.
    */
   public final int mode;
   public final PhpPlugin manager;
   public final Result callback;

   public PhpSetupTask(PhpPlugin manager, Result callback, int mode) {
      this.mode = mode;
      this.manager = manager;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            // Query the installed PHP version
            boolean installed = manager.isInstalled();
            String version = null;
            if (installed) {
               try {
                  String[] command = {manager.getPhpPath(), "--version"};
                  ProcessBuilder builder = new ProcessBuilder(command);
                  String phpDir = manager.getPhpDir();
                  // Merging stderr into stdout and reading to the end before waitFor keeps a full
                  // pipe from blocking the child.
                  ProcessBuilder configured = builder.directory(new File(phpDir)).redirectErrorStream(true);
                  Map<String, String> env = configured.environment();
                  env.putAll(manager.buildEnvironment());

                  Process process = configured.start();
                  InputStream inputStream = process.getInputStream();
                  InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
                  String output = TextStreamsKt.readText(new BufferedReader(reader, 8192));
                  process.waitFor();
                  // The version is the whole trimmed output, which can span several lines.
                  version = StringsKt.trim((CharSequence) output).toString();
               } catch (Exception e) {
                  AppLog.logError("获取 PHP 版本失败: ", e.getMessage(), "PhpPlugin");
               }
            }

            manager.mainHandler.post(new ResultReplyRunnable(this.callback, version, 3));
            return;
         }
         case 1: {
            // List the loaded PHP extensions
            boolean installed = manager.isInstalled();
            Object extensions = CollectionsKt.emptyList();
            if (installed) {
               try {
                  String[] command = {manager.getPhpPath(), "-m"};
                  ProcessBuilder builder = new ProcessBuilder(command);
                  String phpDir = manager.getPhpDir();
                  ProcessBuilder configured = builder.directory(new File(phpDir)).redirectErrorStream(true);
                  Map<String, String> env = configured.environment();
                  env.putAll(manager.buildEnvironment());

                  Process process = configured.start();
                  InputStream inputStream = process.getInputStream();
                  InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
                  String output = TextStreamsKt.readText(new BufferedReader(reader, 8192));
                  process.waitFor();
                  // Splitting only on "\n" leaves any "\r", which the trim below removes.
                  Iterable lines = StringsKt.split(output, new String[]{"\n"}, false, 0);
                  ArrayList trimmed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                  for (String line : (Iterable<String>) lines) {
                     trimmed.add(StringsKt.trim((CharSequence) line).toString());
                  }

                  // Drop empty lines and section headers such as "[PHP Modules]"
                  ArrayList filtered = new ArrayList<>();
                  for (Object item : trimmed) {
                     String line = (String) item;
                     // For example, output "[PHP Modules]\ncurl\n\n[Zend Modules]\n" becomes
                     // ["curl"].
                     if (line.length() > 0 && !StringsKt.startsWith(line, "[", false)) {
                        filtered.add(item);
                     }
                  }

                  extensions = filtered;
               } catch (Exception e) {
                  AppLog.logError("获取扩展列表失败: ", e.getMessage(), "PhpPlugin");
               }
            }

            manager.mainHandler.post(new ValueReplyRunnable(this.callback, extensions, 2));
            return;
         }
         default: {
            // Install the PHP runtime if it is not present yet
            ProgressReporter progress = new ProgressReporter(manager, 1);
            File phpDir = new File(manager.getPhpDir());
            File phpBinary = new File(manager.getPhpPath());
            boolean success = false;

            // An existing executable binary skips the download; only the assets are refreshed.
            if (phpBinary.exists() && phpBinary.canExecute()) {
               manager.copyAssets();
               progress.invoke(100);
               success = true;
            } else {
               try {
                  phpDir.mkdirs();
                  Log.i("PhpPlugin", "开始下载 PHP 运行时...");
                  progress.invoke(5);
                  String requestedUrl = manager.downloadUrl;
                  String url = requestedUrl;
                  // A blank configured URL counts as unset, so the built-in default URL is used.
                  if (requestedUrl == null || StringsKt.isBlank(requestedUrl)) {
                     url = null;
                  }

                  if (url == null) {
                     url = "https://raw.githubusercontent.com/example-user/example-repo/main/php/php-android-arm64.tar.gz";
                  }

                  // The archive goes to a fixed name in the cache directory, so each attempt
                  // overwrites the previous one.
                  File tarFile = new File(manager.context.getCacheDir(), "php-runtime.tar.gz");
                  boolean downloaded = false;

                  try {
                     Log.i("PhpPlugin", "尝试下载: " + url);
                     manager.downloadFile(url, tarFile, new ProgressReporter(progress, 2));
                     // Archives below 30 MiB are treated as truncated
                     if (tarFile.length() < 31457280L) {
                        Log.w("PhpPlugin", "下载文件过小，可能不完整: " + tarFile.length() + " bytes");
                        tarFile.delete();
                     } else {
                        downloaded = true;
                     }
                  } catch (Exception e) {
                     Log.w("PhpPlugin", "下载失败: " + e.getMessage());
                     // The partial archive is removed so the next attempt starts from nothing.
                     tarFile.delete();
                  }

                  if (!downloaded) {
                     Log.e("PhpPlugin", "下载失败，请检查网络连接或更换下载链接");
                     progress.invoke(0);
                  } else {
                     progress.invoke(70);
                     Log.i("PhpPlugin", "解压 PHP 运行时...");
                     manager.extractArchive(tarFile, phpDir);
                     progress.invoke(85);
                     // After locatePhp runs, success depends on the binary existing at the
                     // expected path.
                     manager.locatePhp(phpDir);
                     if (phpBinary.exists()) {
                        // Extraction may not keep the execute bit, so it is set again here.
                        phpBinary.setExecutable(true);
                        File libsDir = new File(phpDir, "libs");
                        if (libsDir.exists() && libsDir.isDirectory()) {
                           File[] libs = libsDir.listFiles();
                           if (libs != null) {
                              for (File lib : libs) {
                                 // Matches both plain ".so" files and versioned names such as
                                 // "libfoo.so.1", granting read and execute to all users.
                                 if (StringsKt.endsWith(lib.getName(), ".so", false) || StringsKt.contains(lib.getName(), ".so.", false)) {
                                    lib.setReadable(true, false);
                                    lib.setExecutable(true, false);
                                 }
                              }
                           }

                           Log.i("PhpPlugin", "共享库权限已设置");
                        }

                        progress.invoke(90);
                        manager.copyAssets();

                        // A failure to create the scripts is logged but does not fail the
                        // installation.
                        try {
                           String scriptsDir = manager.getScriptsDir();
                           manager.createSystemScripts(new File(scriptsDir));
                        } catch (Exception e) {
                           Log.e("PhpPlugin", "createDefaultIndexPhp 失败: " + e.getMessage());
                        }

                        Log.i("PhpPlugin", "PHP 运行时安装成功！");
                        progress.invoke(100);
                        success = true;
                     } else {
                        Log.e("PhpPlugin", "PHP 二进制文件不存在，解压可能失败");
                        success = false;
                     }
                  }
               } catch (Exception e) {
                  // Any failure in the download or install steps leaves success false.
                  Log.e("PhpPlugin", "安装 PHP 失败: " + e.getMessage());
                  e.printStackTrace();
               }
            }

            // A result is posted on every path that reaches here, true or false.
            manager.mainHandler.post(new BooleanReplyTask(this.callback, success, 0));
            return;
         }
      }
   }
}
