/*
 * Builds small book packages as zip files, unpacks them with BookUnzipper as a download does, and
 * reads the results back. The unpacked book files must be encrypted with the Intro cipher, except
 * for the cover, which stays as it was. A package without resources or without metadata must make
 * the unzip report failure. The resolver test adds a plain media file beside the book and checks
 * which paths are served. Paths that climb out of the book root must give null.
 */
package com.velronor.activetextbook.reader.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.sdk.util.FileUtil2;
import com.velronor.activetextbook.reader.resource.util.BookUnzipper;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The book package as the reader unpacks it, and how the resolver finds what a page asks for. */
@RunWith(RobolectricTestRunner.class)
public class BookPackageTest {
    private static final String METADATA = "{\"id\":\"9\",\"archive_properties\":{\"book_type\":\"html\","
            + "\"book_cover_path\":\"cover.png\",\"html_loader_path\":\"index.html\",\"manifest_path\":\"manifest.json\"}}";
    /**
     * The manifest maps one request path to pages/one.html; the empty list "[]" used below means
     * no resources.
     */
    private static final String MANIFEST = "[{\"request_path\":\"/active_textbooks/9/pages/1\",\"archive_path\":\"pages/one.html\"}]";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void unzipsThePackageEncryptedExceptTheCover() throws Exception {
        File root = unzip(METADATA, MANIFEST);
        File book = new File(root, "book");
        // The page and the metadata only match once they are read through the Intro decryption.
        assertEquals("<p>one</p>", decrypt(new File(book, "pages/one.html")));
        assertEquals(METADATA, decrypt(new File(book, "metadata.json")));
        // The cover's bytes are read raw, with no decryption, and must still spell PNG.
        assertEquals("PNG", new String(Files.readAllBytes(new File(book, "cover.png").toPath()), StandardCharsets.US_ASCII));
    }

    /** A package without resources or without metadata.json fails the unzip (no exception). */
    @Test
    public void packageWithoutResourcesOrMetadataFailsTheUnzip() throws Exception {
        // The "[]" manifest lists no resources; null metadata leaves metadata.json out of the zip.
        // Both must give a failed unzip, so null.
        assertNull(unzip(METADATA, "[]"));
        assertNull(unzip(null, MANIFEST));
    }

    /** Lookup order: media items from the book root as stored, then the manifest, then a file of the book. */
    @Test
    public void resolverServesMediaManifestEntriesAndBookFiles() throws Exception {
        File root = unzip(METADATA, MANIFEST);
        // Media lives beside the book folder under media_items/<book id>, and is written plain.
        File media = new File(root, "media_items/9/a.png");
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), "plain media".getBytes(StandardCharsets.UTF_8));

        BookResourceResolver resolver = new BookResourceResolver();
        // The resolver gets the root that holds the book folder, and the same Intro cipher the
        // unzipper encrypted with.
        assertTrue(resolver.init(null, root.getPath(), CipherType.Intro));
        assertEquals("9", resolver.getBookMetaData().getId());

        // Media is returned as stored, with no decryption.
        assertEquals("plain media", text(resolver.getMediaItemStream("/media_items/9/a.png", false)));
        assertEquals("<p>one</p>", text(resolver.getResourceStream("/active_textbooks/9/pages/1")));
        // An absolute path to a file inside the book folder is also served, and decrypted.
        String index = new File(root, "book/index.html").getPath();
        assertEquals("<html>nine</html>", text(resolver.getResourceStream(index)));
        // A request path that is neither in the manifest nor a file of the book gives null.
        assertNull(resolver.getResourceStream("/active_textbooks/9/pages/2"));
        // outside.html sits two levels above the root, beside the zip; both lookups that climb to
        // it must give null.
        assertNull(resolver.getResourceStream(root.getPath() + "/../../outside.html"));
        assertNull(resolver.getMediaItemStream("/../../outside.html", false));
    }

    /**
     * Unpacks a package with the given metadata (null: none) and manifest as a download does; null
     * when that fails.
     */
    private File unzip(String metadata, String manifest) throws IOException {
        // LinkedHashMap keeps the zip entries in this insertion order.
        Map<String, String> entries = new LinkedHashMap<String, String>();
        entries.put("metadata.json", metadata);
        entries.put("manifest.json", manifest);
        entries.put("cover.png", "PNG");
        entries.put("index.html", "<html>nine</html>");
        entries.put("pages/one.html", "<p>one</p>");
        File dir = mFolder.newFolder();
        File zip = new File(dir, "9.atb");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                // A null value leaves the entry out of the zip; this is how a package without
                // metadata is built.
                if (entry.getValue() == null) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // Written beside the zip, outside books/9, as the target of the climbing paths in the
        // resolver test.
        Files.write(dir.toPath().resolve("outside.html"), "secret".getBytes(StandardCharsets.UTF_8));
        File root = new File(dir, "books/9");
        File temp = new File(dir, "temp");
        root.mkdirs();
        temp.mkdirs();
        // Unpacks from the zip into books/9/book by way of the temp folder, with NoEncryption for
        // the zip's contents and Intro for the written files.
        BookUnzipper unzipper = new BookUnzipper(zip.getPath(), new File(root, "book").getPath(),
                temp.getPath(), CipherType.NoEncryption, CipherType.Intro, false);
        // && skips unzipFile when init fails, and either failure returns null.
        return unzipper.init() && unzipper.unzipFile() ? root : null;
    }

    private static String decrypt(File file) throws IOException {
        return text(ReaderSecurityUtil.decryptInputStream(Files.newInputStream(file.toPath()), CipherType.Intro));
    }

    private static String text(InputStream in) throws IOException {
        // A missing stream fails here with a clear message instead of inside readStream.
        assertFalse("no stream", in == null);
        return FileUtil2.readStream(in);
    }
}
