// Stand-in for the Flutter embedding (not served): holds the messenger, the plugins and the platform view
// registry; runs no Dart.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final Map<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding binding;

    /**
     * Unlike Flutter's constructor, this one starts no native engine and auto-registers no
     * generated plugins; destroy below likewise only detaches plugins, where Flutter's also shuts
     * the engine down.
     */
    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return new PluginRegistry() {
            public void add(FlutterPlugin plugin) {
                if (!plugins.containsKey(plugin.getClass())) {
                    plugins.put(plugin.getClass(), plugin);
                    plugin.onAttachedToEngine(binding);
                }
            }

            public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
                return plugins.get(pluginClass);
            }

            public void removeAll() {
                for (FlutterPlugin plugin : plugins.values()) {
                    plugin.onDetachedFromEngine(binding);
                }
                plugins.clear();
            }
        };
    }

    public void destroy() {
        getPlugins().removeAll();
    }
}
