/*
 * Singleton with a private constructor; loading the class compiles patterns for an id_ path
 * segment before .html and for the vid and s query parameters.
 */
package app.video;

import java.util.regex.Pattern;

public final class EpisodeUrlPatterns {

    public static final EpisodeUrlPatterns INSTANCE = new EpisodeUrlPatterns();

    static {
        Pattern.compile("/id_([^./?]+)\\.html");
        Pattern.compile("[?&]vid=([^&]+)");
        Pattern.compile("[?&]s=([^&]+)");
    }

    private EpisodeUrlPatterns() {
    }
}
