/*
 * Starts a group of PHP built-in web servers on a worker thread, one child process per consecutive
 * port, and reports a boolean result through the plugin's main-thread handler. The constructor
 * stores the plugin, base port, instance count, document root and reply callback, and always sets
 * the start mode. run locks the plugin, then checks its running flag and install state and
 * resolves a document root. It then launches each process and queues two reader tasks for it on
 * the plugin executor. Started processes and their ports are appended to the plugin's shared
 * lists, and the running flag is set only when at least one instance came up.
 */
package app.jarplugin;

import io.flutter.plugin.common.MethodChannel.Result;

import android.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import app.log.AppLog;
import app.text.ConcatHelper;

public final class PhpServerTask implements Runnable {
   /**
    * Selects the branch in run; the constructor always sets it to 0, the start branch.
    */
   public final int mode;
   public final Object owner;
   /**
    * first holds the base port and second the number of instances, so ports run from first to
    * first + second - 1.
    */
   public final int first;
   public final int second;
   public final Comparable source;
   public final Object payload;

   public PhpServerTask(PhpPlugin manager, int port, int count, String docRoot, Result callback) {
      this.mode = 0;
      this.owner = manager;
      this.first = port;
      this.second = count;
      this.source = docRoot;
      this.payload = callback;
   }

   @Override
   public final void run() {
      try {
         // One start or stop at a time per plugin: each sees the other's processes and running flag
         synchronized (this.owner) {
            switch (this.mode) {
               case 0: {
                  // Start a cluster of PHP built-in servers on consecutive ports
                  PhpPlugin manager = (PhpPlugin) this.owner;
                  String docRoot = (String) this.source;
                  Result callback = (Result) this.payload;
                  Executor executor = manager.executor;
                  List instances = manager.instances;
                  boolean success = true;
                  // When a cluster is already running, success stays true and the reply reports
                  // success without starting anything new.
                  if (manager.running) {
                     Log.i("PhpPlugin", "服务器已在运行，端口: " + CollectionsKt.joinToString(instances, ", ", "", "", -1, "...", null));
                  } else if (!manager.isInstalled()) {
                     Log.e("PhpPlugin", "PHP 未安装");
                     success = false;
                  } else {
                     int port = this.first;
                     // The base port is recorded before any launch, so it stays set even if every
                     // instance later fails.
                     manager.serverPort = port;
                     // The caller's root is used only when it is non-null, non-blank and already
                     // exists; otherwise the scripts directory is used, falling back to a
                     // "scripts" folder under the PHP directory if that lookup throws.
                     if (docRoot != null && !StringsKt.isBlank(docRoot) && new File(docRoot).exists()) {
                        Log.i("PhpPlugin", "使用自定义文档根目录: " + docRoot);
                     } else {
                        try {
                           docRoot = manager.getScriptsDir();
                        } catch (Exception e) {
                           Log.e("PhpPlugin", "获取脚本目录失败: " + e.getMessage());
                           File fallback = new File(manager.getPhpDir(), "scripts");
                           fallback.mkdirs();
                           docRoot = fallback.getAbsolutePath();
                        }
                     }

                     try {
                        // The root must exist because it serves as both the process working
                        // directory and the -t argument; a failure here is only logged.
                        new File(docRoot).mkdirs();
                     } catch (Exception e) {
                        AppLog.logError("创建脚本目录失败: ", e.getMessage(), "PhpPlugin");
                     }

                     manager.createSystemScripts(new File(docRoot));
                     Log.i("PhpPlugin", "启动 PHP 服务器集群...");
                     int count = this.second;
                     Log.i("PhpPlugin", "实例数量: " + count);
                     // For example, port 8080 with count 3 logs "8080 - 8082".
                     Log.i("PhpPlugin", "端口范围: " + port + " - " + (port + count - 1));
                     Log.i("PhpPlugin", "文档根目录: " + docRoot);
                     int started = 0;

                     // A count of zero or less skips the loop, leaves started at 0 and yields a
                     // false reply.
                     for (int i = 0; i < count; ++i) {
                        int instancePort = port + i;

                        try {
                           String[] command = new String[5];
                           command[0] = manager.getPhpPath();
                           command[1] = "-S";
                           command[2] = "0.0.0.0:" + instancePort;
                           command[3] = "-t";
                           command[4] = docRoot;
                           ProcessBuilder builder = new ProcessBuilder(command).directory(new File(docRoot));
                           Map<String, String> env = builder.environment();
                           // The plugin's variables are added on top of the inherited environment,
                           // replacing any entries with the same key.
                           env.putAll(manager.buildEnvironment());

                           Process process = builder.start();
                           // Two reader tasks are queued per process, differing only in their last
                           // argument.
                           executor.execute(new ProcessStreamReader(process, instancePort, 0));
                           executor.execute(new ProcessStreamReader(process, instancePort, 1));
                           // The process and its port are recorded only after start succeeds, so
                           // both lists grow together.
                           manager.processes.add(process);
                           instances.add(instancePort);
                           ++started;
                           Log.i("PhpPlugin", "实例 " + (i + 1) + " 启动成功 (端口: " + instancePort + ")");
                        } catch (Exception e) {
                           // A failed instance is logged and the loop moves on to the next port.
                           int instanceNumber = i + 1;
                           String message = e.getMessage();
                           AppLog.warn(ConcatHelper.concat("实例 ", " 启动失败 (端口: ", instanceNumber, "): ", instancePort), message, "PhpPlugin");
                        }
                     }

                     if (started != 0) {
                        // Give the servers a moment to bind their ports
                        Thread.sleep(500L);
                        // If the sleep is interrupted, the exception reaches the outer catch and
                        // is rethrown, so no reply is posted.
                        manager.running = true;
                        Log.i("PhpPlugin", "服务器集群启动完成！成功: " + started + "/" + count);
                        success = true;
                     } else {
                        Log.e("PhpPlugin", "所有实例启动失败");
                        success = false;
                     }
                  }

                  // The reply goes through the main handler so the callback is answered on the UI
                  // thread.
                  manager.mainHandler.post(new BooleanReplyTask(callback, success, 1));
                  return;
               }
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Type erasure makes this cast unchecked, so any checked throwable passes through unchanged
      // without a throws clause.
      throw (T) thrown;
   }
}
