/*
 * Serves saved sticker packs to other apps through a read-only content provider. query returns
 * pack metadata rows, the sticker rows of one pack, or a name and size row for a cached shared
 * file, and openAssetFile streams the matching image. Every lookup goes through
 * StickerPackStore.list, which rereads and revalidates packs from app storage, so the provider
 * holds no pack state beyond its URI matcher. onCreate must build that matcher before query,
 * openAssetFile or getType can run, and insert, delete and update always throw.
 */
package app.melbelor.companion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StickerContentProvider extends ContentProvider {
    /**
     * Match codes: PACKS lists every pack, PACK filters by the identifier in the last segment,
     * STICKERS lists one pack's stickers, ASSET addresses an image as stickers_asset/pack/file,
     * and SHARE addresses a cached file as share/file.
     */
    private static final int PACKS = 1;
    private static final int PACK = 2;
    private static final int STICKERS = 3;
    private static final int ASSET = 4;
    private static final int SHARE = 5;
    /**
     * MatrixCursor.addRow assigns values by position, so this order must match the row array built
     * in packCursor.
     */
    private static final String[] PACK_COLUMNS = {
        "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher",
        "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
        "sticker_pack_publisher_email", "sticker_pack_publisher_website",
        "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website",
        "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack",
    };
    /**
     * Null until onCreate runs; every URI method depends on it.
     */
    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Only URIs whose authority is the application id plus ".stickercontentprovider" match,
        // and each "*" matches exactly one path segment.
        matcher.addURI(BuildConfig.APPLICATION_ID + ".stickercontentprovider", "metadata", PACKS);
        matcher.addURI(BuildConfig.APPLICATION_ID + ".stickercontentprovider", "metadata/*", PACK);
        matcher.addURI(BuildConfig.APPLICATION_ID + ".stickercontentprovider", "stickers/*", STICKERS);
        matcher.addURI(BuildConfig.APPLICATION_ID + ".stickercontentprovider", "stickers_asset/*/*", ASSET);
        matcher.addURI(BuildConfig.APPLICATION_ID + ".stickercontentprovider", "share/*", SHARE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // ASSET URIs fall to the default branch and throw here, because images are served only
        // through openAssetFile.
        switch (matcher.match(uri)) {
            case PACKS: return packCursor(StickerPackStore.list(providerContext()), null);
            case PACK: return packCursor(StickerPackStore.list(providerContext()), uri.getLastPathSegment());
            case STICKERS: return stickerCursor(uri.getLastPathSegment());
            case SHARE: return sharedStickerCursor(uri.getLastPathSegment());
            default: throw new IllegalArgumentException("Unknown WhatsApp sticker URI: " + uri);
        }
    }

    /**
     * A null identifier keeps every pack, while an unknown identifier yields an empty cursor
     * rather than an error. Manifest keys lack the "sticker_pack_" prefix that the columns carry,
     * for example publisher_email fills sticker_pack_publisher_email, and absent keys become empty
     * strings.
     */
    private Cursor packCursor(List<StickerPackStore.Pack> packs, String identifier) {
        MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
        for (StickerPackStore.Pack pack : packs) {
            if (identifier != null && !identifier.equals(pack.identifier())) continue;
            JSONObject metadata = pack.metadata;
            // The no-cache column is always 0, and the animated flag is sent as 1 or 0.
            cursor.addRow(new Object[] {
                pack.identifier(), pack.name(), pack.publisher(), pack.trayFile(),
                metadata.optString("android_play_store_link", ""),
                metadata.optString("ios_app_download_link", ""),
                metadata.optString("publisher_email", ""),
                metadata.optString("publisher_website", ""),
                metadata.optString("privacy_policy_website", ""),
                metadata.optString("license_agreement_website", ""),
                pack.imageDataVersion(),
                0,
                pack.animated() ? 1 : 0,
            });
        }
        return cursor;
    }

    /**
     * An unknown identifier returns an empty cursor, and entries that are not JSON objects are
     * skipped.
     */
    private Cursor stickerCursor(String identifier) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
            "sticker_file_name", "sticker_emoji", "sticker_accessibility_text"
        });
        for (StickerPackStore.Pack pack : StickerPackStore.list(providerContext())) {
            if (!pack.identifier().equals(identifier)) continue;
            for (int i = 0; i < pack.stickers.length(); i++) {
                JSONObject sticker = pack.stickers.optJSONObject(i);
                if (sticker == null) continue;
                // A sticker without an emoji array gets an empty string; otherwise its emojis are
                // joined, so ["a","b"] becomes "a,b".
                String emoji = sticker.optJSONArray("emojis") == null ? "" : joinEmojis(sticker.optJSONArray("emojis"));
                cursor.addRow(new Object[] {
                    sticker.optString("image_file"), emoji, sticker.optString("accessibility_text", "")
                });
            }
        }
        return cursor;
    }

    /**
     * Commas go only between values, so one emoji gives no comma and an empty array gives an empty
     * string.
     */
    private String joinEmojis(JSONArray values) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            if (i > 0) builder.append(',');
            builder.append(values.optString(i));
        }
        return builder.toString();
    }

    /**
     * A rejected or absent file throws IllegalArgumentException here, whereas openAssetFile throws
     * FileNotFoundException for the same case.
     */
    private Cursor sharedStickerCursor(String fileName) {
        File file = sharedStickerFile(fileName);
        if (file == null || !file.isFile()) throw new IllegalArgumentException("Shared sticker not found.");
        MatrixCursor cursor = new MatrixCursor(new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        });
        cursor.addRow(new Object[] {
            file.getName(), file.length()
        });
        return cursor;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted, so "rw" or "w" is refused before any URI matching.
        if (!"r".equals(mode)) throw new FileNotFoundException("Unsupported sticker asset URI.");
        // A share URI has exactly two segments, share and the file name.
        if (matcher.match(uri) == SHARE && uri.getPathSegments().size() == 2) {
            File file = sharedStickerFile(uri.getLastPathSegment());
            if (file == null || !file.isFile()) throw new FileNotFoundException("Shared sticker not found.");
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // The length is left unknown, so the reader reads the descriptor to the end of the
            // file.
            return new AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        // An asset URI needs three segments: the stickers_asset prefix, the pack identifier and
        // the file name.
        if (matcher.match(uri) != ASSET || uri.getPathSegments().size() != 3) {
            throw new FileNotFoundException("Unsupported sticker asset URI.");
        }
        List<String> segments = uri.getPathSegments();
        // imageFile resolves a name only when a listed pack names it as its tray icon or as one of
        // its stickers.
        File file = StickerPackStore.imageFile(providerContext(), segments.get(1), segments.get(2));
        if (file == null || !file.isFile()) throw new FileNotFoundException("Sticker image not found.");
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case PACKS: return "vnd.android.cursor.dir/vnd.app.melbelor.companion.next.metadata";
            case PACK: return "vnd.android.cursor.item/vnd.app.melbelor.companion.next.metadata";
            case STICKERS: return "vnd.android.cursor.dir/vnd.app.melbelor.companion.next.stickers";
            case ASSET: {
                String lastSegment = uri.getLastPathSegment();
                // Only names ending in ".png", such as the tray icon, report image/png; every
                // other asset reports image/webp.
                return lastSegment != null && lastSegment.endsWith(".png") ? "image/png" : "image/webp";
            }
            case SHARE: return "image/webp";
            default: throw new IllegalArgumentException("Unknown WhatsApp sticker URI: " + uri);
        }
    }

    private File sharedStickerFile(String fileName) {
        // The name must be exactly 36 hex digits or hyphens followed by ".webp", as in a UUID
        // string like 123e4567-e89b-12d3-a456-426614174000.webp. Anything else, including any path
        // separator, returns null, so lookups stay inside cache/sticker-shares.
        if (fileName == null || !fileName.matches("[0-9a-fA-F-]{36}\\.webp")) return null;
        Context context = providerContext();
        return new File(new File(context.getCacheDir(), "sticker-shares"), fileName);
    }

    private Context providerContext() {
        Context context = getContext();
        // getContext returns null before the provider is attached, so each lookup fails fast here
        // instead of later.
        if (context == null) throw new IllegalStateException("Provider is not attached.");
        return context;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
