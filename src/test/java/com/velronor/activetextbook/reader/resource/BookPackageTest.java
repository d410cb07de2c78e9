package com.velronor.activetextbook.reader.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronor.activetextbook.reader.resource.util.BookUnzipper;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;

import java.io.ByteArrayOutputStream;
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
    private static final String MANIFEST = "[{\"request_path\":\"/active_textbooks/9/pages/1\",\"archive_path\":\"pages/one.html\"}]";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void unzipsThePackageEncryptedExceptTheCover() throws Exception {
        File root = unzip(METADATA, MANIFEST);
        File book = new File(root, "book");
        assertEquals("<p>one</p>", decrypt(new File(book, "pages/one.html")));
        assertEquals(METADATA, decrypt(new File(book, "metadata.json")));
        assertEquals("PNG", new String(Files.readAllBytes(new File(book, "cover.png").toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void packageWithoutResourcesFailsTheUnzip() throws Exception {
        assertNull(unzip(METADATA, "[]"));
    }

    /** Lookup order: media items from the book root as stored, then the manifest, then a file of the book. */
    @Test
    public void resolverServesMediaManifestEntriesAndBookFiles() throws Exception {
        File root = unzip(METADATA, MANIFEST);
        File media = new File(root, "media_items/9/a.png");
        media.getParentFile().mkdirs();
        Files.write(media.toPath(), "plain media".getBytes(StandardCharsets.UTF_8));

        BookResourceResolver resolver = new BookResourceResolver();
        assertTrue(resolver.init(null, root.getPath(), CipherType.Intro));
        assertEquals("9", resolver.getBookMetaData().getId());

        assertEquals("plain media", text(resolver.getMediaItemStream("/media_items/9/a.png", false)));
        assertEquals("<p>one</p>", text(resolver.getResourceStream("/active_textbooks/9/pages/1")));
        String index = new File(root, "book/index.html").getPath();
        assertEquals("<html>nine</html>", text(resolver.getResourceStream(index)));
        assertNull(resolver.getResourceStream("/active_textbooks/9/pages/2"));
        assertNull(resolver.getResourceStream(root.getPath() + "/../../outside.html"));
        assertNull(resolver.getMediaItemStream("/../../outside.html", false));
    }

    /** Unpacks a package with the given metadata and manifest as a download does; null when that fails. */
    private File unzip(String metadata, String manifest) throws IOException {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        entries.put("metadata.json", metadata);
        entries.put("manifest.json", manifest);
        entries.put("cover.png", "PNG");
        entries.put("index.html", "<html>nine</html>");
        entries.put("pages/one.html", "<p>one</p>");
        File zip = mFolder.newFile("9.atb");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        Files.write(mFolder.getRoot().toPath().resolve("outside.html"), "secret".getBytes(StandardCharsets.UTF_8));
        File root = mFolder.newFolder("books", "9");
        BookUnzipper unzipper = new BookUnzipper(zip.getPath(), new File(root, "book").getPath(),
                mFolder.newFolder("temp").getPath(), CipherType.NoEncryption, CipherType.Intro, false);
        return unzipper.init() && unzipper.unzipFile() ? root : null;
    }

    private static String decrypt(File file) throws IOException {
        return text(ReaderSecurityUtil.decryptInputStream(Files.newInputStream(file.toPath()), CipherType.Intro));
    }

    private static String text(InputStream in) throws IOException {
        assertFalse("no stream", in == null);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
