/*
 * Picks the logger factory once, in the constructor: kind 1 gives a DefaultLoggerFactory and any
 * other kind a SimpleLoggerFactory; factory is final, so the choice cannot change later.
 */
package logging;

import java.util.concurrent.ConcurrentHashMap;

import logapi.LoggerFactory;
import simplelog.SimpleLoggerFactory;

/**
 * Picks the logger factory implementation for the given kind.
 */
public final class LoggerBinder {

    public final int kind;

    public final LoggerFactory factory;

    public LoggerBinder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                factory = new DefaultLoggerFactory();
                new ConcurrentHashMap<>();
                new ThreadLocal<>();
                new InheritableMapThreadLocal();
                return;
            default:
                factory = new SimpleLoggerFactory();
                new ConcurrentHashMap<>();
                return;
        }
    }
}
