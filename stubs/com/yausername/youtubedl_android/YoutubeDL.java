/*
 * Stand-in for youtubedl-android's YoutubeDL (yt-dlp on Python binaries built
 * for Android, which can't run here, and YouTube can't be reached). execute
 * "downloads" the video whose id the URL names by copying <id>.<ext> from the
 * folder named by the system property youtubedl.videos to the -o template's
 * path, reporting progress as yt-dlp does.
 */
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class YoutubeDL {
    private static final YoutubeDL INSTANCE = new YoutubeDL();
    private static final Pattern VIDEO_ID =
            Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]+)");

    /** Processes still copying; destroying one removes it. */
    private final Map<String, Boolean> running = new ConcurrentHashMap<>();

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing in this stub, whereas the library's init unpacks its bundled binaries.
     */
    public void init(Context context) {
    }

    /**
     * Empty here, whereas the library fetches a newer yt-dlp build for the given channel.
     */
    public void updateYoutubeDL(Context context, UpdateChannel channel) {
    }

    /**
     * Unlike the library, this starts no yt-dlp process and returns no response. It reads only the
     * URL and the -o option and copies a local file in 64 KiB chunks.
     */
    public void execute(YoutubeDLRequest request, String processId,
                        Function3<Float, Long, String, Unit> callback) throws IOException {
        Matcher id = VIDEO_ID.matcher(request.url);
        String videoId = id.find() ? id.group(1) : request.url;
        File source = findVideo(videoId);
        if (source == null) throw new IOException("ERROR: [youtube] " + videoId + ": Video unavailable");
        String name = source.getName();
        File target = new File(request.options.get("-o")
                .replace("%(ext)s", name.substring(name.lastIndexOf('.') + 1)));
        running.put(processId, true);
        long total = source.length();
        long copied = 0;
        long started = System.currentTimeMillis();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) > 0; ) {
                if (!running.containsKey(processId)) throw new IOException("Process " + processId + " was destroyed");
                out.write(buffer, 0, read);
                copied += read;
                float percent = total == 0 ? 100f : copied * 100f / total;
                double perSecond = copied / Math.max(0.001, (System.currentTimeMillis() - started) / 1000.0);
                long eta = Math.round((total - copied) / perSecond);
                String line = String.format(Locale.US, "[download] %5.1f%% of %s at %s/s ETA %02d:%02d",
                        percent, size(total), size(perSecond), eta / 60, eta % 60);
                if (callback != null) callback.invoke(percent, eta, line);
            }
        } finally {
            running.remove(processId);
        }
    }

    /**
     * Only removes the id from the map, so the copy loop stops at its next chunk. The library
     * kills the running process instead.
     */
    public void destroyProcessById(String processId) {
        running.remove(processId);
    }

    private static File findVideo(String id) {
        File[] files = new File(System.getProperty("youtubedl.videos", ".")).listFiles();
        if (files == null) return null;
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(id + ".")) return file;
        }
        return null;
    }

    private static String size(double bytes) {
        String[] units = {"KiB", "MiB", "GiB"};
        double value = bytes / 1024;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    public abstract static class UpdateChannel {
        public static final class STABLE extends UpdateChannel {
            public static final STABLE INSTANCE = new STABLE();
        }
    }
}
