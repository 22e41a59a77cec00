/*
 * Keeps a proxy alive in the background as a foreground service. Creating the service registers
 * the notification channel, then takes a partial CPU wake lock and a high-performance Wi-Fi lock,
 * both held until released. A start action shows an ongoing notification that shows the port and
 * has a stop button. That button, or any stop action, comes back into onStartCommand, which
 * releases both locks and stops the service, and onDestroy releases them again; the null and
 * isHeld checks make the repeat harmless.
 */
package com.example.selrenix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

class T4ProxyForegroundService : Service() {
    /**
     * Null means no lock is held: it stays null when acquiring fails and is reset to null after
     * release, so a second release call does nothing.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // 创建通知渠道（Android O+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the id passed to NotificationCompat.Builder in
            // onStartCommand, or on Android O and later the notification would have no channel to
            // post to.
            val channel = NotificationChannel(
                "t4_proxy_service",
                "T4 代理服务",
                NotificationManager.IMPORTANCE_LOW // 低优先级，避免频繁提醒
            ).apply {
                description = "保持 T4 代理服务在后台运行"
                setShowBadge(false)
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }

        // 获取 WakeLock（低功耗，仅CPU）
        try {
            // apply runs acquire before the assignment, so if newWakeLock or acquire throws,
            // wakeLock stays null and the service runs on without it; the failure is only logged.
            wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "T4ProxyService::WakeLock"
            ).apply {
                acquire() // 永久持有，直到服务停止
            }
            Log.d("T4ProxyService", "WakeLock 已获取")
        } catch (e: Exception) {
            Log.e("T4ProxyService", "获取 WakeLock 失败: ${e.message}")
        }

        // 获取 WifiLock（保持 Wi-Fi 连接，防止网络中断）
        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Like the wake lock, a failure here leaves wifiLock null and is only logged, so the
            // service still starts without keeping Wi-Fi awake.
            wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "T4ProxyService::WifiLock"
            ).apply {
                acquire()
            }
            Log.d("T4ProxyService", "WiFi Lock 已获取")
        } catch (e: Exception) {
            Log.e("T4ProxyService", "获取 WiFi Lock 失败: ${e.message}")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action matches no branch, so nothing is started or stopped,
        // but the redelivery mode below is still returned.
        when (intent?.action) {
            ACTION_START -> {
                // The port only feeds the notification text; 19998 is used when the extra is
                // absent.
                val port = intent!!.getIntExtra(EXTRA_PORT, 19998)
                // 创建通知点击意图，点击后返回应用
                val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)
                // Request code 0 with FLAG_UPDATE_CURRENT makes later starts reuse and update one
                // PendingIntent, and Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE
                // to be given.
                val pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // 创建停止服务的 PendingIntent
                val stopIntent = Intent(this, T4ProxyForegroundService::class.java).apply {
                    action = ACTION_STOP
                }
                // Tapping the stop action sends ACTION_STOP to this service, so it ends up in the
                // ACTION_STOP branch of this same method.
                val stopPendingIntent = PendingIntent.getService(
                    this, 0, stopIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // 构建前台服务通知 - 统一使用 AndroidX 兼容写法
                val notification = NotificationCompat.Builder(this, "t4_proxy_service")
                    .setContentTitle("T4 代理服务运行中")
                    .setContentText("端口: $port - 点击打开应用")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(pendingIntent)
                    .addAction(
                        android.R.drawable.ic_delete,
                        "停止",
                        stopPendingIntent
                    )
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build()

                // 启动前台服务
                startForeground(NOTIFICATION_ID, notification)
            }
            // Locks are released first, then the notification is removed, then stopSelf leads to
            // onDestroy, which calls both release methods a second time.
            ACTION_STOP -> {
                releaseWakeLock()
                releaseWifiLock()
                stopForeground(true)
                stopSelf()
            }
        }
        return START_REDELIVER_INTENT // 服务被杀死后自动重启，并重新传入启动时的 Intent（含端口）
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseWakeLock()
        releaseWifiLock()
    }

    private fun releaseWakeLock() {
        try {
            // Releasing a lock that is not held throws, so the isHeld check guards release; any
            // exception is still caught and logged.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
                Log.d("T4ProxyService", "WakeLock 已释放")
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e("T4ProxyService", "释放 WakeLock 失败: ${e.message}")
        }
    }

    private fun releaseWifiLock() {
        try {
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
                Log.d("T4ProxyService", "WiFi Lock 已释放")
            }
            wifiLock = null
        } catch (e: Exception) {
            Log.e("T4ProxyService", "释放 WiFi Lock 失败: ${e.message}")
        }
    }

    companion object {
        /**
         * startForeground rejects an id of 0, so this id must stay non-zero.
         */
        const val NOTIFICATION_ID = 10001
        const val ACTION_START = "com.example.selrenix.T4_PROXY_START"
        const val ACTION_STOP = "com.example.selrenix.T4_PROXY_STOP"
        const val EXTRA_PORT = "port"
    }
}
