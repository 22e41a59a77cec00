/*
 * Keeps one spider instance per distinct JAR content in a process-wide singleton, so the same
 * bytes loaded from a path or from memory reuse one object. load must run first: it returns the
 * key that invoke needs. proxyLocal finds its spider through the key stored under "site" in
 * ProxyHandler.cache. setContext supplies the dex output directory on Android and the value for
 * every Context parameter, so it should be set before spiders are loaded or called.
 */
package com.selrenix.jar;

import android.content.Context;

import app.channel.ProxyHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads spider JARs and calls their spider class. A spider class is the first public class of the JAR that
 * declares homeContent; it is made once per JAR (key = MD5 of the JAR's bytes). On Android the JAR loads
 * through DexClassLoader, on a plain JVM through URLClassLoader.
 */
public final class JarLoader {
    private static final JarLoader INSTANCE = new JarLoader();

    /**
     * Keyed by the lowercase hex MD5 of the JAR bytes; only JARs that yielded a spider are stored.
     */
    private final Map<String, Object> spiders = new ConcurrentHashMap<>();
    /**
     * Volatile so a context set on one thread is seen by loads and invokes on others.
     */
    private volatile Context context;

    public static JarLoader get() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Loads a JAR given by path or by its bytes; returns {jarKey, spider class name}, or null if it holds no spider. */
    public String[] load(String path, Object data) throws Exception {
        // Data counts as given only if it is a byte array or a non-empty CharSequence; an empty
        // string or any other object means the file at path is read.
        boolean given = data instanceof byte[] || data instanceof CharSequence && ((CharSequence) data).length() > 0;
        byte[] bytes = !given ? Files.readAllBytes(new File(path).toPath())
                : data instanceof byte[] ? (byte[]) data : data.toString().getBytes(StandardCharsets.UTF_8);
        String jarKey = md5(bytes);
        Object spider = spiders.get(jarKey);
        if (spider == null) {
            // Given bytes are written to a temp file named by their key, overwritten on each cache
            // miss, because both class loaders need a file.
            File jar = given ? new File(System.getProperty("java.io.tmpdir"), "spider_" + jarKey + ".jar") : new File(path);
            if (given) {
                try (OutputStream out = new FileOutputStream(jar)) {
                    out.write(bytes);
                }
            }
            ClassLoader loader = classLoader(jar);
            for (String name : classNames(jar)) {
                Class<?> cls;
                try {
                    // Classes that fail to load or link are skipped, so one broken class does not
                    // stop the scan.
                    cls = loader.loadClass(name);
                } catch (Throwable e) {
                    continue;
                }
                // hasMethod also sees inherited public methods, so a subclass of a base declaring
                // homeContent qualifies. getConstructor needs a public no-argument constructor,
                // otherwise the exception leaves load.
                if (Modifier.isPublic(cls.getModifiers()) && !Modifier.isAbstract(cls.getModifiers()) && hasMethod(cls, "homeContent")) {
                    spider = cls.getConstructor().newInstance();
                    break;
                }
            }
            // Nothing is cached on a miss, so loading the same JAR again rescans it.
            if (spider == null) {
                return null;
            }
            spiders.put(jarKey, spider);
        }
        return new String[]{jarKey, spider.getClass().getName()};
    }

    /** Calls the spider's method: the one with as many parameters as args, else any of that name. */
    public Object invoke(String jarKey, String method, List<Object> args) throws Exception {
        Object spider = spiders.get(jarKey);
        if (spider == null) {
            throw new IllegalStateException("JAR not loaded: " + jarKey);
        }
        Method target = null;
        for (Method m : spider.getClass().getMethods()) {
            // The first method with the name is kept; a later one replaces it only if its
            // parameter count equals args.size(). With foo(a) and foo(a, b) and two args, foo(a,
            // b) wins; with three args, whichever getMethods listed first stays.
            if (m.getName().equals(method) && (target == null || m.getParameterCount() == args.size())) {
                target = m;
            }
        }
        if (target == null) {
            throw new NoSuchMethodException(spider.getClass().getName() + "." + method);
        }
        Class<?>[] types = target.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Parameters beyond the given args receive null, which coerce turns into false, 0 or
            // null.
            values[i] = coerce(types[i], i < args.size() ? args.get(i) : null);
        }
        return target.invoke(spider, values);
    }

    /** The proxy hook (proxyLocal(Map)) of the site ProxyHandler.registerSite recorded last: {status, content type, body, headers}, or null. */
    public Object[] proxyLocal(Map<String, String> params) throws Exception {
        Object site = ProxyHandler.cache.get("site");
        Object spider = site != null ? spiders.get(site) : null;
        if (spider == null) {
            return null;
        }
        Method hook;
        try {
            hook = spider.getClass().getMethod("proxyLocal", Map.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
        Object result = hook.invoke(spider, params);
        // A List result becomes an array; any other non-null type that is not Object[] throws
        // ClassCastException, and null stays null.
        return result instanceof List ? ((List<?>) result).toArray() : (Object[]) result;
    }

    /**
     * Context parameters always get the stored context, whatever the caller passed. Strings use
     * toString, and Boolean.valueOf yields false for any text but "true". Numbers are truncated
     * (3.9 becomes 3), and other text goes through parseInt. Map entries are stringified, so a
     * null value becomes "null". A non-list value for a List parameter is wrapped, so 5 becomes
     * ["5"].
     */
    private Object coerce(Class<?> type, Object value) {
        if (Context.class.isAssignableFrom(type)) {
            return context;
        }
        if (value == null) {
            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
        }
        if (Map.class.isAssignableFrom(type) && value instanceof Map) {
            HashMap<String, String> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            return map;
        }
        if (List.class.isAssignableFrom(type) && !(value instanceof List)) {
            return new ArrayList<>(Collections.singletonList(value.toString()));
        }
        return value;
    }

    private ClassLoader classLoader(File jar) throws IOException {
        ClassLoader parent = JarLoader.class.getClassLoader();
        // Android's runtime reports a VM name containing "Dalvik"; without a context, dex output
        // goes beside the JAR.
        if (System.getProperty("java.vm.name", "").contains("Dalvik")) {
            File dir = context != null ? context.getCodeCacheDir() : jar.getParentFile();
            return new dalvik.system.DexClassLoader(jar.getAbsolutePath(), dir.getAbsolutePath(), null, parent);
        }
        return new URLClassLoader(new URL[]{jar.toURI().toURL()}, parent);
    }

    @SuppressWarnings("deprecation")
    private static List<String> classNames(File jar) throws IOException {
        List<String> names = new ArrayList<>();
        if (System.getProperty("java.vm.name", "").contains("Dalvik")) {
            // On Android the class names come from the dex entries.
            names.addAll(Collections.list(new dalvik.system.DexFile(jar).entries()));
        } else {
            try (ZipFile zip = new ZipFile(jar)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.endsWith(".class")) {
                        // An entry such as "a/b/Spider.class" becomes "a.b.Spider".
                        names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            } catch (IOException e) {
                // A zip read error returns the names gathered so far, without the nested-class
                // filter below.
                return names;
            }
        }
        // Names containing '$' are nested or anonymous classes and are never spider candidates.
        names.removeIf(name -> name.contains("$"));
        return names;
    }

    private static boolean hasMethod(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving a 32-character key.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
