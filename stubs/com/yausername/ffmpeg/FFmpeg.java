/*
 * Stand-in for youtubedl-android's FFmpeg (com.yausername.ffmpeg), whose
 * Android-only binaries can't run here. The stand-in YoutubeDL copies whole
 * videos, so there is nothing to merge and nothing to set up.
 */
package com.yausername.ffmpeg;

import android.content.Context;

public final class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

    public static FFmpeg getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
    }
}
