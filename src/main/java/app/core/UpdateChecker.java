/*
 * Keeps a downloaded archive installed in app-private storage and up to date. checkForUpdate
 * drives the flow: fetch reads the latest release record, isNewer compares its tag with both the
 * version shipped in assets and the tag last installed, kept in shared preferences, then the
 * checksum list and the archive are downloaded. The archive is hashed while streaming to disk,
 * checked against its listed SHA-256, and extractArchive unpacks it into a directory named by the
 * tag under getInstallDir. Only after a successful extraction is the tag stored and older entries
 * removed; checked exceptions escape unwrapped through rethrow.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.collections.ByteArrays;
import app.vault.HttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateChecker {

    public static final UpdateChecker INSTANCE = new UpdateChecker();

    public static final AtomicBoolean updating = new AtomicBoolean(false);

    /**
     * Reads the whole asset as UTF-8 text and trims surrounding whitespace, so a trailing newline
     * takes no part in version comparison. The reader is closed on both paths: closeFinally on
     * failure, close on success.
     */
    public static String readBundledVersion(Context context) throws IOException {
        c1.e_2.e("ctx", context);
        InputStream inputStreamOpen = context.getAssets().open("");
        c1.e_2.d("open(...)", inputStreamOpen);
        Charset charset = Charsets.UTF_8;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStreamOpen, charset), 8192);
        String string;
        try {
            string = StringsKt.trim(TextStreamsKt.readText(bufferedReader)).toString();
        } catch (Throwable th) {
            CloseableKt.closeFinally(bufferedReader, th);
            throw th;
        }
        bufferedReader.close();
        return string;
    }

    /**
     * Creates the directory on every call if absent; the mkdirs result is ignored, so a failure
     * shows up later when files are written inside it.
     */
    public static File getInstallDir(Context context) {
        File file = new File(context.getFilesDir(), "");
        file.mkdirs();
        return file;
    }

    /**
     * Executes the request synchronously on the calling thread using the shared client. Callers
     * own the returned response and must close it; on a non-2xx status it is closed here and an
     * IOException carrying the code is thrown instead.
     */
    public static Response fetch(String str) throws IOException {
        OkHttpClient client = HttpClient.client;
        Request.Builder builder = new Request.Builder();
        builder.url(str);
        builder.header("User-Agent", "QuameRen");
        Request request = builder.build();
        client.getClass();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code());
        }
        return response;
    }

    /**
     * Returns true only when str is strictly greater than str2. Each string is split into
     * components parsed as ints, with unparsable components becoming 0, and the first position
     * that differs decides.
     */
    public static boolean isNewer(String str, String str2) {
        c1.e_2.e("", str2);
        Iterable parts = StringsKt.split(str, new char[]{}, false, 0);
        ArrayList list = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        Iterator it = parts.iterator();
        while (it.hasNext()) {
            Integer parsed = StringsKt.toIntOrNull((String) it.next());
            list.add(Integer.valueOf(parsed != null ? parsed.intValue() : 0));
        }
        Iterable parts2 = StringsKt.split(str2, new char[]{}, false, 0);
        ArrayList list2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts2, 10));
        Iterator it2 = parts2.iterator();
        while (it2.hasNext()) {
            Integer parsed2 = StringsKt.toIntOrNull((String) it2.next());
            list2.add(Integer.valueOf(parsed2 != null ? parsed2.intValue() : 0));
        }
        int iMax = Math.max(list.size(), list2.size());
        // Example: [2,1] against [2,0,5] gives a difference of 0 at index 0 and 1 at index 1, so
        // true; equal lists, or [1,0] against [1], reach the end and return false.
        for (int i2 = 0; i2 < iMax; i2++) {
            // Missing components count as 0
            int diff = ((Number) (i2 >= 0 && i2 < list.size() ? list.get(i2) : Integer.valueOf(0))).intValue()
                    - ((Number) (i2 >= 0 && i2 < list2.size() ? list2.get(i2) : Integer.valueOf(0))).intValue();
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    /**
     * Unpacks archive file into directory file2 through a sibling .tmp directory, replacing file2
     * only when every entry stays inside that directory and an expected file exists afterwards.
     * Returns false on an unsafe entry, a missing file or an extraction exception; IOExceptions
     * while reading the header or copying the trimmed archive still propagate.
     */
    public static boolean extractArchive(File file, File file2) throws IOException {
        File tempDir = new File(file2.getParentFile(), file2.getName() + ".tmp");
        // Clears leftovers of an earlier failed run so stale entries cannot satisfy the final file
        // check.
        FilesKt.deleteRecursively(tempDir);
        byte[] header = new byte[1024];
        FileInputStream fileInputStream = new FileInputStream(file);
        int length = 0;
        try {
            // Reads up to the first 1024 bytes, looping because one read may return fewer; a
            // shorter file leaves length below 1024.
            while (length < 1024) {
                int read = fileInputStream.read(header, length, 1024 - length);
                if (read < 0) {
                    break;
                }
                length += read;
            }
        } catch (Throwable th) {
            CloseableKt.closeFinally(fileInputStream, th);
            throw th;
        }
        fileInputStream.close();
        // Locate the zip local file header signature "PK\3\4"
        int zipStart = -1;
        // Scans every offset from 0 to length-4 inclusive, covering only the bytes read into
        // header; with fewer than 4 bytes no scan happens and zipStart stays -1.
        int last = length - 4;
        if (last >= 0) {
            int i2 = 0;
            while (true) {
                if (header[i2] != 80 || header[i2 + 1] != 75 || header[i2 + 2] != 3 || header[i2 + 3] != 4) {
                    if (i2 == last) {
                        break;
                    }
                    i2++;
                } else {
                    zipStart = i2;
                    break;
                }
            }
        }
        File source;
        // A signature at offset 0, or none found, leaves the file used as is, and ZipFile then
        // decides whether it can be read.
        if (zipStart > 0) {
            // Copy the archive without the bytes that precede it
            source = new File(file.getParentFile(), file.getName() + ".clean");
            FileInputStream input = new FileInputStream(file);
            try {
                long remaining = zipStart;
                // skip may move fewer bytes than asked, so it is repeated; a non-positive result
                // stops the loop instead of spinning at end of file.
                while (remaining > 0) {
                    long skipped = input.skip(remaining);
                    if (skipped <= 0) {
                        break;
                    }
                    remaining -= skipped;
                }
                FileOutputStream output = new FileOutputStream(source);
                try {
                    ByteStreamsKt.copyTo(input, output, 8192);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(output, th);
                    throw th;
                }
                output.close();
            } catch (Throwable th) {
                CloseableKt.closeFinally(input, th);
                throw th;
            }
            input.close();
        } else {
            source = file;
        }
        try {
            ZipFile zipFile = new ZipFile(source);
            boolean safe = true;
            try {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                c1.e_2.d("entries(...)", entries);
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // The separator appended to the prefix below keeps a sibling such as name.tmpX
                    // from passing; an entry named ../x resolves outside tempDir and ends
                    // extraction with safe false.
                    File target = new File(tempDir, entry.getName());
                    String canonicalPath = target.getCanonicalPath();
                    c1.e_2.d("getCanonicalPath(...)", canonicalPath);
                    // Reject entries that would land outside the extraction directory
                    if (!StringsKt.startsWith(canonicalPath, tempDir.getCanonicalPath() + File.separator, false)) {
                        safe = false;
                        break;
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    File parentFile = target.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    InputStream inputStream = zipFile.getInputStream(entry);
                    try {
                        FileOutputStream outputStream = new FileOutputStream(target);
                        try {
                            c1.e_2.b(inputStream);
                            ByteStreamsKt.copyTo(inputStream, outputStream, 8192);
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(outputStream, th);
                            throw th;
                        }
                        outputStream.close();
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(inputStream, th);
                        throw th;
                    }
                    inputStream.close();
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(zipFile, th);
                throw th;
            }
            zipFile.close();
            // An unsafe entry or the absence of the expected file rejects the archive, leaving
            // file2 untouched.
            if (!safe || !new File(tempDir, "").isFile()) {
                return false;
            }
            // The old directory is removed first so the rename has no existing target; if the
            // rename then fails, file2 is gone and false is returned.
            FilesKt.deleteRecursively(file2);
            return tempDir.renameTo(file2);
        } catch (Exception unused) {
            // ZipFile errors and other exceptions raised during extraction become false rather
            // than propagating.
            return false;
        } finally {
            // Runs on every path: after a successful rename tempDir no longer exists, otherwise
            // its partial contents are discarded, and the .clean copy is removed when one was
            // made.
            FilesKt.deleteRecursively(tempDir);
            if (!source.equals(file)) {
                source.delete();
            }
        }
    }

    /**
     * Runs the whole check, download and install sequence with blocking network calls. It returns
     * silently whenever a step does not apply or verification fails, and rethrows any Throwable
     * unchanged.
     */
    public static void checkForUpdate(Context context) {
        String expectedHash;
        try {
            Response releaseResponse = fetch("https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest");
            String releaseJson;
            try {
                ResponseBody releaseBody = releaseResponse.body();
                c1.e_2.b(releaseBody);
                releaseJson = releaseBody.string();
            } catch (Throwable th) {
                CloseableKt.closeFinally(releaseResponse, th);
                throw th;
            }
            releaseResponse.close();
            JSONObject release = new JSONObject(releaseJson);
            // optString gives an empty string when tag_name is absent, which the length check
            // below treats as no update.
            String tag = release.optString("tag_name");
            SharedPreferences sharedPreferences = context.getSharedPreferences("", 0);
            String installedTag = sharedPreferences.getString("tag", null);
            c1.e_2.b(tag);
            // The tag must beat the bundled version and, when one was installed earlier, that tag
            // too; no stored tag counts as nothing installed. Example: bundled 1.2, installed 1.5,
            // remote 1.5 passes the first test but fails the second.
            if (!(tag.length() == 0) && isNewer(tag, readBundledVersion(context))) {
                if (installedTag == null || isNewer(tag, installedTag)) {
                    JSONArray assets = release.optJSONArray("assets");
                    String archiveUrl = "";
                    if (assets == null) {
                        return;
                    }
                    int length = assets.length();
                    String checksumUrl = "";
                    // Scans all assets; when several carry a matching name the last one wins, and
                    // both URLs must be found or nothing is downloaded.
                    for (int i2 = 0; i2 < length; i2++) {
                        JSONObject asset = assets.getJSONObject(i2);
                        String name = asset.optString("name");
                        if (c1.e_2.a(name, "")) {
                            archiveUrl = asset.optString("browser_download_url");
                        } else if (c1.e_2.a(name, "")) {
                            checksumUrl = asset.optString("browser_download_url");
                        }
                    }
                    if (archiveUrl.length() != 0 && checksumUrl.length() != 0) {
                        Response checksumResponse = fetch(checksumUrl);
                        String checksums;
                        try {
                            ResponseBody checksumBody = checksumResponse.body();
                            c1.e_2.b(checksumBody);
                            checksums = checksumBody.string();
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(checksumResponse, th);
                            throw th;
                        }
                        checksumResponse.close();
                        // Each line is mapped to a list of fields; the first list with exactly two
                        // fields whose second field names the expected asset supplies the hash in
                        // its first field.
                        Sequence lines = StringsKt.lineSequence(checksums);
                        Function1 splitter = new ValueMapper(4);
                        Object match = null;
                        Iterator it = lines.iterator();
                        while (it.hasNext()) {
                            Object candidate = splitter.invoke(it.next());
                            List fields = (List) candidate;
                            if (fields.size() == 2 && c1.e_2.a(fields.get(1), "")) {
                                match = candidate;
                                break;
                            }
                        }
                        List list = (List) match;
                        // No matching line, or a null hash, ends the check before the archive is
                        // downloaded.
                        if (list != null && (expectedHash = (String) list.get(0)) != null) {
                            // Lowercased with the root locale so hex letters compare alike
                            // whatever the device language and whatever case the checksum file
                            // uses.
                            String expectedLowerCase = expectedHash.toLowerCase(Locale.ROOT);
                            c1.e_2.d("toLowerCase(...)", expectedLowerCase);
                            // Downloads to tag plus .download, apart from the final tag directory,
                            // so a partial download never overwrites an installed version.
                            File file = new File(getInstallDir(context), tag + ".download");
                            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                            Response downloadResponse = fetch(archiveUrl);
                            try {
                                ResponseBody downloadBody = downloadResponse.body();
                                c1.e_2.b(downloadBody);
                                InputStream input = downloadBody.byteStream();
                                try {
                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    try {
                                        // Each chunk feeds the digest and the file in the same
                                        // pass, so the archive is read from the network only once.
                                        byte[] buffer = new byte[65536];
                                        while (true) {
                                            int read = input.read(buffer);
                                            if (read < 0) {
                                                break;
                                            }
                                            messageDigest.update(buffer, 0, read);
                                            fileOutputStream.write(buffer, 0, read);
                                        }
                                    } catch (Throwable th) {
                                        CloseableKt.closeFinally(fileOutputStream, th);
                                        throw th;
                                    }
                                    fileOutputStream.close();
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(input, th);
                                    throw th;
                                }
                                input.close();
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(downloadResponse, th);
                                throw th;
                            }
                            downloadResponse.close();
                            byte[] digest = messageDigest.digest();
                            c1.e_2.d("digest(...)", digest);
                            // The digest is rendered through ByteArrays.joinToString with
                            // ValueMapper(5) and must equal the expected text exactly; on mismatch
                            // the download is deleted and nothing is installed.
                            if (!ByteArrays.joinToString(digest, new ValueMapper(5)).equals(expectedLowerCase)) {
                                file.delete();
                                return;
                            }
                            File installed = new File(getInstallDir(context), tag);
                            // The downloaded archive is deleted whether extraction succeeded or
                            // not.
                            boolean extracted = extractArchive(file, installed);
                            file.delete();
                            if (!extracted) {
                                return;
                            }
                            // Recorded only after extraction succeeded, so a failed install is
                            // attempted again on the next check.
                            sharedPreferences.edit().putString("tag", tag).apply();
                            // The new directory and the previous tag, or an empty name when none
                            // was stored, form the keep set; FileNameFilter(2, keep) selects
                            // entries to delete, each removed recursively, and a null listing
                            // skips cleanup.
                            Set keep = SetsKt.setOf(new String[]{installed.getName(), installedTag != null ? installedTag : ""});
                            File[] stale = getInstallDir(context).listFiles(new FileNameFilter(2, keep));
                            if (stale != null) {
                                int length2 = stale.length;
                                for (int i5 = 0; i5 < length2; i5++) {
                                    File staleFile = stale[i5];
                                    c1.e_2.b(staleFile);
                                    FilesKt.deleteRecursively(staleFile);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
            // Checked and unchecked throwables alike reach the caller without wrapping.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked at runtime, so the original throwable propagates as is;
        // no RuntimeException is ever returned, the declared type only lets callers write throw
        // rethrow(th).
        throw (T) thrown;
    }
}
