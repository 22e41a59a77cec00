/*
 * Hands out one DelegatingLogger per name, creating it on first request and reusing it after that;
 * all of them share one event queue.
 */
package logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import logapi.Logger;
import logapi.LoggerFactory;
import logevent.LogEvent;

/**
 * Default implementation of LoggerFactory: produces one {@link DelegatingLogger} per name,
 * all sharing the same event queue.
 *
 */
public final class DefaultLoggerFactory implements LoggerFactory {
    /**
     * Read only when a logger is created; changing it later leaves existing loggers as they are.
     */
    public volatile boolean fallbackToNop = false;
    public final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<>();
    public final LinkedBlockingQueue<LogEvent> eventQueue = new LinkedBlockingQueue<>();

    @Override
    public final synchronized Logger getLogger(String name) {
        // synchronized makes this get-then-put one step per name.
        DelegatingLogger logger = (DelegatingLogger) loggers.get(name);
        if (logger == null) {
            logger = new DelegatingLogger(name, eventQueue, fallbackToNop);
            loggers.put(name, logger);
        }
        return logger;
    }

}
