/*
 * Forwards every Logger call to a target picked at call time by resolve(). The target is the
 * delegate once one is set, otherwise the shared NopLogger when fallbackToNop was given, otherwise
 * a QueueingLogger bound to this logger, its name and the shared event queue. Because each call
 * resolves again, setting delegate later redirects all following calls without replacing this
 * object, which DefaultLoggerFactory caches by name. Equality and hash code depend on the name
 * alone. checkLogMethod separately looks up and caches a public log(LogEvent) method on the
 * delegate.
 */
package logging;

import com.hierynomus.protocol.transport.TransportException;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import logapi.Logger;
import logevent.LogEvent;
import logevent.QueueingLogger;

/**
 * Logger that hands functionality off to a designated delegate.
 *
 */
public final class DelegatingLogger implements Logger {
    public final String name;
    public final Queue eventQueue;
    public final boolean fallbackToNop;
    /**
     * volatile so a delegate set on one thread is seen by resolve() on other threads.
     */
    public volatile Logger delegate;
    /**
     * Built by resolve() on first need and reused while no delegate is set.
     */
    public QueueingLogger eventAdapter;

    public DelegatingLogger(String name, LinkedBlockingQueue eventQueue, boolean fallbackToNop) {
        this.name = name;
        this.eventQueue = eventQueue;
        this.fallbackToNop = fallbackToNop;
    }

    /**
     * Check order matters: a set delegate wins even if fallbackToNop is true. For example, with no
     * delegate and fallbackToNop false, the first call builds the adapter and every later call
     * returns that same adapter until a delegate appears.
     */
    public final Logger resolve() {
        if (this.delegate != null) {
            return this.delegate;
        } else if (this.fallbackToNop) {
            return NopLogger.INSTANCE;
        } else {
            if (this.eventAdapter == null) {
                QueueingLogger adapter = new QueueingLogger();
                adapter.logger = this;
                adapter.name = this.name;
                adapter.eventQueue = this.eventQueue;
                this.eventAdapter = adapter;
            }
            return this.eventAdapter;
        }
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean isDebugEnabled() {
        // Level checks come from the resolved target, so the answer can change once a delegate is
        // set; it is always false while NopLogger is the target.
        return this.resolve().isDebugEnabled();
    }

    @Override
    public final void trace(String message) {
        this.resolve().trace(message);
    }

    @Override
    public final void info(Object marker, String message) {
        this.resolve().info(marker, message);
    }

    @Override
    public final void info(String message) {
        this.resolve().info(message);
    }

    @Override
    public final boolean isInfoEnabled() {
        return this.resolve().isInfoEnabled();
    }

    @Override
    public final void debug(String format, Object... args) {
        this.resolve().debug(format, args);
    }

    @Override
    public final boolean isWarnEnabled() {
        return this.resolve().isWarnEnabled();
    }

    @Override
    public final boolean isErrorEnabled() {
        return this.resolve().isErrorEnabled();
    }

    @Override
    public final void info(String format, Object... args) {
        this.resolve().info(format, args);
    }

    @Override
    public final void debug(Object marker, Object arg1, String message) {
        this.resolve().debug(marker, arg1, message);
    }

    @Override
    public final void error(TransportException e) {
        this.resolve().error(e);
    }

    @Override
    public final void warn(String format, Object... arguments) {
        this.resolve().warn(format, arguments);
    }

    @Override
    public final void error(String message) {
        this.resolve().error(message);
    }

    @Override
    public final boolean isEnabledForLevel(int level) {
        return this.resolve().isEnabledForLevel(level);
    }

    @Override
    public final void warn(String message, Throwable t) {
        this.resolve().warn(message, t);
    }

    @Override
    public final void debug(String message) {
        this.resolve().debug(message);
    }

    @Override
    public final void warn(Object marker, Object arg1, String message) {
        this.resolve().warn(marker, arg1, message);
    }

    @Override
    public final void error(String message, Throwable t) {
        this.resolve().error(message, t);
    }

    @Override
    public final void error(Object marker, Object arg1, String message) {
        this.resolve().error(marker, arg1, message);
    }

    @Override
    public final void error(Object marker, String message) {
        this.resolve().error(marker, message);
    }

    @Override
    public final void warn(String message) {
        this.resolve().warn(message);
    }

    @Override
    public final void info(Object marker, Object arg1, String message) {
        this.resolve().info(marker, arg1, message);
    }

    @Override
    public final void debug(String format, Throwable arg) {
        this.resolve().debug(format, arg);
    }

    @Override
    public final void trace(Object... objs) {
        this.resolve().trace(objs);
    }

    @Override
    public final boolean isTraceEnabled() {
        return this.resolve().isTraceEnabled();
    }

    @Override
    public final void trace(Object marker, String message) {
        this.resolve().trace(marker, message);
    }

    @Override
    public final void debug(Object marker, String message) {
        this.resolve().debug(marker, message);
    }

    @Override
    public final void trace(Object marker, Object arg1, String message) {
        this.resolve().trace(marker, arg1, message);
    }

    @Override
    public final void warn(Object marker, String message) {
        this.resolve().warn(marker, message);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            DelegatingLogger that = (DelegatingLogger) o;
            // Only the name is compared, so two loggers for one name are equal even with different
            // delegates; hashCode below uses the same field.
            return this.name.equals(that.name);
        }
    }

    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }

    /**
     * Set by checkLogMethod when the delegate has a public log(LogEvent) method.
     */
    public Method logMethod;
    /* max 3 values: null = not tested, TRUE = ok, FALSE = not available */
    public Boolean hasLogMethod;

    /**
     * Looks up log(LogEvent) on the delegate's runtime class once and caches the outcome; later
     * calls return the cached answer even if delegate has since changed. getMethod finds only
     * public methods, inherited ones included. delegate must be non-null on the first uncached
     * call.
     */
    public final boolean checkLogMethod() {
        if (hasLogMethod != null) {
            return hasLogMethod;
        }

        try {
            this.logMethod = delegate.getClass().getMethod("log", LogEvent.class);
            hasLogMethod = Boolean.TRUE;
        } catch (NoSuchMethodException ignored) {
            hasLogMethod = Boolean.FALSE;
        }
        return hasLogMethod;
    }
}
