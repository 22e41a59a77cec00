package app.channel;

import android.media.AudioTrack;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.d0_2;
import androidx.media3.common.Format;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioTrackAudioOutput;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.KeyRequestInfo;

import app.jarplugin.JarLoaderPlugin;
import app.jarplugin.PhpPlugin;

import bridge.ResultCallback;

import collections.MapsKt;

import com.example.selrenix.MainActivity;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.selrenix.thunder.ThunderPlugin;

import core.Pair;

import emoji.FontEmojiConfig;
import emoji.FontMetadataLoader;
import emoji.LoaderCallbackAdapter;
import emoji.MetadataLoader;

import events.ChannelEmitter;

import helpers.EmojiConfigFactory;
import helpers.EmojiLoadCallback;
import helpers.TextReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

import plugin.MethodCall;
import plugin.MethodChannel;
import plugin.MethodResult;

import services.EmojiFontLoader;

import strings.Joiner;

import text.Charsets;
import text.StringOpsKt;

/**
 * A Runnable whose three untyped fields are cast differently per kind. Callers must supply objects
 * in the order each case expects. A mismatch fails when the task runs, not when it is built.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(int i, Object obj, Object obj2, Object obj3) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 decodes the bytes to PNG; decodeImageToPng sends the reply itself.
                MainActivity.decodeImageToPng((MainActivity) this.first, (byte[]) this.second, (ResultCallback) this.third);
                return;
            case 1:
                JarLoaderPlugin.handleMethodCall((MethodCall) this.first, (JarLoaderPlugin) this.second, (ResultCallback) this.third);
                return;
            case 2:
                PhpPlugin phpPlugin = (PhpPlugin) this.first;
                String str = (String) this.second;
                ResultCallback resultCallback = (ResultCallback) this.third;
                Map map = null;
                // Without an installed PHP the reply is an error text under the same key as normal
                // output, not an exception.
                if (!phpPlugin.isInstalled()) {
                    map = MapsKt.singletonMap(new Pair("textOutputOrError", "Error: PHP 未安装"));
                } else {
                    try {
                        // The code is passed with -r and runs in the PHP directory. Plugin
                        // environment entries overwrite inherited variables of the same name.
                        ProcessBuilder directory = new ProcessBuilder(phpPlugin.getPhpPath(), "-r", str).directory(new File(phpPlugin.getPhpDir()));
                        Map<String, String> environment = directory.environment();
                        for (Map.Entry entry : (Set<Map.Entry>) phpPlugin.buildEnvironment().entrySet()) {
                            String str2 = (String) entry.getKey();
                            String str3 = (String) entry.getValue();
                            environment.put(str2, str3);
                        }
                        Process start = directory.start();
                        InputStream inputStream = start.getInputStream();
                        Charset charset = Charsets.UTF_8;
                        // Both streams are read to the end as UTF-8, stdout first, and only then
                        // does the thread wait for exit.
                        String output = TextReader.readText(new BufferedReader(new InputStreamReader(inputStream, charset), 8192));
                        InputStream errorStream = start.getErrorStream();
                        String errorOutput = TextReader.readText(new BufferedReader(new InputStreamReader(errorStream, charset), 8192));
                        start.waitFor();
                        // Output and error text are joined and trimmed. For example, "ok\n" with
                        // empty stderr gives "ok".
                        map = MapsKt.singletonMap(new Pair("textOutputOrError", StringOpsKt.trim(output + errorOutput).toString()));
                    } catch (Exception e6) {
                        // Any failure while starting or reading becomes "Error: " followed by the
                        // exception message.
                        map = MapsKt.singletonMap(new Pair("textOutputOrError", Joiner.join("Error: ", e6.getMessage())));
                    }
                }
                // Every path above sets the map, so the callback is answered once, on the plugin's
                // main handler.
                phpPlugin.mainHandler.post(new SuccessTask(resultCallback, map, 1));
                return;
            case 3:
                ThunderPlugin.parseMagnetAsync((ThunderPlugin) this.first, (String) this.second, (MethodResult) this.third);
                return;
            case 4:
                ChannelEmitter emitter = (ChannelEmitter) this.first;
                String str5 = (String) this.second;
                Object obj = this.third;
                MethodChannel methodChannel = emitter.channel;
                // With no channel attached the event is dropped without error.
                if (methodChannel != null) {
                    methodChannel.invokeMethod(str5, obj, null);
                    return;
                }
                return;
            case 5:
                EmojiFontLoader loader = (EmojiFontLoader) this.first;
                EmojiLoadCallback callback = (EmojiLoadCallback) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                try {
                    FontEmojiConfig config = EmojiConfigFactory.create(loader.context);
                    // A null config means no font provider. Throwing here routes it through the
                    // catch, so the callback reports it.
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    FontMetadataLoader fontMetadataLoader = (FontMetadataLoader) (MetadataLoader) config.metadataLoader;
                    synchronized (fontMetadataLoader.lock) {
                        // The loader receives this executor, under its lock, before load is
                        // started.
                        fontMetadataLoader.executor = threadPoolExecutor;
                    }
                    MetadataLoader metadataLoader = (MetadataLoader) config.metadataLoader;
                    metadataLoader.load(new LoaderCallbackAdapter(callback, threadPoolExecutor));
                    return;
                } catch (Throwable th) {
                    callback.onFailed(th);
                    // On failure no load will use the executor, so it is shut down here.
                    threadPoolExecutor.shutdown();
                    return;
                }
            case 6:
                ViewGroup viewGroup = (ViewGroup) this.first;
                View view = (View) this.second;
                androidx.fragment.app.f_2 info = (androidx.fragment.app.f_2) this.third;
                // The view transition ends before the completion call that follows.
                viewGroup.endViewTransition(view);
                ((d0_2) info.c.a).c(info);
                return;
            // Kinds 7 and up forward the three fields, in order, to static helpers.
            case 7:
                Util.c((ListenableFuture) this.first, (SettableFuture) this.second, (AsyncFunction) this.third);
                return;
            case 8:
                Util.a((SettableFuture) this.first, (Runnable) this.second, this.third);
                return;
            case 9:
                AudioRendererEventListener.EventDispatcher.i((AudioRendererEventListener.EventDispatcher) this.first, (Format) this.second, (DecoderReuseEvaluation) this.third);
                return;
            case 10:
                AudioTrackAudioOutput.a((AudioTrack) this.first, (Handler) this.second, (ListenerSet) this.third);
                return;
            case 11:
                DrmSessionEventListener.EventDispatcher.d((DrmSessionEventListener.EventDispatcher) this.first, (DrmSessionEventListener) this.second, (Exception) this.third);
                return;
            case 12:
                DrmSessionEventListener.EventDispatcher.f((DrmSessionEventListener.EventDispatcher) this.first, (DrmSessionEventListener) this.second, (KeyRequestInfo) this.third);
                return;
            default:
                ExternalParser.c((ExternalParser) this.first, (InputStream) this.second, (Metadata) this.third);
                return;
        }
    }
}
