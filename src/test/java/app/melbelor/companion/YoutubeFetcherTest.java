package app.melbelor.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.melbelor.web.MelbelorWebServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The page fetches a YouTube video through MainActivity and it is uploaded to the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeFetcherTest {
    private static final String BASE = BuildConfig.MELBELOR_WEB_URL;
    private static final String PREFIX = "window.onMelbelorEvent && window.onMelbelorEvent(";

    private MelbelorWebServer server;
    private MainActivity activity;
    private byte[] video;

    @Before
    public void start() throws Exception {
        server = Fixtures.webServer();
        File videos = Files.createTempDirectory("videos").toFile();
        video = new byte[300_000];
        new Random(1).nextBytes(video);
        Files.write(new File(videos, "dQw4w9WgXcQ.mp4").toPath(), video);
        System.setProperty("youtubedl.videos", videos.getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Asks for the fetch as the page does and returns the events the page receives, up to the last one. */
    private List<JSONObject> fetch(String url, String uploadUrl, String headersJson) throws Exception {
        ShadowWebView page = MainActivityTest.webView(activity);
        String seen = page.getLastEvaluatedJavascript();
        MainActivityTest.bridge(activity).fetchYoutube(url, 0, 10, uploadUrl, headersJson);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        List<JSONObject> events = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            while (!main.isIdle()) {
                main.runOneTask();
                String script = page.getLastEvaluatedJavascript();
                // Each event is a new script string: the same one again means no new event.
                if (script == seen || !script.startsWith(PREFIX)) continue;
                seen = script;
                events.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 1)));
                String type = events.get(events.size() - 1).getString("type");
                if (type.equals("done") || type.equals("error")) return events;
            }
        }
        throw new AssertionError("no end event: " + events);
    }

    @Test
    public void fetchesAndUploadsTheVideo() throws Exception {
        List<JSONObject> events = fetch("https://www.youtube.com/watch?v=dQw4w9WgXcQ", BASE + "/uploads/1",
                "{\"x-upload-token\":\"t-1\"}");
        JSONObject first = events.get(0);
        assertEquals("progress", first.getString("type"));
        assertEquals("downloading", first.getString("stage"));
        assertEquals(video.length, first.getLong("totalBytes"), video.length / 100.0);
        assertTrue(events.stream().anyMatch(e -> "uploading".equals(e.optString("stage"))));
        assertEquals(events.toString(), "done", events.get(events.size() - 1).getString("type"));
        assertArrayEquals(video, server.upload("/uploads/1"));
        assertEquals("t-1", server.uploadHeaders("/uploads/1").getFirst("x-upload-token"));
    }

    private String error(String url, String uploadUrl) throws Exception {
        List<JSONObject> events = fetch(url, uploadUrl, "{}");
        JSONObject last = events.get(events.size() - 1);
        assertEquals("error", last.getString("type"));
        return last.getString("message");
    }

    @Test
    public void tellsThePageWhyAFetchFailed() throws Exception {
        assertEquals("That link isn't supported.", error("https://vimeo.com/123", BASE + "/uploads/2"));
        assertEquals("Upload isn't available right now.",
                error("https://youtu.be/dQw4w9WgXcQ", "http://localhost/uploads/2"));
        assertTrue(error("https://www.youtube.com/shorts/missing", BASE + "/uploads/2")
                .startsWith("We couldn't get that video."));
        assertNull(server.upload("/uploads/2"));
    }

    @Test
    public void cancelWhileUploadingStopsTheUpload() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        YoutubeFetcher[] fetcher = new YoutubeFetcher[1];
        fetcher[0] = new YoutubeFetcher(activity, event -> {
            try {
                events.add(new JSONObject(event));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if ("uploading".equals(events.get(events.size() - 1).optString("stage"))) fetcher[0].cancel();
        });
        fetcher[0].run("https://youtu.be/dQw4w9WgXcQ", 0, 10, BASE + "/uploads/3", "{}");
        assertEquals(events.toString(), "error", events.get(events.size() - 1).getString("type"));
        assertNull(server.upload("/uploads/3"));
    }
}
