package app.melbelor.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WhatsApp's rules that the import rests on. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void assertRejected(Map<String, byte[]> files, String message) throws IOException {
        android.net.Uri zip = Fixtures.zip(context, files);
        assertEquals(message, assertThrows(IOException.class, () -> StickerPackStore.importZip(context, zip)).getMessage());
    }

    @Test
    public void rejectsWhatWhatsAppWouldRefuse() throws IOException {
        Map<String, byte[]> still = Fixtures.pack("still", 3);
        still.put("s2.webp", Fixtures.webp(false));
        assertRejected(still, "A sticker is not a 512 × 512 animated WebP.");

        Map<String, byte[]> tray = Fixtures.pack("tray", 3);
        tray.put("tray-icon.png", Fixtures.png(64));
        assertRejected(tray, "The tray icon image has the wrong dimensions.");

        Map<String, byte[]> unsafe = Fixtures.pack("unsafe", 3);
        unsafe.put("../s1.webp", Fixtures.webp(true));
        assertRejected(unsafe, "The ZIP contains an unsafe file name.");

        assertEquals(0, StickerPackStore.list(context).size());
    }

    @Test
    public void keepsAtMostTenPacks() throws IOException {
        for (int i = 1; i <= 10; i++) StickerPackStore.importZip(context, Fixtures.zip(context, Fixtures.pack("p" + i, 3)));
        assertRejected(Fixtures.pack("p11", 3), "Remove one of the 10 saved packs before importing another.");
        // Importing a pack that is already saved replaces it.
        StickerPackStore.importZip(context, Fixtures.zip(context, Fixtures.pack("p1", 4)));
        assertEquals(10, StickerPackStore.list(context).size());
    }
}
