package app.melbelor.companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Foreground service that keeps the app alive while something is happening:
 *
 *  1. Jobs being tracked: each one is polled through GET /api/jobs/[jobId]
 *     until it completes, fails or disappears, and a notification is posted
 *     when it finishes while the app is not in front.
 *  2. Background work marked busy by the app, shown with its own label.
 *
 * The ongoing notification shows the queue position, stage and percent that
 * the server reports.
 */
public final class TrackerService extends Service {

  static final String EXTRA_JOB = "melbelor_open_job";
  private static final String EXTRA_LABEL = "label";

  private static final String CHANNEL_PROGRESS = "progress";
  private static final String CHANNEL_DONE = "done";
  private static final int ID_PROGRESS = 41;

  private static final String ACTION_TRACK = "app.melbelor.companion.TRACK";
  private static final String ACTION_BUSY = "app.melbelor.companion.BUSY";
  private static final String ACTION_IDLE = "app.melbelor.companion.IDLE";

  /**
   * A round can run longer, because each job's request may wait up to 10 s to connect and 10 s to
   * read.
   */
  private static final long POLL_MS = 6_000;
  /**
   * Six hours (21,600,000 ms). A job tracked longer is dropped with no finish notification.
   */
  private static final long GIVE_UP_MS = 6 * 60 * 60_000;

  /** Jobs being tracked, jobId -> tracking started at. */
  private final Map<String, Long> jobs = new ConcurrentHashMap<>();
  private volatile boolean running;
  private Thread poller;

  /**
   * Static so isBusy answers without a service instance. keepAlive and release set it before the
   * start command arrives.
   */
  private static volatile boolean busy;
  private volatile String busyLabel = "Getting your video ready";

  /** The app screen is in front, so progress is already on-screen. */
  static volatile boolean appVisible;

  static boolean isBusy() {
    return busy;
  }

  static void track(Context context, String jobId) {
    send(
        context,
        new Intent(context, TrackerService.class).setAction(ACTION_TRACK).putExtra(EXTRA_JOB, jobId));
  }

  static void keepAlive(Context context, String label) {
    busy = true;
    send(
        context,
        new Intent(context, TrackerService.class).setAction(ACTION_BUSY).putExtra(EXTRA_LABEL, label));
  }

  static void release(Context context) {
    busy = false;
    send(context, new Intent(context, TrackerService.class).setAction(ACTION_IDLE));
  }

  private static void send(Context context, Intent intent) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (RuntimeException ignored) {
      // The system refused to start the service; nothing else to do here.
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_TRACK.equals(action)) {
      String jobId = intent.getStringExtra(EXTRA_JOB);
      // Ids are limited to 1–80 letters, digits, '_' or '-' because the id goes into the request
      // path as is. A repeated id keeps its first start time, so the six-hour cutoff is never
      // reset.
      if (jobId != null && jobId.matches("[A-Za-z0-9_-]{1,80}") && !jobs.containsKey(jobId)) {
        jobs.put(jobId, System.currentTimeMillis());
      }
    } else if (ACTION_BUSY.equals(action)) {
      // Short labels replace the busy title; longer ones are ignored.
      String label = intent.getStringExtra(EXTRA_LABEL);
      if (label != null && label.length() < 60) busyLabel = label;
      busy = true;
    } else if (ACTION_IDLE.equals(action)) {
      busy = false;
    }

    // Must promote to the foreground or the system kills the service.
    enterForeground(
        busy ? busyLabel : "Making your Stikrs",
        busy ? "Keep going in the background" : "Starting…",
        -1);

    // Nothing to track and not busy: stop only after startForeground above, since a service
    // started through startForegroundService must enter the foreground even when it stops at once.
    if (!busy && jobs.isEmpty()) {
      stopSelfNow();
      return START_NOT_STICKY;
    }
    startPolling();
    return START_NOT_STICKY;
  }

  // The foreground-service time limit ran out; stop cleanly.
  @Override
  public void onTimeout(int startId, int fgsType) {
    stopSelfNow();
  }

  @Override
  public void onDestroy() {
    running = false;
    Thread thread = poller;
    if (thread != null) thread.interrupt();
    super.onDestroy();
  }

  private void stopSelfNow() {
    running = false;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  private synchronized void startPolling() {
    // The method is synchronized, so repeated start commands share one poller thread until
    // stopSelfNow or onDestroy clears running.
    if (running) return;
    running = true;
    poller =
        new Thread(
            () -> {
              while (running) {
                try {
                  pollOnce();
                } catch (RuntimeException ignored) {
                  // Never let the worker die on a single bad poll.
                }
                if (!busy && jobs.isEmpty()) {
                  // Posted to the main looper so stopping runs on the same thread as
                  // onStartCommand.
                  new Handler(Looper.getMainLooper()).post(this::stopSelfNow);
                  return;
                }
                try {
                  Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                  return;
                }
              }
            },
            "melbelor-tracker");
    poller.start();
  }

  private void pollOnce() {
    String title = busy ? busyLabel : "Making your Stikrs";
    String body = busy ? "Keep going in the background" : "Starting…";
    int percent = -1;

    // Removal goes through the iterator. ConcurrentHashMap iteration tolerates ids added by
    // onStartCommand mid-round.
    Iterator<Map.Entry<String, Long>> it = jobs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Long> entry = it.next();
      // The age check comes before the request, so expired jobs cost no network call.
      if (System.currentTimeMillis() - entry.getValue() > GIVE_UP_MS) {
        it.remove();
        continue;
      }
      JSONObject snapshot = fetch(entry.getKey());
      if (snapshot == null) continue; // failed poll; try next round.
      if (snapshot.has("gone")) {
        it.remove(); // deleted, or no longer allowed to see it
        continue;
      }
      JSONObject job = snapshot.optJSONObject("job");
      if (job == null) continue;

      String status = job.optString("status");
      boolean finished = "completed".equals(status) || "failed".equals(status);
      if (finished) {
        it.remove();
        notifyFinished(entry.getKey(), job, "completed".equals(status));
      } else if (!busy) {
        JSONObject progress = job.optJSONObject("progress");
        if (job.optBoolean("waiting")) {
          JSONObject queue = snapshot.optJSONObject("queue");
          // The position counts this job itself, so 3 shows "2 ahead of you". A missing queue
          // reads as 0 and, like 1, shows "You're next".
          int position = queue == null ? 0 : queue.optInt("position");
          body =
              position > 1
                  ? (position - 1) + " ahead of you"
                  : "You're next";
          title = "In line";
          percent = -1;
        } else {
          body = progress != null ? progress.optString("stage", "Working on it") : "Working on it";
          // -1 means no percent was sent and gives an indeterminate bar. Values over 100 are
          // capped in enterForeground.
          percent = progress != null ? progress.optInt("percent", -1) : -1;
          title = "Making your Stikrs";
        }
      }
    }

    // The last job finished this round, so don't repost. The loop then sees the empty map and
    // stops the service, removing the notification.
    if (!busy && jobs.isEmpty()) return;
    enterForeground(title, body, percent);
  }

  /**
   * Polls a job the same way the web app does: the session cookie picks the
   * owner, and the server makes the status call.
   */
  private JSONObject fetch(String jobId) {
    HttpURLConnection connection = null;
    try {
      // Trailing slashes are stripped so the path never gets a double slash.
      String base = BuildConfig.MELBELOR_WEB_URL.replaceAll("/+$", "");
      URL url = new URL(base + "/api/jobs/" + jobId);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(10_000);
      // Same identity the web app polls with.
      String cookie = CookieManager.getInstance().getCookie(url.toString());
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      int code = connection.getResponseCode();
      // The job is gone or we are signed out: answer permanently so the
      // poller drops it instead of hammering a dead URL.
      if (code == 401 || code == 403 || code == 404) return new JSONObject().put("gone", true);
      // Any other code, such as 500, is treated as transient and retried next round.
      if (code != 200) return null;
      StringBuilder body = new StringBuilder();
      try (InputStream in = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) body.append(new String(buffer, 0, read, "UTF-8"));
      }
      return new JSONObject(body.toString());
    } catch (Exception e) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void notifyFinished(String jobId, JSONObject job, boolean success) {
    // The job has already left the map by now, so skipping here means no finish notification is
    // ever posted for it.
    if (appVisible) return; // the on-screen state already says this
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    createChannels(nm);

    Notification.Builder b =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_DONE)
            : new Notification.Builder(this);
    // An empty errorMessage falls back to the generic retry text.
    String error = job.optString("errorMessage", "");
    b.setSmallIcon(R.drawable.ic_stat_melbelor)
        .setContentTitle(success ? "Your Stikrs are ready" : "That one didn't work")
        .setContentText(success
            ? "Pick your favorites and add them to WhatsApp."
            : (error.isEmpty() ? "Open Melbelor to try it again." : error))
        .setContentIntent(openJob(jobId))
        .setAutoCancel(true);
    // The id's hash keys both this notification and its PendingIntent, so a later finish for the
    // same job replaces the earlier one.
    nm.notify(jobId.hashCode(), b.build());
  }

  private PendingIntent openJob(String jobId) {
    Intent open =
        new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_JOB, jobId);
    return PendingIntent.getActivity(
        this,
        jobId.hashCode(),
        open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void enterForeground(String title, String body, int percent) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm != null) createChannels(nm);

    Notification.Builder b =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_PROGRESS)
            : new Notification.Builder(this);
    b.setSmallIcon(R.drawable.ic_stat_melbelor)
        .setContentTitle(title)
        .setContentText(body)
        .setOngoing(true)
        .setOnlyAlertOnce(true);
    if (percent >= 0) {
      b.setProgress(100, Math.min(100, percent), false);
    } else {
      b.setProgress(0, 0, true);
    }
    // Tapping opens whichever job iterates first, and ConcurrentHashMap keeps no insertion order.
    String firstJob = jobs.isEmpty() ? null : jobs.keySet().iterator().next();
    if (firstJob != null) b.setContentIntent(openJob(firstJob));

    Notification notification = b.build();
    // The typed startForeground call only exists from API 29.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          ID_PROGRESS, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(ID_PROGRESS, notification);
    }
  }

  /**
   * Creating an existing channel again keeps the importance the user chose.
   */
  private static void createChannels(NotificationManager nm) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    nm.createNotificationChannel(
        new NotificationChannel(CHANNEL_PROGRESS, "Progress", NotificationManager.IMPORTANCE_LOW));
    nm.createNotificationChannel(
        new NotificationChannel(CHANNEL_DONE, "Stikrs ready", NotificationManager.IMPORTANCE_DEFAULT));
  }
}
