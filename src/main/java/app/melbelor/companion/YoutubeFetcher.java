/*
 * Downloads a YouTube video into a fresh cache directory with yt-dlp and streams the result to an
 * HTTPS URL with a PUT, reporting each stage as JSON strings through Events. run does the whole
 * job in one call: it checks the inputs, initialises the libraries once, tries up to three format
 * selections under a stall watchdog, takes the largest finished file and uploads it. cancel can be
 * called from another thread and works through the volatile cancelled flag and processId, which
 * the download callback, the upload loop and run's error handler also read. If the upload host
 * can't be resolved, it is looked up over DNS-over-HTTPS and the PUT is retried against that IP
 * while TLS keeps the real name.
 */
package app.melbelor.companion;

import android.content.Context;
import android.content.SharedPreferences;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads a YouTube video on the device (yt-dlp through its Android
 * wrapper, ffmpeg from the same library) and uploads it with a PUT to the
 * given upload URL, reporting progress and errors as JSON events.
 */
final class YoutubeFetcher {
    private final Context context;
    private final Events events;
    /**
     * initialised is written inside the synchronized ensureInitialised; cancelled is set by cancel
     * from any thread and read by run and put, so both are volatile to make writes visible without
     * locking.
     */
    private volatile boolean initialised, cancelled;
    /**
     * Id of the yt-dlp process for the current run, or null between runs; cancel and the watchdog
     * destroy the process through it.
     */
    private volatile String processId;

    YoutubeFetcher(Context context, Events events) {
        // The application context is kept so that the fetcher never holds on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.events = events;
    }

    /**
     * Ends with a done event on success or an error event whose text is chosen in the catch below,
     * and the temporary directory is removed in either case.
     */
    void run(String url, double startSeconds, double endSeconds, String uploadUrl,
             String headersJson) {
        // A random directory name keeps each call's files apart; it is created only after the
        // checks, but the finally block deletes it whatever happened.
        File dir = new File(context.getCacheDir(), "yt-" + UUID.randomUUID());
        try {
            // Validation failures throw IllegalArgumentException, whose message the catch shows to
            // the user unchanged.
            if (!isYoutubeUrl(url)) throw new IllegalArgumentException("That link isn't supported.");
            if (uploadUrl == null || !uploadUrl.startsWith("https://"))
                throw new IllegalArgumentException("Upload isn't available right now.");
            ensureInitialised();
            // The name is new, so mkdirs returning false means the directory couldn't be created,
            // not that it already existed.
            if (!dir.mkdirs()) throw new IllegalStateException("No space to download.");

            // The id is set before the first execute so cancel can reach the process, and
            // cancelled is reset so a cancel from an earlier run doesn't stop this one.
            processId = UUID.randomUUID().toString();
            cancelled = false;
            // Format selections tried in order; each later one is the
            // fallback when the previous attempt fails or is cut off.
            String[] formats = {
                "bv*[height<=720][fps<=30][vcodec^=avc1][filesize<150M]+ba[ext=m4a][abr<=70]"
                        + "/bv*[height<=480][vcodec^=avc1][filesize<150M]+ba[ext=m4a][abr<=70]"
                        + "/bv*[height<=360][vcodec^=avc1]+ba[ext=m4a]/bv*[height<=480]/b",
                "bv*[height<=480][vcodec^=avc1]+ba[ext=m4a]/bv*[height<=480]/b",
                "bv*[height<=360]+ba/bv*[height<=360]/b/bv*"};
            // The loop stops at the first attempt that returns normally; a failed attempt moves on
            // to the next selection unless the run was cancelled or it was the last, in which case
            // the exception goes to the outer handler.
            for (int attempt = 0; attempt < formats.length; attempt++) {
                YoutubeDLRequest request = new YoutubeDLRequest(url);
                request.addOption("--no-playlist");
                request.addOption("-f", formats[attempt]);
                request.addOption("--merge-output-format", "mp4");
                request.addOption("--concurrent-fragments", "4");
                // Output is named video with whatever extension yt-dlp picks; largestFile later
                // finds it without knowing that extension.
                request.addOption("-o", dir.getAbsolutePath() + "/video.%(ext)s");
                // Cap what the phone will download.
                request.addOption("--max-filesize", "400M");
                final boolean lastResort = attempt == formats.length - 1;
                final long started = System.currentTimeMillis();
                // A one-element array because the lambda can only capture effectively final locals
                // yet must remember that it already cut this attempt off.
                final boolean[] cutOff = {false};
                final DownloadMeter meter = new DownloadMeter();
                try {
                    YoutubeDL.getInstance().execute(request, processId,
                            (progress, eta, line) -> {
                                // Negative progress values are clamped to 0 before the meter turns
                                // them into a whole-download percentage.
                                int shownPercent = meter.update(Math.max(0, Math.round(progress.floatValue())),
                                        eta, line);
                                // Stall watchdog: after 30 s with under 2%
                                // shown, or after 45 s still on the first
                                // file with an ETA over 900 s, stop this
                                // attempt so the next format is tried.
                                long elapsed = System.currentTimeMillis() - started;
                                // For example, 31 s in with 1% shown counts as slow, and so does
                                // 50 s in, still on the first file, with an ETA of 1000 s.
                                boolean slow = (elapsed > 30_000 && shownPercent < 2)
                                        || (elapsed > 45_000 && meter.onFirstFile()
                                        && eta > 900);
                                // Destroy the process only once, and never
                                // cut off the last attempt.
                                if (!lastResort && !cutOff[0] && slow) {
                                    cutOff[0] = true;
                                    // Ending the yt-dlp process makes this attempt fail, so the
                                    // catch below clears the directory and the loop tries the next
                                    // format.
                                    YoutubeDL.getInstance().destroyProcessById(processId);
                                }
                                return Unit.INSTANCE;
                            });
                    // The meter never shows more than 97, so 100 is sent only here, after execute
                    // has returned.
                    emitProgress("downloading", 100, 0);
                    break;
                } catch (Exception e) {
                    // Start the next attempt from an empty directory.
                    deleteRecursively(dir);
                    // deleteRecursively also removes dir itself, so it is made again for the next
                    // attempt.
                    dir.mkdirs();
                    // A cancelled run is not retried with another format, and the last attempt has
                    // nothing left to fall back to.
                    if (cancelled || lastResort) throw e;
                }
            }

            // Merged output is the largest complete file; .part leftovers are skipped, and an
            // empty or missing result becomes the user-facing error below.
            File video = largestFile(dir);
            if (video == null || video.length() == 0)
                throw new IllegalStateException("We couldn't get that video. Try another link or upload it instead.");

            upload(video, uploadUrl, headersJson);
            events.emit(new JSONObject().put("type", "done").put("trimmed", false).toString());
        } catch (Exception e) {
            String message;
            // The bot check is tested before the network check, so an error whose text matches
            // both gets the bot-check tip.
            if (isBotCheck(e)) {
                message = BOT_CHECK_TIP;
            } else if (isNetworkProblem(e)) {
                message = NETWORK_TIP;
            } else {
                // The code's own IllegalArgumentException and IllegalStateException messages are
                // written for users and shown as they are; anything else gets the generic text
                // plus the last line of its message.
                message = e instanceof IllegalArgumentException || e instanceof IllegalStateException
                        ? e.getMessage()
                        : "We couldn't get that video. Try another link or upload it instead." + shortReason(e);
            }
            // A listener that throws while receiving the error event is ignored so the exception
            // doesn't leave run.
            try {
                events.emit(new JSONObject().put("type", "error").put("message", message).toString());
            } catch (Exception ignored) {
            }
        } finally {
            // Cleared so that a later cancel doesn't try to destroy a process that has already
            // ended.
            processId = null;
            deleteRecursively(dir);
        }
    }

    /**
     * The flag is set before the process is destroyed, so the failed attempt sees cancelled and is
     * not retried, and an upload in progress stops at its next 64 KiB chunk.
     */
    void cancel() {
        cancelled = true;
        String id = processId;
        if (id != null) YoutubeDL.getInstance().destroyProcessById(id);
    }

    /**
     * Initialises ahead of time; any failure is swallowed, and because initialised then stays
     * false, the next run tries again and reports the error.
     */
    void warmUp() {
        try {
            ensureInitialised();
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized so that warmUp and run calling this at the same time don't initialise the
     * libraries twice.
     */
    private synchronized void ensureInitialised() throws Exception {
        if (initialised) return;
        YoutubeDL.getInstance().init(context);
        FFmpeg.getInstance().init(context);
        // Marked before the update step, so the libraries are not initialised again even when
        // updating fails.
        initialised = true;
        // Update yt-dlp at most once a day; a failed update is ignored.
        SharedPreferences prefs = context.getSharedPreferences("youtube", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // With no stored time the default 0 makes the update run; the time is stored only after a
        // successful update, so a failed one is tried again on the next initialisation.
        if (now - prefs.getLong("updated", 0) < 24L * 60 * 60 * 1000) return;
        try {
            YoutubeDL.getInstance().updateYoutubeDL(context, YoutubeDL.UpdateChannel.STABLE.INSTANCE);
            prefs.edit().putLong("updated", now).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only an unresolved host triggers the fallback; every other failure from put goes straight
     * back to run.
     */
    private void upload(File file, String target, String headersJson) throws Exception {
        URL uploadUrl = new URL(target);
        try {
            put(file, uploadUrl, null, headersJson);
        } catch (UnknownHostException e) {
            // The host couldn't be resolved: look it up over DNS-over-HTTPS
            // and retry on the bare IP, keeping the real hostname for TLS
            // (SNI), the Host header and certificate checking.
            String address = resolveOverHttps(uploadUrl.getHost());
            if (address == null) throw e;
            // The new URL keeps the protocol, port (-1 when none was given) and path with query,
            // and swaps only the host for the resolved IP.
            put(file, new URL(uploadUrl.getProtocol(), address, uploadUrl.getPort(), uploadUrl.getFile()),
                    uploadUrl.getHost(), headersJson);
        }
    }

    private void put(File file, URL url, String forcedHost, String headersJson) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The overrides apply only to the IP retry; a normal upload uses the connection's default
        // TLS settings.
        if (forcedHost != null && connection instanceof HttpsURLConnection) {
            HttpsURLConnection secure = (HttpsURLConnection) connection;
            // The factory replaces the IP with the real hostname when the TLS socket is created,
            // so the handshake names the intended server.
            secure.setSSLSocketFactory(new HostSniFactory(forcedHost));
            // The certificate is checked against the real hostname, since it won't be issued for
            // the bare IP.
            secure.setHostnameVerifier((hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier()
                    .verify(forcedHost, session));
            connection.setRequestProperty("Host", forcedHost);
        }
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        // Content-Length is fixed to the file size, so the body written below must be exactly that
        // many bytes.
        connection.setFixedLengthStreamingMode(file.length()); // streams without buffering the whole body
        // headersJson must be a JSON object; an invalid one throws and ends up as the generic
        // error message in run.
        if (headersJson != null && !headersJson.isEmpty()) {
            JSONObject headers = new JSONObject(headersJson);
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.getString(key));
            }
        }
        long total = file.length();
        long startedAt = System.currentTimeMillis();
        long sent = 0;
        int lastShown = -1;
        // Try-with-resources closes the request body before the response code is read below.
        try (InputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) > 0; ) {
                // Cancellation is checked once per chunk and throws IllegalStateException, so run
                // shows this message as written.
                if (cancelled) throw new IllegalStateException("The upload was cancelled.");
                output.write(buffer, 0, read);
                sent += read;
                // For example 3 MiB sent of 10 MiB gives 30; events go out only when that whole
                // number changes, so about one per percent.
                int shown = (int) (sent * 100 / total);
                if (shown != lastShown) {
                    lastShown = shown;
                    // The elapsed time is floored at 1 ms to avoid dividing by zero on the first
                    // chunk; at 2 MB/s with 6 MB left the ETA is 3 s.
                    double bytesPerSecond = sent / Math.max(0.001, (System.currentTimeMillis() - startedAt) / 1000.0);
                    emitTransfer("uploading", shown,
                            bytesPerSecond > 0 ? Math.round((total - sent) / bytesPerSecond) : -1,
                            sent, total, bytesPerSecond);
                }
            }
        }
        // Reading the response code waits for the server's reply, bounded by the 60 s read
        // timeout.
        int status = connection.getResponseCode();
        connection.disconnect();
        if (status < 200 || status >= 300) throw new IllegalStateException("That upload didn't finish. Try again.");
    }

    /**
     * Looks up the host's A record at an IP-literal DNS-over-HTTPS
     * resolver, so no name lookup is needed to reach it. Returns null if
     * no resolver gives an answer.
     */
    private static String resolveOverHttps(String host) {
        // Tried in order.
        String[] endpoints = {"https://1.1.1.1/dns-query", "https://8.8.8.8/resolve"};
        // Resolvers are tried in order; a failure, a non-200 reply or an answer without an A
        // record moves on to the next one.
        for (String endpoint : endpoints) {
            try {
                HttpURLConnection dns = (HttpURLConnection) new URL(
                        endpoint + "?name=" + host + "&type=A").openConnection();
                dns.setRequestProperty("accept", "application/dns-json");
                dns.setConnectTimeout(6_000);
                dns.setReadTimeout(6_000);
                if (dns.getResponseCode() != 200) continue;
                StringBuilder body = new StringBuilder();
                try (InputStream in = dns.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    for (int read; (read = in.read(buffer)) > 0; ) body.append(new String(buffer, 0, read, "UTF-8"));
                }
                // A reply without an Answer array gives null, which skips the loop and falls
                // through to the next resolver.
                JSONArray answers = new JSONObject(body.toString()).optJSONArray("Answer");
                for (int i = 0; answers != null && i < answers.length(); i++) {
                    JSONObject answer = answers.getJSONObject(i);
                    // Non-A entries such as CNAMEs are skipped and the first A record's address is
                    // returned.
                    if (answer.optInt("type") == 1) return answer.getString("data"); // A record
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Matches yt-dlp's "of ~12.30MiB at 1.10MiB/s": file size and optional speed. */
    private static final Pattern PROGRESS_LINE =
            Pattern.compile("of\\s+~?\\s*([\\d.]+)\\s*([KMG]i?B)(?:\\s+at\\s+([\\d.]+)\\s*([KMG]i?B)/s)?");

    /**
     * Units are binary whether or not the i is present: "12.30" with "MiB" is 12.30 × 1,048,576 =
     * 12,897,484.8, rounded to 12,897,485.
     */
    private static long toBytes(String number, String unit) {
        double value = Double.parseDouble(number);
        char scale = unit.charAt(0);
        return Math.round(value * (scale == 'G' ? 1024.0 * 1024 * 1024
                : scale == 'M' ? 1024.0 * 1024 : 1024));
    }

    /**
     * Turns the per-file percentages (one file after another) into one
     * whole-download percentage. A drop of more than 50 points from 50% or
     * more counts as the next file starting; the shown value never goes
     * backwards and stays at most 97 until the download finishes.
     */
    private final class DownloadMeter {
        /**
         * finishedBytes adds up the sizes of files already completed; fileTotal is the current
         * file's size from the latest line that carried one.
         */
        private long finishedBytes, fileTotal;
        /**
         * Starts at -1 so the first update can never be taken for the start of a second file.
         */
        private int lastFilePercent = -1;
        /**
         * Highest percentage reported so far; it only ever rises.
         */
        private int shown;

        // True while no earlier file has finished.
        boolean onFirstFile() {
            return finishedBytes == 0;
        }

        int update(int filePercent, long etaSeconds, String line) {
            long fileSize = 0;
            double speed = 0;
            Matcher m = line == null ? null : PROGRESS_LINE.matcher(line);
            if (m != null && m.find()) {
                fileSize = toBytes(m.group(1), m.group(2));
                if (m.group(3) != null) speed = toBytes(m.group(3), m.group(4));
            }
            // For example, going from 100 to 3 counts as a new file since 3 + 50 < 100, while a
            // fall from 40 to 0 does not because it started below 50.
            boolean nextFile = lastFilePercent >= 50 && filePercent + 50 < lastFilePercent;
            if (nextFile) {
                finishedBytes += fileTotal;
                fileTotal = 0;
            }
            lastFilePercent = filePercent;
            // A line without a size keeps the last known size rather than resetting it to zero.
            if (fileSize > 0) fileTotal = fileSize;
            long totalBytes = finishedBytes + fileTotal;
            // For example, after a 20 MiB file and with a 5 MiB file at 40%, done is 22 MiB of 25
            // MiB, giving 88%.
            long doneBytes = finishedBytes + fileTotal * filePercent / 100;
            int percent = totalBytes > 0
                    ? (int) (doneBytes * 100 / totalBytes)
                    : filePercent;
            shown = Math.max(shown, Math.min(97, percent));
            if (totalBytes > 0) {
                // Byte counts are sent only when a size is known; otherwise a percentage-only
                // event goes out.
                emitTransfer("downloading", shown, etaSeconds, doneBytes, totalBytes, speed);
            } else {
                emitProgress("downloading", shown, etaSeconds);
            }
            return shown;
        }
    }

    /**
     * Wraps the default factory and puts the stored hostname in place of any host name passed in,
     * while the InetAddress variants pass through unchanged.
     */
    private static final class HostSniFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
        private final String host;

        HostSniFactory(String host) {
            this.host = host;
        }

        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

        @Override public Socket createSocket(Socket s, String ignored, int port, boolean close) throws IOException {
            return delegate.createSocket(s, host, port, close);
        }

        @Override public Socket createSocket(String ignored, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override public Socket createSocket(String ignored, int port, InetAddress local, int localPort) throws IOException {
            return delegate.createSocket(host, port, local, localPort);
        }

        @Override public Socket createSocket(InetAddress address, int port) throws IOException {
            return delegate.createSocket(address, port);
        }

        @Override public Socket createSocket(InetAddress address, int port, InetAddress local, int localPort) throws IOException {
            return delegate.createSocket(address, port, local, localPort);
        }
    }

    /**
     * For example m.youtube.com and youtu.be pass, notyoutube.com fails because it lacks the dot,
     * and "youtube.com/watch" without a scheme fails because URI then has no host.
     */
    static boolean isYoutubeUrl(String url) {
        if (url == null) return false;
        try {
            String host = new URI(url.trim()).getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the error or one of its causes looks like a connection or
     * name resolution failure rather than a problem with the video.
     */
    static boolean isNetworkProblem(Throwable error) {
        // Walks the cause chain, and since yt-dlp failures often arrive as plain messages, the
        // text is matched as well as the exception type.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof SocketTimeoutException
                    || t instanceof ConnectException) return true;
            String text = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
            if (text.contains("unable to resolve host") || text.contains("no address associated")
                    || text.contains("name or service not known") || text.contains("temporary failure in name resolution")
                    || text.contains("network is unreachable") || text.contains("timed out")
                    || text.contains("failed to connect")) return true;
        }
        return false;
    }

    /** True when YouTube asked to confirm the user isn't a bot. */
    static boolean isBotCheck(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            String text = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
            if (text.contains("not a bot") || text.contains("sign in to confirm")) return true;
        }
        return false;
    }

    /** The last line of the error message, shortened, in parentheses (or the exception's class name). */
    private static String shortReason(Throwable e) {
        String message = e.getMessage();
        // With no usable message the simple class name stands in, e.g. " (IOException)".
        if (message == null || message.trim().isEmpty()) return " (" + e.getClass().getSimpleName() + ")";
        String[] lines = message.trim().split("\\r?\\n");
        // Only the last line is kept, with whitespace runs collapsed; a 200-character line is cut
        // to its first 140.
        String tail = lines[lines.length - 1].replaceAll("\\s+", " ").trim();
        return " (" + (tail.length() > 140 ? tail.substring(0, 140) : tail) + ")";
    }

    /**
     * A non-positive ETA, such as the -1 put sends when no speed is known yet, is left out of the
     * event, and the speed is rounded to whole bytes per second.
     */
    private void emitTransfer(String stage, int percent, long eta, long doneBytes, long totalBytes, double bytesPerSecond) {
        try {
            JSONObject message = new JSONObject().put("type", "progress").put("stage", stage)
                    .put("percent", percent).put("doneBytes", doneBytes).put("totalBytes", totalBytes)
                    .put("bytesPerSecond", Math.round(bytesPerSecond));
            if (eta > 0) message.put("eta", eta);
            events.emit(message.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Used when no byte total is known; the ETA is included only when it is positive.
     */
    private void emitProgress(String stage, int percent, long eta) {
        try {
            JSONObject message = new JSONObject().put("type", "progress").put("stage", stage).put("percent", percent);
            if (eta > 0) message.put("eta", eta);
            events.emit(message.toString());
        } catch (Exception ignored) {
        }
    }

    private void emitProgress(String stage, int percent) {
        try {
            events.emit(new JSONObject().put("type", "progress").put("stage", stage).put("percent", percent).toString());
        } catch (Exception ignored) {
        }
    }

    private static File largestFile(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when the directory is missing or unreadable, which run treats as
        // having no video.
        if (files == null) return null;
        File biggest = null;
        for (File file : files) {
            if (!file.isFile() || file.getName().endsWith(".part")) continue;
            // On equal sizes the file listed first is kept.
            if (biggest == null || file.length() > biggest.length()) biggest = file;
        }
        return biggest;
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        // Children are removed first because a directory that still has entries can't be deleted;
        // failures are ignored.
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }

    /**
     * Receives every progress, done and error event as a JSON string, both from run and from the
     * download progress callback.
     */
    interface Events {
        void emit(String jsonEvent);
    }

    /**
     * Shown by run when isNetworkProblem matches the failure.
     */
    static final String NETWORK_TIP =
            "Melbelor couldn't reach its servers. Check your connection "
                    + "and try switching between Wi-Fi and mobile data. If you use a VPN or "
                    + "Private DNS, try turning it off.";

    /**
     * Shown by run when isBotCheck matches, which is tested before the network check.
     */
    static final String BOT_CHECK_TIP =
            "YouTube blocked this download and asked to confirm you're not a "
                    + "bot. This usually happens on a VPN or a DNS app like 1.1.1.1/WARP. Turn "
                    + "it off and try again, or upload the video instead.";
}
