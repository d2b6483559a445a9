/*
 * Imports sticker packs from ZIP archives into private app storage, then lists them, resolves
 * their image files and deletes them. importZip reads the whole archive into memory under caps on
 * file count and on per-file and total size, then validates the single pack's manifest and images.
 * It then writes everything to a staging folder and renames that folder to one named from a hash
 * of the identifier. list rereads each folder's manifest and files on every call and applies the
 * same validatePack checks, skipping failures, so imageFile and callers see only packs that pass.
 * Animated WebP stickers are checked by walking their RIFF chunks, and the tray icon by a
 * bounds-only bitmap decode.
 */
package app.melbelor.companion;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StickerPackStore {
    static final String CONTENTS_FILE = "contents.json";
    static final String TRAY_FILE = "tray-icon.png";

    /**
     * The total cap is binary, 16,777,216 bytes across all entries, while the tray and sticker
     * caps are decimal, 50,000 and 500,000 bytes.
     */
    private static final long MAX_ARCHIVE_BYTES = 16L * 1024L * 1024L;
    private static final int MAX_MANIFEST_BYTES = 256 * 1024;
    private static final int MAX_TRAY_BYTES = 50 * 1000;
    private static final int MAX_STICKER_BYTES = 500 * 1000;
    private static final int MAX_ENTRIES = 36;
    private static final int MAX_PACKS = 10;
    /**
     * Neither pattern allows a slash or backslash, so accepted names are flat and cannot point
     * into a subfolder.
     */
    private static final Pattern SAFE_FILE_NAME = Pattern.compile("[A-Za-z0-9._-]{1,128}");
    private static final Pattern SAFE_IDENTIFIER = Pattern.compile("[A-Za-z0-9._-]{1,127}");

    private StickerPackStore() {}

    static Pack importZip(Context context, Uri uri) throws IOException {
        Map<String, byte[]> files = readArchive(context, uri);
        byte[] manifestBytes = files.get(CONTENTS_FILE);
        if (manifestBytes == null || manifestBytes.length > MAX_MANIFEST_BYTES) {
            throw new IOException("This ZIP does not contain a valid Melbelor pack.");
        }

        JSONObject pack;
        try {
            JSONObject manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
            JSONArray packs = manifest.getJSONArray("sticker_packs");
            // A manifest must hold exactly one pack; zero or several are refused.
            if (packs.length() != 1) {
                throw new IOException("Choose a ZIP with one sticker pack.");
            }
            pack = packs.getJSONObject(0);
            validatePack(pack, files);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("The sticker pack manifest is incomplete.", e);
        }

        String identifier = pack.optString("identifier");
        File root = context.getDir("packs", Context.MODE_PRIVATE);
        // Only packs that list accepts are counted. Reimporting an existing identifier replaces
        // that pack and is not blocked by the cap of 10.
        List<Pack> existingPacks = list(context);
        boolean replacing = false;
        for (Pack existing : existingPacks) {
            if (existing.identifier().equals(identifier)) {
                replacing = true;
                break;
            }
        }
        if (!replacing && existingPacks.size() >= MAX_PACKS) {
            throw new IOException("Remove one of the " + MAX_PACKS + " saved packs before importing another.");
        }
        // The staging name begins with ".import-" and the nanoTime value, so it does not share a
        // name with a hash-named pack folder.
        File staged = new File(root, ".import-" + System.nanoTime());
        if (!staged.mkdirs()) throw new IOException("Could not prepare sticker pack storage.");
        try {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // README.txt is accepted in the archive but never stored.
                if (file.getKey().equals("README.txt")) continue;
                writeFile(new File(staged, file.getKey()), file.getValue());
            }
            writeFile(new File(staged, CONTENTS_FILE), manifestBytes);

            // The same identifier always maps to the same folder, so an existing copy is deleted
            // before the rename.
            File destination = new File(root, folderName(identifier));
            if (destination.exists() && !deleteTree(destination)) {
                throw new IOException("Could not replace the existing sticker pack.");
            }
            if (!staged.renameTo(destination)) {
                throw new IOException("Could not save the sticker pack.");
            }
            return new Pack(destination, pack);
        } finally {
            // After a successful rename the staged folder no longer exists, so this removes only a
            // partial stage left by a failure.
            if (staged.exists()) deleteTree(staged);
        }
    }

    /**
     * Returns an empty list if the root cannot be listed. Any read or validation error skips that
     * folder, and the result is sorted by name without regard to case, so "beta" comes before
     * "Gamma".
     */
    static List<Pack> list(Context context) {
        File root = context.getDir("packs", Context.MODE_PRIVATE);
        File[] folders = root.listFiles(File::isDirectory);
        if (folders == null) return Collections.emptyList();

        List<Pack> packs = new ArrayList<>();
        for (File folder : folders) {
            File manifest = new File(folder, CONTENTS_FILE);
            if (!manifest.isFile()) continue;
            try (InputStream input = new FileInputStream(manifest)) {
                JSONObject contents = new JSONObject(new String(readLimited(input, MAX_MANIFEST_BYTES), StandardCharsets.UTF_8));
                JSONArray stickerPacks = contents.getJSONArray("sticker_packs");
                if (stickerPacks.length() != 1) continue;
                JSONObject pack = stickerPacks.getJSONObject(0);
                validatePack(pack, filesInDirectory(folder));
                packs.add(new Pack(folder, pack));
            } catch (Exception ignored) {
                // Skip packs that cannot be read or fail validation.
            }
        }
        packs.sort(Comparator.comparing(Pack::name, String.CASE_INSENSITIVE_ORDER));
        return packs;
    }

    static File imageFile(Context context, String packIdentifier, String fileName) {
        // Returns null for a null argument or for a name that fails the file-name pattern.
        if (packIdentifier == null || fileName == null || !SAFE_FILE_NAME.matcher(fileName).matches()) return null;
        for (Pack pack : list(context)) {
            if (!pack.identifier().equals(packIdentifier)) continue;
            // The returned File is not checked for existence; the provider calls isFile on it
            // itself.
            if (pack.trayFile().equals(fileName)) return new File(pack.directory, fileName);
            for (int i = 0; i < pack.stickers.length(); i++) {
                JSONObject sticker = pack.stickers.optJSONObject(i);
                if (sticker != null && fileName.equals(sticker.optString("image_file"))) {
                    return new File(pack.directory, fileName);
                }
            }
        }
        return null;
    }

    static boolean delete(Context context, String identifier) {
        // Returns false for an invalid identifier or a missing folder, and true only when the
        // whole tree was removed.
        if (identifier == null || !SAFE_IDENTIFIER.matcher(identifier).matches()) return false;
        File root = context.getDir("packs", Context.MODE_PRIVATE);
        // The folder is derived with the same hash importZip used, so deletion finds the folder
        // import created.
        File folder = new File(root, folderNameUnchecked(identifier));
        return folder.isDirectory() && deleteTree(folder);
    }

    /**
     * Checks, in order: the identifier, the name and animation flag, the tray icon's name, size
     * and 96×96 dimensions, a count of 3 to 30 stickers, and then each sticker's file, size,
     * emojis and format. The first failure throws with a user-facing message.
     */
    private static void validatePack(JSONObject pack, Map<String, byte[]> files) throws IOException {
        String identifier = pack.optString("identifier");
        String name = pack.optString("name");
        String tray = pack.optString("tray_image_file");
        // "." and ".." also match the identifier pattern, so they are excluded by name.
        if (!SAFE_IDENTIFIER.matcher(identifier).matches() || identifier.equals(".") || identifier.equals("..")) {
            throw new IOException("This pack has an invalid identifier.");
        }
        if (name.trim().isEmpty() || name.length() > 128
            || !pack.optBoolean("animated_sticker_pack", false)) {
            throw new IOException("This pack is missing its name or animation metadata.");
        }
        // The tray file name must be exactly tray-icon.png.
        if (!SAFE_FILE_NAME.matcher(tray).matches() || !TRAY_FILE.equals(tray)) {
            throw new IOException("This pack has an invalid tray icon.");
        }
        byte[] trayBytes = files.get(tray);
        if (trayBytes == null) throw new IOException("This pack is missing its tray icon.");
        if (trayBytes.length > MAX_TRAY_BYTES) {
            throw new IOException("The tray icon is over WhatsApp's 50 KB limit.");
        }
        requireDimensions(trayBytes, 96, 96, "tray icon");

        JSONArray stickers = pack.optJSONArray("stickers");
        if (stickers == null || stickers.length() < 3 || stickers.length() > 30) {
            throw new IOException("WhatsApp sticker packs need between 3 and 30 stickers.");
        }
        for (int i = 0; i < stickers.length(); i++) {
            JSONObject sticker = stickers.optJSONObject(i);
            if (sticker == null) throw new IOException("This pack contains an invalid sticker entry.");
            String fileName = sticker.optString("image_file");
            byte[] bytes = files.get(fileName);
            JSONArray emojis = sticker.optJSONArray("emojis");
            // Each sticker must name a listed ".webp" file whose bytes are present in the map.
            if (!SAFE_FILE_NAME.matcher(fileName).matches() || !fileName.endsWith(".webp") || bytes == null) {
                throw new IOException("This pack is missing one of its WebP stickers.");
            }
            if (bytes.length > MAX_STICKER_BYTES) {
                throw new IOException("A sticker is over WhatsApp's 500 KB limit.");
            }
            if (emojis == null || emojis.length() == 0) {
                throw new IOException("A sticker is missing its emoji tag.");
            }
            if (!isAnimated512Webp(bytes)) {
                throw new IOException("A sticker is not a 512 × 512 animated WebP.");
            }
        }
    }

    /**
     * Requires a RIFF container tagged WEBP of at least 32 bytes, then walks the chunks that start
     * at byte 12.
     */
    private static boolean isAnimated512Webp(byte[] bytes) {
        if (bytes.length < 32 || !asciiEquals(bytes, 0, "RIFF") || !asciiEquals(bytes, 8, "WEBP")) {
            return false;
        }
        // The RIFF size field excludes the first 8 header bytes, so a field of 1000 means 1008
        // bytes. The value is capped at the array length, so a short file is never read past its
        // end.
        int riffLength = (int) Math.min(bytes.length, 8L + unsignedIntLe(bytes, 4));
        int offset = 12;
        boolean hasSizedAnimation = false;
        boolean hasAnimationChunk = false;
        int frames = 0;
        int width = 0;
        int height = 0;
        // Each chunk has an 8-byte header: a four-character type, then a little-endian size. A
        // chunk of size 5 ends at an odd offset, so the next chunk starts one byte later.
        while (offset + 8L <= riffLength) {
            String type = new String(bytes, offset, 4, StandardCharsets.US_ASCII);
            long size = unsignedIntLe(bytes, offset + 4);
            int data = offset + 8;
            long end = data + size;
            // A chunk that claims to run past the container end rejects the whole file.
            if (end > riffLength) return false;
            if ("ANIM".equals(type)) hasAnimationChunk = true;
            if ("ANMF".equals(type)) frames++;
            if ("VP8X".equals(type) && size >= 10) {
                // In VP8X, bit 0x02 of the flags byte marks animation, and width and height are
                // stored as 24-bit values minus one, so a stored 511 gives 512.
                hasSizedAnimation = (bytes[data] & 0x02) != 0;
                width = unsigned24Le(bytes, data + 4) + 1;
                height = unsigned24Le(bytes, data + 7) + 1;
            }
            // Chunks are padded to an even length.
            offset = (int) (end + (size & 1));
        }
        // All conditions are required: the animation flag, an ANIM chunk, at least two ANMF
        // frames, and a canvas of exactly 512 by 512.
        return hasSizedAnimation && hasAnimationChunk && frames >= 2 && width == 512 && height == 512;
    }

    /**
     * Reads three bytes little-endian, so 00 02 00 gives 512.
     */
    private static int unsigned24Le(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8) | ((bytes[offset + 2] & 0xFF) << 16);
    }

    /**
     * Returns a long, so sizes up to 4,294,967,295 stay positive.
     */
    private static long unsignedIntLe(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL)
            | ((bytes[offset + 1] & 0xFFL) << 8)
            | ((bytes[offset + 2] & 0xFFL) << 16)
            | ((bytes[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Compares raw bytes against ASCII characters and returns false rather than reading past the
     * array end.
     */
    private static boolean asciiEquals(byte[] bytes, int offset, String value) {
        if (offset + value.length() > bytes.length) return false;
        for (int i = 0; i < value.length(); i++) {
            if (bytes[offset + i] != (byte) value.charAt(i)) return false;
        }
        return true;
    }

    private static void requireDimensions(byte[] bytes, int width, int height, String label) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is read; if decoding fails, outWidth and outHeight are -1 and the
        // dimension check throws.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth != width || options.outHeight != height) {
            throw new IOException("The " + label + " image has the wrong dimensions.");
        }
    }

    /**
     * Directories are skipped and not counted. Every other entry must have a flat, valid name,
     * appear once, stay under its per-type limit and keep the running total under 16 MiB.
     */
    private static Map<String, byte[]> readArchive(Context context, Uri uri) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        try (InputStream raw = context.getContentResolver().openInputStream(uri)) {
            if (raw == null) throw new IOException("Android could not open the shared ZIP file.");
            try (ZipInputStream zip = new ZipInputStream(raw)) {
                ZipEntry entry;
                long totalBytes = 0;
                int entries = 0;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    entries++;
                    if (entries > MAX_ENTRIES) throw new IOException("The ZIP contains too many files.");
                    String name = entry.getName();
                    if (!SAFE_FILE_NAME.matcher(name).matches() || name.contains("..")) {
                        throw new IOException("The ZIP contains an unsafe file name.");
                    }
                    if (files.containsKey(name)) throw new IOException("The ZIP contains duplicate files.");
                    // The manifest, tray icon and WebP files get their own caps, and any other
                    // name gets 200,000 bytes, though among other names only README.txt is then
                    // accepted.
                    int limit = name.equals(CONTENTS_FILE) ? MAX_MANIFEST_BYTES
                        : (name.equals(TRAY_FILE) ? MAX_TRAY_BYTES : (name.endsWith(".webp") ? MAX_STICKER_BYTES : 200_000));
                    byte[] bytes = readLimited(zip, limit);
                    totalBytes += bytes.length;
                    if (totalBytes > MAX_ARCHIVE_BYTES) throw new IOException("The sticker pack is too large.");
                    // The type check runs after reading, so an unsupported file still counts
                    // toward the size total before it is refused.
                    if (!name.equals(CONTENTS_FILE) && !name.equals(TRAY_FILE) && !name.endsWith(".webp")
                            && !name.equals("README.txt")) {
                        throw new IOException("The ZIP contains an unsupported file.");
                    }
                    files.put(name, bytes);
                    zip.closeEntry();
                }
            }
        }
        return files;
    }

    /**
     * Throws as soon as the running total would pass the limit, so a file of exactly the limit
     * passes and empty input returns an empty array.
     */
    private static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 64 * 1024));
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > limit) throw new IOException("A file in the ZIP is too large.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static void writeFile(File file, byte[] bytes) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
            // The sync forces the bytes to storage before the staging folder is renamed.
            output.getFD().sync();
        }
    }

    private static Map<String, byte[]> filesInDirectory(File folder) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        // Each file is read with the sticker cap unless it is the manifest, so an oversized file
        // throws and list skips that pack.
        File[] children = folder.listFiles(File::isFile);
        if (children == null) return files;
        for (File child : children) {
            try (InputStream input = new FileInputStream(child)) {
                files.put(child.getName(), readLimited(
                    input,
                    child.getName().equals(CONTENTS_FILE) ? MAX_MANIFEST_BYTES : MAX_STICKER_BYTES
                ));
            }
        }
        return files;
    }

    /**
     * Returns the first 16 of the 32 SHA-256 bytes as 32 lowercase hex characters, so the
     * identifier text itself never becomes a path.
     */
    private static String folderName(String identifier) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(identifier.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 16; i++) builder.append(String.format("%02x", hash[i]));
            return builder.toString();
        } catch (Exception e) {
            throw new IOException("Could not name this sticker pack.", e);
        }
    }

    private static String folderNameUnchecked(String identifier) {
        try {
            return folderName(identifier);
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Deletes children depth-first and stops at the first failure, returning false and possibly
     * leaving part of the tree. A plain file has no listing and is deleted directly.
     */
    private static boolean deleteTree(File folder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) if (!deleteTree(child)) return false;
        }
        return folder.delete();
    }

    /**
     * Pairs a pack folder with its manifest object; each accessor rereads the metadata and falls
     * back to a default value.
     */
    static final class Pack {
        final File directory;
        final JSONObject metadata;
        final JSONArray stickers;

        Pack(File directory, JSONObject metadata) {
            this.directory = directory;
            this.metadata = metadata;
            // Null when the manifest has no stickers array, though packs that pass validatePack
            // always have one.
            this.stickers = metadata.optJSONArray("stickers");
        }

        String identifier() { return metadata.optString("identifier"); }
        String name() { return metadata.optString("name", "Sticker pack"); }
        String publisher() { return metadata.optString("publisher", "Melbelor"); }
        String trayFile() { return metadata.optString("tray_image_file", TRAY_FILE); }
        String imageDataVersion() { return metadata.optString("image_data_version", "1"); }
        boolean animated() { return metadata.optBoolean("animated_sticker_pack", false); }
        int stickerCount() { return stickers.length(); }
    }
}
