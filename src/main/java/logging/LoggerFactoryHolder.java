/*
 * Static holder for a LoggerContext and an initialized flag, both starting unset.
 */
package logging;

public abstract class LoggerFactoryHolder {

    public static LoggerContext factory = null;
    public static boolean initialized = false;

}
