/*
 * Logger that discards its input: every logging method defined here has an empty body, and its
 * five level checks return false. DelegatingLogger.resolve() returns the shared INSTANCE when a
 * logger was made with fallbackToNop and has no delegate, so all such loggers point at one object.
 */
package logging;

import com.hierynomus.protocol.transport.TransportException;

import java.io.Serializable;

import logapi.Logger;

/**
 * Implementation which silently ignores all input.
 *
 */
public final class NopLogger implements Logger, Serializable {

    /**
     * One shared instance serves every caller because the class keeps no instance state.
     */
    public static final NopLogger INSTANCE = new NopLogger();

    @Override
    public final String getName() {
        // Fixed name for every use; a DelegatingLogger still reports its own name, since its
        // getName returns its field without calling resolve().
        return "NOP";
    }

    @Override
    public final boolean isTraceEnabled() {
        // Returning false lets callers that test a level first skip building the message at all.
        return false;
    }

    @Override
    public final void trace(Object marker, String message) {
        // no op
    }

    @Override
    public final void debug(Object marker, String message) {
        // no op
    }

    @Override
    public final void trace(Object marker, Object arg1, String message) {
        // no op
    }

    @Override
    public final void trace(Object... objs) {
        // no op
    }

    @Override
    public final boolean isDebugEnabled() {
        return false;
    }

    @Override
    public final void info(Object marker, String message) {
        // no op
    }

    @Override
    public final void info(String message) {
        // no op
    }

    @Override
    public final void warn(Object marker, String message) {
        // no op
    }

    @Override
    public final boolean isInfoEnabled() {
        return false;
    }

    /**
     * Varargs are accepted and ignored, so format placeholders are never filled and arguments are
     * never turned into text.
     */
    @Override
    public final void debug(String format, Object... args) {
        // no op
    }

    @Override
    public final boolean isWarnEnabled() {
        return false;
    }

    @Override
    public final void trace(String message) {
        // no op
    }

    @Override
    public final boolean isErrorEnabled() {
        return false;
    }

    @Override
    public final void info(String format, Object... args) {
        // no op
    }

    @Override
    public final void debug(Object marker, Object arg1, String message) {
        // no op
    }

    /**
     * Empty like the others: a transport exception passed here is neither logged nor rethrown.
     */
    @Override
    public final void error(TransportException e) {

    }

    @Override
    public final void warn(String format, Object... arguments) {

    }

    @Override
    public final void error(String message) {
        // no op
    }

    @Override
    public final void warn(String message, Throwable t) {
        // no op
    }

    @Override
    public final void error(String message, Throwable t) {
        // no op
    }

    @Override
    public final void warn(String message) {
        // no op
    }

    @Override
    public final void info(Object marker, Object arg1, String message) {
        // no op
    }

    @Override
    public final void debug(String format, Throwable arg) {
        // no op
    }

    @Override
    public final void debug(String message) {
        // no op
    }

    @Override
    public final void warn(Object marker, Object arg1, String message) {
        // no op
    }

    @Override
    public final void error(Object marker, Object arg1, String message) {
        // no op
    }

    @Override
    public final void error(Object marker, String message) {
        // no op
    }
}
