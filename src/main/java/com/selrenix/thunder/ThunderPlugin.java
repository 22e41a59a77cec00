package com.selrenix.thunder;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.embedding.engine.FlutterEngine;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.p2p.P2PClass;
import com.xunlei.downloadlib.ThunderInit;
import com.xunlei.downloadlib.ThunderPath;
import com.xunlei.downloadlib.XLTaskHelper;
import com.xunlei.downloadlib.parameter.GetTaskId;
import com.xunlei.downloadlib.parameter.TorrentFileInfo;
import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.net.URLDecoder;
import java.net.URLEncoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 迅雷插件
 */
public class ThunderPlugin implements MethodCallHandler {
    /**
     * One worker thread runs every parse, play, stop and release body in submission order. Because
     * of this, currentTaskId and jianPianPath are only read and written from this thread and need
     * no locking.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Flutter expects channel replies on the platform thread, so every worker-thread result is
     * posted through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "ThunderPlugin";
    private static final String CHANNEL_NAME = "com.selrenix/thunder";
    /**
     * Task started by the last successful or timed-out play request. It is kept so the next play,
     * stop or release can delete it; null means there is nothing to delete.
     */
    private GetTaskId currentTaskId;
    private Context context;
    private MethodChannel channel;
    /**
     * Created lazily on the first FTP-style play request and reused after that.
     */
    private P2PClass jianPian;
    /**
     * Path last passed to jianPian.b. stopJianPianTask passes the same GBK bytes to jianPian.a and
     * then clears it.
     */
    private String jianPianPath;

    /**
     * 注册插件（使用 FlutterEngine）
     * Context 通过反射调用 getContext 获取，失败时保持为 null
     */
    public static void registerWith(FlutterEngine engine) {
        // Unlike the two-argument form, this one does not call ThunderInit.set or
        // ThunderPath.init.
        ThunderPlugin plugin = new ThunderPlugin();
        
        plugin.context = null;
        try {
            // The method is looked up reflectively, so any lookup or invoke failure is caught
            // below and only logs a warning; context stays null.
            java.lang.reflect.Method contextMethod = FlutterEngine.class.getMethod("getContext");
            plugin.context = (Context) contextMethod.invoke(engine);
        } catch (Exception e) {
            Log.w(TAG, "无法从 FlutterEngine 获取 Context: " + e.getMessage());
        }
        
        plugin.channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        plugin.channel.setMethodCallHandler(plugin);
        Log.d(TAG, "ThunderPlugin 已注册");
    }

    /**
     * 注册插件（使用 Context），同时初始化迅雷 SDK 及其缓存目录
     */
    public static void registerWith(FlutterEngine engine, Context context) {
        ThunderPlugin plugin = new ThunderPlugin();
        plugin.context = context;
        
        // The SDK is bound to the context and given the app cache directory before the channel
        // starts accepting calls. ThunderPath.thunder later builds per-link folders from this.
        ThunderInit.set(context);
        ThunderPath.init(context.getCacheDir());
        
        plugin.channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        plugin.channel.setMethodCallHandler(plugin);
        Log.d(TAG, "ThunderPlugin 已注册（使用 Context）");
    }

    /**
     * 解析磁力链接
     * 
     * 参数: url
     * 结果: [{ name, size, index, ext, sizeText }]
     */
    private void parseMagnet(MethodCall call, Result result) {
        String magnetUrl = call.argument("url");
        
        // A missing or empty url is rejected at once on the calling thread, without queuing any
        // work.
        if (magnetUrl == null || magnetUrl.isEmpty()) {
            result.error("INVALID_URL", "URL 不能为空", null);
            return;
        }
        
        executor.execute(() -> parseMagnetBody(magnetUrl, result));
    }

    /**
     * 获取播放 URL
     * 
     * 参数: url, index（可选，默认 0）
     * 结果: 播放地址字符串
     */
    private void getPlayUrl(MethodCall call, Result result) {
        String magnetUrl = call.argument("url");
        Integer index = call.argument("index");
        
        if (magnetUrl == null || magnetUrl.isEmpty()) {
            result.error("INVALID_URL", "URL 不能为空", null);
            return;
        }
        
        // A missing index is treated as 0. In the magnet:? branch it is used only to pick a media
        // file, with a fallback to the first one.
        int fileIndex = index != null ? index : 0;
        executor.execute(() -> playUrlBody(magnetUrl, fileIndex, result));
    }

    private void stopTask(Result result) {
        executor.execute(() -> stopTaskBody(result));
    }

    /**
     * 释放资源
     */
    private void release(Result result) {
        executor.execute(() -> releaseBody(result));
    }

    /**
     * Runs synchronously on the calling thread, not the executor. Loading an already-loaded
     * library returns normally, so repeated calls keep reporting true.
     */
    private boolean isSupported() {
        try {
            System.loadLibrary("xl_thunder_sdk");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "迅雷 SDK 不可用: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        Log.d(TAG, "收到方法调用: " + call.method);
        
        // Unknown method names get notImplemented. isSupported is the only case answered before
        // this method returns.
        switch (call.method) {
            case "parseMagnet":
                parseMagnet(call, result);
                break;
            case "getPlayUrl":
                getPlayUrl(call, result);
                break;
            case "stopTask":
                stopTask(result);
                break;
            case "release":
                release(result);
                break;
            case "isSupported":
                result.success(isSupported());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void parseMagnetBody(String magnetUrl, Result result) {
        try {
            Log.d(TAG, "开始解析磁力链接: " + magnetUrl);
            
            // The same magnet link always maps to the same cache folder, because the folder name
            // is the link's MD5.
            File cacheDir = ThunderPath.thunder(md5(magnetUrl));
            GetTaskId taskId = XLTaskHelper.get().parse(magnetUrl, cacheDir);
            
            int timeout = 30 * 1000;
            // Only sleep time is counted, so a 30000 ms budget allows up to 300 polls of 100 ms.
            // Wall time can run longer by the cost of each getTaskInfo call.
            int elapsed = 0;
            
            // 等待种子信息解析完成（状态 2），最多 30 秒
            while (XLTaskHelper.get().getTaskInfo(taskId).getTaskStatus() != 2 && elapsed < timeout) {
                SystemClock.sleep(100);
                elapsed += 100;
            }
            
            // This is reached on timeout as well. If the torrent info is still unreadable,
            // parsedMedias stops the task and the exception becomes PARSE_ERROR.
            List<TorrentFileInfo> mediaFiles = parsedMedias(taskId);
            
            ArrayList<Map<String, Object>> filesList = new ArrayList<>();
            for (TorrentFileInfo fileInfo : mediaFiles) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", fileInfo.getFileName());
                map.put("size", fileInfo.getFileSize());
                map.put("index", fileInfo.getFileIndex());
                map.put("ext", fileInfo.getExt());
                map.put("sizeText", fileInfo.getSize());
                filesList.add(map);
            }
            
            // The parse task is only needed to fetch file metadata, so it is stopped before
            // replying.
            XLTaskHelper.get().stopTask(taskId);
            Log.d(TAG, "解析完成，找到 " + filesList.size() + " 个媒体文件");
            
            // 在主线程回调
            mainHandler.post(() -> result.success(filesList));
        } catch (Exception e) {
            Log.e(TAG, "解析磁力链接失败", e);
            mainHandler.post(() -> result.error("PARSE_ERROR", e.getMessage(), null));
        }
    }

    // 读取解析任务得到的媒体文件；超时后种子信息不可读时同样结束解析任务
    private static List<TorrentFileInfo> parsedMedias(GetTaskId taskId) throws Exception {
        try {
            // Metadata is read from the torrent file the parse task saved, using
            // taskId.getSaveFile().
            return XLTaskHelper.get().getTorrentInfo(taskId.getSaveFile()).getMedias();
        } catch (Exception e) {
            // The parse task is stopped before rethrowing, so a failed read does not leave it
            // running.
            XLTaskHelper.get().stopTask(taskId);
            throw e;
        }
    }

    // 播放种子中的一个文件：轮询子任务状态，3 为失败，非 0 即可开始播放；与解析相同，最多等 30 秒
    private void playTorrentFile(File torrentFile, String name, int fileIndex, Result result) throws Exception {
        // The torrent's own folder doubles as the save directory. The new id goes straight into
        // currentTaskId, so it is still deleted by the next play, stop or release even if the wait
        // below fails or times out.
        currentTaskId = XLTaskHelper.get().addTorrentTask(
            torrentFile, 
            torrentFile.getParentFile(), 
            fileIndex
        );
        
        int waited = 0;
        while (waited < 30 * 1000) {
            // Only the chosen file's sub-task status is polled, every 300 ms, for at most 100
            // polls (30000 ms).
            XLTaskInfo taskInfo = XLTaskHelper.get().getBtSubTaskInfo(currentTaskId, fileIndex).mTaskInfo;
            int status = taskInfo.mTaskStatus;
            
            if (status == 3) {
                throw new Exception(taskInfo.getErrorMsg());
            }
            
            if (status != 0) {
                // The local URL points at the file called name inside the torrent's folder. For
                // example, torrent /cache/x/a.torrent with name b.mkv gives /cache/x/b.mkv.
                String playUrl = XLTaskHelper.get().getLocalUrl(new File(torrentFile.getParent(), name));
                Log.d(TAG, "获取到播放URL: " + playUrl);
                mainHandler.post(() -> result.success(playUrl));
                return;
            }
            
            SystemClock.sleep(300);
            waited += 300;
        }
        // This and the status-3 exception propagate to playUrlBody, which reports them as
        // PLAY_ERROR.
        throw new Exception("等待子任务超时，没有可用的下载源");
    }

    private void playUrlBody(String magnetUrl, int index, Result result) {
        try {
            Log.d(TAG, "开始获取播放URL: " + magnetUrl + ", index=" + index);
            
            // The previous SDK task and P2P task are torn down first, so at most one playback is
            // active at a time.
            if (currentTaskId != null) {
                XLTaskHelper.get().deleteTask(currentTaskId);
                currentTaskId = null;
            }
            
            stopJianPianTask();
            
            // The cache folder is only used by the magnet:? and ed2k/thunder branches.
            File cacheDir = ThunderPath.thunder(md5(magnetUrl));
            
            if (magnetUrl.startsWith("magnet://")) {
                Uri uri = Uri.parse(magnetUrl);
                File torrentFile = new File(uri.getPath());
                String name = uri.getQueryParameter("name");
                int fileIndex = Integer.parseInt(uri.getQueryParameter("index"));
                
                playTorrentFile(torrentFile, name, fileIndex, result);
                return;
                
            } else if (magnetUrl.startsWith("magnet:?")) {
                GetTaskId taskId = XLTaskHelper.get().parse(magnetUrl, cacheDir);
                int timeout = 30 * 1000;
                int elapsed = 0;
                
                // Same 30000 ms / 100 ms wait as parseMagnetBody.
                while (XLTaskHelper.get().getTaskInfo(taskId).getTaskStatus() != 2 && elapsed < timeout) {
                    SystemClock.sleep(100);
                    elapsed += 100;
                }
                
                List<TorrentFileInfo> mediaFiles = parsedMedias(taskId);
                
                if (mediaFiles.isEmpty()) {
                    XLTaskHelper.get().stopTask(taskId);
                    throw new Exception("没有找到可播放的媒体文件");
                }
                
                // Matches on the torrent file index, not the list position. For example, with
                // medias at indexes 0 and 2, a request for 5 falls back to the entry at index 0.
                TorrentFileInfo selectedFile = null;
                for (TorrentFileInfo file : mediaFiles) {
                    if (file.getFileIndex() == index) {
                        selectedFile = file;
                        break;
                    }
                }
                
                if (selectedFile == null) {
                    selectedFile = mediaFiles.get(0);
                }
                
                XLTaskHelper.get().stopTask(taskId);
                
                String selectedUrl = selectedFile.getPlayUrl();
                Uri uri = Uri.parse(selectedUrl);
                File torrentFile = new File(uri.getPath());
                String name = uri.getQueryParameter("name");
                int fileIndex = Integer.parseInt(uri.getQueryParameter("index"));
                
                playTorrentFile(torrentFile, name, fileIndex, result);
                return;
                
            } else if (magnetUrl.startsWith("ftp://") 
                    || magnetUrl.startsWith("tvbox-xg:") 
                    || magnetUrl.startsWith("tvbox-xg://")
                    || magnetUrl.startsWith("jianpian://") 
                    || magnetUrl.startsWith("xg://") 
                    || magnetUrl.startsWith("xgplay://")) {
                
                String jianPianUrl = getJianPianPlayUrl(magnetUrl);
                Log.d(TAG, "获取到播放URL: " + jianPianUrl);
                mainHandler.post(() -> result.success(jianPianUrl));
                return;
                
            } else if (magnetUrl.startsWith("ed2k://") || magnetUrl.startsWith("thunder://")) {
                // Unlike the torrent branches, nothing is polled here. The local URL of the task's
                // save file is returned right after the task is added.
                currentTaskId = XLTaskHelper.get().addThunderTask(magnetUrl, cacheDir);
                String localUrl = XLTaskHelper.get().getLocalUrl(currentTaskId.getSaveFile());
                Log.d(TAG, "获取到播放URL: " + localUrl);
                mainHandler.post(() -> result.success(localUrl));
                return;
                
            } else {
                throw new Exception("不支持的链接类型: " + magnetUrl);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "获取播放URL失败", e);
            mainHandler.post(() -> result.error("PLAY_ERROR", e.getMessage(), null));
        }
    }

    private void releaseBody(Result result) {
        try {
            if (currentTaskId != null) {
                XLTaskHelper.get().deleteTask(currentTaskId);
                currentTaskId = null;
            }
            
            stopJianPianTask();
            
            // Unlike stopTaskBody, this also calls XLTaskHelper.release() after deleting the
            // current task and stopping the P2P task.
            XLTaskHelper.get().release();
            Log.d(TAG, "资源已释放");
            // 在主线程回调
            mainHandler.post(() -> result.success(Boolean.TRUE));
        } catch (Exception e) {
            Log.e(TAG, "释放资源失败", e);
            mainHandler.post(() -> result.error("RELEASE_ERROR", e.getMessage(), null));
        }
    }

    private void stopTaskBody(Result result) {
        try {
            if (currentTaskId != null) {
                XLTaskHelper.get().deleteTask(currentTaskId);
                currentTaskId = null;
            }
            
            stopJianPianTask();
            Log.d(TAG, "任务已停止");
            // 在主线程回调
            mainHandler.post(() -> result.success(Boolean.TRUE));
        } catch (Exception e) {
            Log.e(TAG, "停止任务失败", e);
            mainHandler.post(() -> result.error("STOP_ERROR", e.getMessage(), null));
        }
    }

    private String getJianPianPlayUrl(String url) throws UnsupportedEncodingException {
        if (jianPian == null) {
            jianPian = new P2PClass();
        }
        
        // A previous P2P path is stopped before the new one is started, so the helper is only ever
        // told about one path at a time.
        stopJianPianTask();
        
        // 去掉各种前缀，统一转换为 ftp 地址
        String path = URLDecoder.decode(url, "UTF-8")
            .split("\\|")[0]
            .replace("jianpian://pathtype=url&path=", "")
            .replace("tvbox-xg://", "")
            .replace("tvbox-xg:", "")
            .replace("xg://", "ftp://")
            .replace("xgplay://", "ftp://");
        
        // The path is handed over as GBK bytes and remembered, so stopJianPianTask can later pass
        // the identical bytes to a.
        jianPian.b(path.getBytes("GBK"));
        jianPianPath = path;
        
        Uri uri = Uri.parse(path);
        String pathSegment = uri.getLastPathSegment();
        // If the URI has no last segment, for example a path ending in /, the name falls back to
        // File.getName on the raw path string.
        String name = (pathSegment == null || pathSegment.isEmpty()) 
            ? new File(path).getName() 
            : pathSegment;
        
        // The reply is a loopback HTTP URL built from field a and the GBK URL-encoded file name.
        // For example, m.mp4 stays m.mp4, and spaces become +.
        return "http://127.0.0.1:" + jianPian.a + "/" + URLEncoder.encode(name, "GBK");
    }

    private void stopJianPianTask() {
        try {
            // This does nothing when the helper was never created or no path is recorded.
            if (jianPian != null && jianPianPath != null && !jianPianPath.isEmpty()) {
                jianPian.a(jianPianPath.getBytes("GBK"));
            }
        } catch (Exception e) {
            Log.w(TAG, "停止荐片任务失败: " + e.getMessage());
        } finally {
            // The path is cleared even when the stop call throws, so a failed stop is only
            // attempted once. Its error is logged, not reported to Dart.
            jianPianPath = null;
        }
    }

    private String md5(String input) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. Each of the 16 digest bytes is formatted
            // as two lowercase hex digits, with negatives wrapped (byte -1 gives ff), for 32
            // characters in total.
            byte[] messageDigest = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MessageDigest is unavailable, the folder name falls back to the decimal
            // String.hashCode. It is still deterministic, but different links can collide.
            return String.valueOf(input.hashCode());
        }
    }
}
