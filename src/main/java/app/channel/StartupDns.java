/*
 * Combines three jobs in one singleton: an append-only log with one JSON object per line, teardown
 * of the proxy server state held in ProxyHandler's static fields, and an OkHttp DNS resolver that
 * resolves only the host of the startup endpoint URL. Entries are appended under both this
 * object's monitor and a file lock, and caller data is converted recursively by toJsonValue.
 * writeLog and stopProxyServer share one monitor, so through INSTANCE they never run at the same
 * time.
 */
package app.channel;

import android.content.Context;
import android.util.Log;

import com.example.selrenix.SecureStartupTransport;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;

import okhttp3.Dns;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StartupDns implements Dns {
    /**
     * The static log helpers route through this instance, so their writes share its monitor.
     */
    public static final StartupDns INSTANCE = new StartupDns();

    /**
     * Writes at level error; str is the tag and str2 the message, and map is extra data that is
     * left out of the entry when null or empty.
     */
    public static final void logError(Context context, String str, String str2, Map<String, ? extends Object> map) {
        INSTANCE.writeLog(context, "error", str, str2, map);
    }

    public static final void logInfo(Context context, String str, String str2, Map<String, ? extends Object> map) {
        INSTANCE.writeLog(context, "info", str, str2, map);
    }

    /**
     * Exceptions from any step, from building the JSON to writing the file, are caught and sent to
     * Logcat, so a logging failure doesn't reach the caller.
     */
    public final synchronized void writeLog(Context context, String str, String str2, String str3, Map<String, ? extends Object> map) {
        try {
            File logFile = getLogFile(context);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("timestamp", timestamp());
            jSONObject.put("level", str);
            jSONObject.put("tag", str2);
            jSONObject.put("message", str3);
            if (map != null && !map.isEmpty()) {
                jSONObject.put("data", toJsonObject(map));
            }
            RandomAccessFile randomAccessFile = new RandomAccessFile(logFile, "rw");
            try {
                FileChannel channel = randomAccessFile.getChannel();
                // An exclusive lock on the whole file stops writers in other processes from
                // interleaving with this append; synchronized only covers threads calling through
                // this object.
                FileLock lock = channel.lock();
                try {
                    // Start the log over once it grows past 10 MB
                    if (channel.size() > 10485760) {
                        // The size is checked before writing, so the file can exceed 10485760
                        // bytes by the newest entry, and truncation drops every earlier entry.
                        channel.truncate(0L);
                    }
                    // The channel of a freshly opened rw file starts at offset 0, so it must move
                    // to the end first or it would overwrite existing entries.
                    channel.position(channel.size());
                    byte[] bytes = (jSONObject + "\n").getBytes(Charsets.UTF_8);
                    channel.write(ByteBuffer.wrap(bytes));
                    // Forcing content and metadata to storage after every entry keeps entries
                    // across a crash, at the cost of a sync on each write.
                    channel.force(true);
                } finally {
                    lock.release();
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(randomAccessFile, th);
                throw th;
            }
            randomAccessFile.close();
        } catch (Exception e6) {
            Log.e("NativeT4Logger", "写入 T4 原生日志失败: " + e6.getMessage(), e6);
        }
    }

    public final synchronized void stopProxyServer() {
        ProxyHandler proxyHandler = ProxyHandler.instance;
        if (proxyHandler != null) {
            logInfo(proxyHandler.context, "ProxyServer", "原生代理服务器已停止", null);
        }
        // Logging happens before stop so it can still use the handler's context while the instance
        // is set.
        NanoHTTPD proxyServer = ProxyHandler.instance;
        if (proxyServer != null) {
            proxyServer.stop();
        }
        // The static state is reset to no server, port -1 and an empty cache, so a later start
        // begins from scratch.
        ProxyHandler.instance = null;
        ProxyHandler.port = -1;
        ProxyHandler.cache.clear();
        Log.d("ProxyServer", "代理服务器已停止");
    }

    @Override // okhttp3.Dns
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        HttpUrl endpointUrl = SecureStartupTransport.INSTANCE.getEndpointUrl();
        // Only the startup endpoint's own host may be resolved
        if (hostname.equalsIgnoreCase(endpointUrl.host())) {
            // Resolves through InetAddress.getByName and returns only its first address, as a
            // one-element list.
            return Collections.singletonList(InetAddress.getByName(endpointUrl.host()));
        }
        // Every other host fails resolution, so an OkHttp client using this Dns can reach only the
        // endpoint host, redirect targets included.
        throw new UnknownHostException("startup host rejected");
    }

    /**
     * Converts a value into something JSONObject accepts. Null becomes JSONObject.NULL, and
     * numbers, booleans and strings pass unchanged. Maps become objects with stringified keys,
     * skipping null keys. Iterables become JSON arrays, converted recursively. Anything else becomes its
     * toString.
     */
    public static Object toJsonValue(Object obj) throws JSONException {
        if (obj == null) {
            return JSONObject.NULL;
        }
        if ((obj instanceof Number) || (obj instanceof Boolean) || (obj instanceof String)) {
            return obj;
        }
        if (obj instanceof Map) {
            JSONObject jSONObject = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (key != null) {
                    jSONObject.put(key.toString(), toJsonValue(value));
                }
            }
            return jSONObject;
        }
        if (!(obj instanceof Iterable)) {
            return obj.toString();
        }
        Iterable iterable = (Iterable) obj;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (Object obj2 : iterable) {
            arrayList.add(toJsonValue(obj2));
        }
        return new JSONArray(arrayList);
    }

    public static String timestamp() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = simpleDateFormat.format(new Date());
        return format;
    }

    public static JSONObject toJsonObject(Map<String, ? extends Object> map) throws JSONException {
        JSONObject jSONObject = new JSONObject();
        // Keys are used as they are, without the null-key skip that the map branch of toJsonValue
        // applies.
        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            jSONObject.put(entry.getKey(), toJsonValue(entry.getValue()));
        }
        return jSONObject;
    }

    public static File getLogFile(Context context) throws IOException {
        // The log goes in an app_flutter directory beside the app's files directory, not inside
        // it; both the directory and the empty file are created on first use.
        File parentFile = new File(context.getFilesDir().getParentFile(), "app_flutter");
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        File file = new File(parentFile, "t4_debug_logs.json");
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }
}
