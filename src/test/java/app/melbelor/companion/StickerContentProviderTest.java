package app.melbelor.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider as WhatsApp queries it. */
@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {
    private static final String BASE = "content://app.melbelor.companion.next.stickercontentprovider/";

    @Test
    public void servesSavedPacksToWhatsApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StickerPackStore.importZip(context, Fixtures.zip(context, Fixtures.pack("dogs", 3)));
        ContentResolver resolver = context.getContentResolver();

        try (Cursor packs = resolver.query(Uri.parse(BASE + "metadata"), null, null, null, null)) {
            assertTrue(packs.moveToFirst());
            assertEquals(1, packs.getCount());
            assertEquals("dogs", packs.getString(packs.getColumnIndex("sticker_pack_identifier")));
            assertEquals("tray-icon.png", packs.getString(packs.getColumnIndex("sticker_pack_icon")));
            assertEquals(1, packs.getInt(packs.getColumnIndex("animated_sticker_pack")));
        }
        try (Cursor pack = resolver.query(Uri.parse(BASE + "metadata/dogs"), null, null, null, null)) {
            assertEquals(1, pack.getCount());
        }
        try (Cursor none = resolver.query(Uri.parse(BASE + "metadata/cats"), null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
        try (Cursor stickers = resolver.query(Uri.parse(BASE + "stickers/dogs"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
            assertTrue(stickers.moveToFirst());
            assertEquals("s1.webp", stickers.getString(stickers.getColumnIndex("sticker_file_name")));
            assertEquals("\uD83D\uDE00", stickers.getString(stickers.getColumnIndex("sticker_emoji")));
        }
        try (AssetFileDescriptor file = resolver.openAssetFileDescriptor(Uri.parse(BASE + "stickers_asset/dogs/s2.webp"), "r");
             InputStream in = file.createInputStream()) {
            assertArrayEquals(Fixtures.webp(true), in.readAllBytes());
        }
        assertThrows(FileNotFoundException.class,
                () -> resolver.openAssetFileDescriptor(Uri.parse(BASE + "stickers_asset/dogs/s9.webp"), "r"));

        assertEquals("vnd.android.cursor.dir/vnd.app.melbelor.companion.next.metadata",
                resolver.getType(Uri.parse(BASE + "metadata")));
        assertEquals("image/png", resolver.getType(Uri.parse(BASE + "stickers_asset/dogs/tray-icon.png")));
        assertEquals("image/webp", resolver.getType(Uri.parse(BASE + "stickers_asset/dogs/s1.webp")));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse(BASE + "unknown"), null, null, null, null));
    }
}
