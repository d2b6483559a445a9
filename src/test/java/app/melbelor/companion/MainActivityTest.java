package app.melbelor.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) shadowOf(activity).getContentView());
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) webView(activity).getJavascriptInterface("MelbelorAndroid");
    }

    @Test
    public void startLoadsTheWebAppAndOpensTappedJobs() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        assertEquals(BuildConfig.MELBELOR_WEB_URL, webView(activity).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        assertTrue(TrackerService.appVisible);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        controller.newIntent(new Intent().putExtra(TrackerService.EXTRA_JOB, "job-2"));
        assertEquals(BuildConfig.MELBELOR_WEB_URL + "/jobs/job-2", webView(activity).getLastLoadedUrl());
        controller.pause();
        assertFalse(TrackerService.appVisible);

        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(TrackerService.EXTRA_JOB, "job-1")).create().get();
        assertEquals(BuildConfig.MELBELOR_WEB_URL + "/jobs/job-1", webView(opened).getLastLoadedUrl());
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = (WebView) shadowOf(activity).getContentView();
        WebViewClient client = webView(activity).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, BuildConfig.MELBELOR_WEB_URL + "/jobs/job-3"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.com/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
    }

    private static MainActivity share(Uri zip) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, zip);
        return Robolectric.buildActivity(MainActivity.class, send).setup().get();
    }

    @Test
    public void sharedZipIsSavedAndHandedToWhatsApp() throws Exception {
        MainActivity activity = share(Fixtures.zip(RuntimeEnvironment.getApplication(), Fixtures.pack("cats", 3)));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Fixtures.await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null
                && !started[0].intent.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS));
        Intent whatsApp = started[0].intent;
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", whatsApp.getAction());
        assertEquals("cats", whatsApp.getStringExtra("sticker_pack_id"));
        assertEquals("app.melbelor.companion.next.stickercontentprovider",
                whatsApp.getStringExtra("sticker_pack_authority"));
        assertEquals("Pack cats", whatsApp.getStringExtra("sticker_pack_name"));

        JSONArray packs = new JSONArray(bridge(activity).stickerPacks());
        assertEquals(1, packs.length());
        assertEquals("cats", packs.getJSONObject(0).getString("identifier"));
        assertEquals(3, packs.getJSONObject(0).getInt("stickerCount"));
        assertTrue(bridge(activity).deleteStickerPack("cats"));
        assertEquals("[]", bridge(activity).stickerPacks());
    }

    @Test
    public void brokenZipShowsTheStoresMessageAndSavesNothing() throws Exception {
        MainActivity activity = share(Fixtures.zip(RuntimeEnvironment.getApplication(), Fixtures.pack("two", 2)));
        Fixtures.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("WhatsApp sticker packs need between 3 and 30 stickers.", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", bridge(activity).stickerPacks());
    }

    @Test
    public void sharedStickerIsServedThroughTheProvider() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] sticker = Fixtures.webp(true);
        bridge(activity).shareSticker(Base64.encodeToString(sticker, Base64.DEFAULT));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/webp", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(uri.getLastPathSegment(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(sticker.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(sticker, in.readAllBytes());
        }
        Uri notUuid = Uri.parse("content://app.melbelor.companion.next.stickercontentprovider/share/sticker.webp");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(notUuid, null, null, null, null));
    }
}
