package app.melbelor.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import app.melbelor.web.MelbelorWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job tracking and keeping alive, asked for by the page and run against the stand-in web server. */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    private MelbelorWebServer server;
    private MainActivity.Bridge page;

    @Before
    public void start() throws Exception {
        server = Fixtures.webServer();
        // The app is started, then left: finished jobs are notified.
        page = MainActivityTest.bridge(Robolectric.buildActivity(MainActivity.class).setup().pause().get());
        CookieManager.getInstance().setCookie(BuildConfig.MELBELOR_WEB_URL, "session=mine");
    }

    /** Runs the service that the page's last call started, as Android would. */
    private static ServiceController<TrackerService> runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(TrackerService.class, intent).create().startCommand(0, 1);
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** Tracks the job, waits for the first poll to change the ongoing notification, and returns it. */
    private Notification trackUntilPolled(String jobId, String snapshot) throws Exception {
        server.setJob(jobId, "session=mine", snapshot);
        page.trackJob(jobId);
        ServiceController<TrackerService> service = runStartedService();
        Notification[] ongoing = new Notification[1];
        Fixtures.await(() -> !text(ongoing[0] = shadowOf(service.get()).getLastForegroundNotification(),
                Notification.EXTRA_TEXT).equals("Starting…"));
        service.destroy();
        return ongoing[0];
    }

    @Test
    public void showsTheQueueAndTheProgress() throws Exception {
        Notification waiting = trackUntilPolled("waiting",
                "{\"job\":{\"status\":\"queued\",\"waiting\":true},\"queue\":{\"position\":3}}");
        assertEquals("In line", text(waiting, Notification.EXTRA_TITLE));
        assertEquals("2 ahead of you", text(waiting, Notification.EXTRA_TEXT));

        Notification working = trackUntilPolled("working", "{\"job\":{\"status\":\"processing\",\"waiting\":false,"
                + "\"progress\":{\"stage\":\"Cutting frames\",\"percent\":40}}}");
        assertEquals("Making your Stikrs", text(working, Notification.EXTRA_TITLE));
        assertEquals("Cutting frames", text(working, Notification.EXTRA_TEXT));
        assertEquals(40, working.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    /** Tracks the job until the service stops itself, and returns what was posted for it. */
    private Notification trackUntilStopped(String jobId, String cookie, String snapshot) throws Exception {
        if (snapshot != null) server.setJob(jobId, cookie, snapshot);
        page.trackJob(jobId);
        ServiceController<TrackerService> service = runStartedService();
        Fixtures.await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(jobId.hashCode());
    }

    @Test
    public void postsFinishedJobsWhileTheAppIsAwayAndStops() throws Exception {
        Notification ready = trackUntilStopped("done", "session=mine", "{\"job\":{\"status\":\"completed\"}}");
        assertEquals("Your Stikrs are ready", text(ready, Notification.EXTRA_TITLE));

        Notification failed = trackUntilStopped("broken", "session=mine",
                "{\"job\":{\"status\":\"failed\",\"errorMessage\":\"That video is too long.\"}}");
        assertEquals("That one didn't work", text(failed, Notification.EXTRA_TITLE));
        assertEquals("That video is too long.", text(failed, Notification.EXTRA_TEXT));
    }

    @Test
    public void dropsJobsTheServerDoesNotShow() throws Exception {
        assertNull(trackUntilStopped("unknown", null, null));
        assertNull(trackUntilStopped("theirs", "session=theirs", "{\"job\":{\"status\":\"completed\"}}"));
    }

    @Test
    public void keepsTheAppAliveUntilReleased() {
        page.keepAlive("Uploading your video");
        assertTrue(page.isBusy());
        ServiceController<TrackerService> service = runStartedService();
        assertEquals("Uploading your video",
                text(shadowOf(service.get()).getLastForegroundNotification(), Notification.EXTRA_TITLE));

        page.release();
        assertFalse(page.isBusy());
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
