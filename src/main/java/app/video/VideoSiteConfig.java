/*
 * Singleton whose static block compiles patterns for an .html path segment, a vid query value and
 * a quoted numeric duration, and builds a fixed map of Origin, Referer and User-Agent headers.
 */
package app.video;

import com.google.common.collect.ImmutableMap;

import java.util.regex.Pattern;

/**
 * 视频站点配置
 */
public final class VideoSiteConfig {

    public static final VideoSiteConfig INSTANCE = new VideoSiteConfig();

    static {
        // 视频 URL 匹配
        Pattern.compile("/([^/]+)\\.html");
        Pattern.compile("[?&]vid=([^&]+)");
        // 时长字段的正则
        Pattern.compile("\"duration\":\"(\\d+)\"");

        // 请求头
        ImmutableMap.of(
            "Origin", "https://v.qq.com",
            "Referer", "https://v.qq.com/",
            "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/139.0.0.0 Safari/537.36"
        );
    }

    public VideoSiteConfig() {
    }
}
