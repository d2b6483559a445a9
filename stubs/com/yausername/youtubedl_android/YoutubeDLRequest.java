/*
 * Stand-in for youtubedl-android's YoutubeDLRequest: the URL and the yt-dlp
 * options that the stand-in YoutubeDL reads.
 */
package com.yausername.youtubedl_android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class YoutubeDLRequest {
    final String url;
    final Map<String, String> options = new LinkedHashMap<>();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    public YoutubeDLRequest addOption(String option) {
        options.put(option, null);
        return this;
    }

    public YoutubeDLRequest addOption(String option, String argument) {
        options.put(option, argument);
        return this;
    }
}
