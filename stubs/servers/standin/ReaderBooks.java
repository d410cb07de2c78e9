/*
 * Stand-in for the reader backend's book catalogue (used by ReaderBackend): a few sample books of its own,
 * their covers and media files (plain PNG placeholders, one solid colour each) and the ZIP book packages
 * built as the reader unzips them (metadata.json with the book id, manifest.json, index page, cover,
 * quizzes and the user_generated files).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ReaderBooks {

	/** The user_generated files of a package, in the order the reader reloads them. */
	static final String[] USER_FILES = { "bookmarks", "comment_locations", "scribbles", "highlights" };

	static final String USER_FOLDER = "assets/textbook/user_generated/";

	/** Pages a preview package holds at most. */
	static final int PREVIEW_PAGES = 2;

	static final class Media {
		final int id;
		final String fileName;
		final boolean inPreview;
		final byte[] data;
		final byte[] thumbnail;

		Media(int id, String fileName, boolean inPreview, int rgb) {
			this.id = id;
			this.fileName = fileName;
			this.inPreview = inPreview;
			this.data = png(64, 48, rgb);
			this.thumbnail = png(16, 12, rgb);
		}
	}

	static final class Book {
		final String id;
		final String name;
		final String author;
		final String publisher;
		final String type;
		final int pages;
		/** Price in whole units; 0 is a free book. */
		final int price;
		/** Whether anyone may download the preview. */
		final boolean preview;
		final String created;
		final String tag;
		final byte[] cover;
		final List<Media> media = new ArrayList<Media>();
		long fullSize;
		long previewSize;

		Book(String id, String name, String author, String publisher, String type, int pages, int price,
				boolean preview, String created, String tag, int rgb) {
			this.id = id;
			this.name = name;
			this.author = author;
			this.publisher = publisher;
			this.type = type;
			this.pages = pages;
			this.price = price;
			this.preview = preview;
			this.created = created;
			this.tag = tag;
			this.cover = png(90, 120, rgb);
		}

		boolean isEpub() {
			return "epub".equals(type);
		}

		String coverUrl() {
			return "/covers/" + id + ".png";
		}

		String packageUrl() {
			return "/api/active_textbooks/" + id + "/package";
		}

		String mediaListUrl() {
			return "/api/active_textbooks/" + id + "/media_items.json";
		}

		String mediaUrl(String fileName) {
			return "/media_items/" + id + "/" + fileName;
		}

		Media findMedia(String fileName) {
			for (Media m : media) {
				if (m.fileName.equals(fileName) || ("thumb_" + m.fileName).equals(fileName)) {
					return m;
				}
			}
			return null;
		}
	}

	private final Map<String, Book> mBooks = new LinkedHashMap<String, Book>();
	private final Gson mGson = new Gson();

	ReaderBooks() throws IOException {
		add(new Book("101", "Algebra Basics", "Mira Holt", "Northfield Press", "html", 6, 199, true,
				"2024-01-15T10:00:00+00:00", "math", 0x2E6FD8), new int[] { 0xF2A516, 0x7A3FB0 });
		add(new Book("102", "World Geography", "Tomas Wren", "Northfield Press", "html", 5, 249, false,
				"2024-02-20T09:30:00+00:00", "geography", 0x2BA84A), new int[] { 0xD83A2E });
		add(new Book("103", "Reading Primer", "Ada Lind", "Open Shelf", "html", 4, 0, true,
				"2024-03-05T08:00:00+00:00", "reading", 0xE0C21A), new int[0]);
		add(new Book("104", "Short Stories", "Lena Marsh", "Open Shelf", "epub", 3, 99, true,
				"2024-04-10T12:00:00+00:00", "literature", 0xC2185B), new int[] { 0x00897B });
		add(new Book("105", "Science Starter", "Jon Pike", "Open Shelf", "html", 3, 0, false,
				"2024-05-02T09:00:00+00:00", "science", 0x5C6BC0), new int[0]);
	}

	private void add(Book book, int[] mediaColours) throws IOException {
		for (int i = 0; i < mediaColours.length; i++) {
			// the first figure is part of the preview, later ones only of the full book
			book.media.add(new Media(Integer.parseInt(book.id) * 10 + i + 1, "figure" + (i + 1) + ".png", i == 0,
					mediaColours[i]));
		}
		mBooks.put(book.id, book);
		Map<String, String> empty = Collections.emptyMap();
		book.fullSize = buildPackage(book, true, empty).length;
		book.previewSize = buildPackage(book, false, empty).length;
	}

	Book get(String id) {
		return mBooks.get(id);
	}

	List<Book> all() {
		return new ArrayList<Book>(mBooks.values());
	}

	/** The media list the reader saves as media_items.json: the full or the preview set. */
	JsonArray mediaList(Book book, boolean full) {
		JsonArray list = new JsonArray();
		for (Media m : book.media) {
			if (!full && !m.inPreview) {
				continue;
			}
			JsonObject item = new JsonObject();
			item.addProperty("id", m.id);
			item.addProperty("file_name", m.fileName);
			item.addProperty("file_mime_type", "image/png");
			item.addProperty("file_size", m.data.length);
			item.addProperty("url", book.mediaUrl(m.fileName));
			item.add("urls", new JsonArray());
			item.addProperty("thumbnail_url", book.mediaUrl("thumb_" + m.fileName));
			item.addProperty("sha256_checksum", sha256(m.data));
			JsonArray docs = new JsonArray();
			docs.add(Integer.parseInt(book.id));
			item.add("used_by_document_ids", docs);
			list.add(item);
		}
		return list;
	}

	/**
	 * The book package: a plain (unencrypted) ZIP of DEFLATED entries. userFiles maps each of
	 * USER_FILES to the JSON array text the package carries; a missing one is "[]".
	 */
	byte[] buildPackage(Book book, boolean full, Map<String, String> userFiles) throws IOException {
		int pages = full ? book.pages : Math.min(PREVIEW_PAGES, book.pages);
		String base = "/active_textbooks/" + book.id + "/";
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		JsonArray manifest = new JsonArray();

		JsonObject archive = new JsonObject();
		archive.addProperty("book_type", book.type);
		archive.addProperty("book_cover_path", "cover.png");
		archive.addProperty("html_loader_path", "index.html");
		archive.addProperty("manifest_path", "manifest.json");
		if (book.isEpub()) {
			JsonObject epubPath = new JsonObject();
			epubPath.addProperty("request_path", "/epub/");
			epubPath.addProperty("archive_path", "/OEBPS/");
			archive.add("epub_path", epubPath);
		}
		JsonObject meta = new JsonObject();
		meta.addProperty("id", book.id);
		meta.addProperty("name", book.name);
		meta.addProperty("publisher_name", book.publisher);
		meta.addProperty("date_created", book.created);
		meta.addProperty("pages", pages);
		meta.add("tags", new JsonArray());
		meta.addProperty("textbook_url", "/store/books/" + book.id);
		meta.addProperty("pdf_size", 0);
		meta.addProperty("current_user_can_access", full);
		meta.addProperty("cover_image_url", book.coverUrl());
		meta.addProperty("is_processed", true);
		meta.addProperty("is_full_book", full);
		meta.addProperty("offline_download_url", book.packageUrl());
		meta.addProperty("doc_uid", "doc-" + book.id);
		meta.add("archive_properties", archive);
		files.put("metadata.json", utf8(mGson.toJson(meta)));
		files.put("cover.png", book.cover);

		StringBuilder index = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
				.append(book.name).append("</title></head><body>\n<h1>").append(book.name).append("</h1>\n<p>")
				.append(book.author).append(full ? "" : " (preview)").append("</p>\n<ol>\n");
		for (int page = 1; page <= pages; page++) {
			String path = book.isEpub() ? "OEBPS/chapter" + page + ".xhtml" : "pages/" + page + ".html";
			String requestPath = book.isEpub() ? "/epub/chapter" + page + ".xhtml" : base + "pages/" + page;
			StringBuilder body = new StringBuilder("<h2>").append(book.name).append(" - ")
					.append(book.isEpub() ? "chapter " : "page ").append(page).append(" of ").append(book.pages)
					.append("</h2>\n<p>Sample text of ").append(book.name).append(", part ").append(page).append(".</p>\n");
			if (page == 1) {
				for (Media m : book.media) {
					if (full || m.inPreview) {
						body.append("<img src=\"").append(book.mediaUrl(m.fileName)).append("\" alt=\"")
								.append(m.fileName).append("\">\n");
					}
				}
			}
			String doc = book.isEpub()
					? "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
							+ book.name + "</title></head><body>\n" + body + "</body></html>\n"
					: "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n" + body + "</body></html>\n";
			files.put(path, utf8(doc));
			manifest.add(manifestEntry(requestPath, path));
			index.append("<li><a href=\"").append(path).append("\">").append(book.isEpub() ? "Chapter " : "Page ")
					.append(page).append("</a></li>\n");
		}
		index.append("</ol>\n</body></html>\n");
		files.put("index.html", utf8(index.toString()));

		for (String name : USER_FILES) {
			String path = USER_FOLDER + name + ".json";
			String json = userFiles.get(name);
			files.put(path, utf8(json == null ? "[]" : json));
			manifest.add(manifestEntry(base + name, path));
		}
		files.put("assets/textbook/quizzes.json", utf8(mGson.toJson(quizzes(book))));
		manifest.add(manifestEntry(base + "quizzes", "assets/textbook/quizzes.json"));
		files.put("manifest.json", utf8(mGson.toJson(manifest)));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		try {
			zip.setMethod(ZipOutputStream.DEFLATED);
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				ZipEntry entry = new ZipEntry(file.getKey());
				// a fixed time keeps the package of unchanged content byte-identical
				entry.setTime(1704067200000L);
				zip.putNextEntry(entry);
				zip.write(file.getValue());
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
		return out.toByteArray();
	}

	/** One single-choice quiz per book, which the reader scores on the device. */
	private static JsonArray quizzes(Book book) {
		JsonObject quiz = new JsonObject();
		quiz.addProperty("id", "quiz-" + book.id);
		quiz.addProperty("quiz_name", book.name + " check");
		JsonObject question = new JsonObject();
		question.addProperty("id", "question-" + book.id + "-1");
		question.addProperty("quiz_id", "quiz-" + book.id);
		question.addProperty("question_type", "single_choice");
		question.addProperty("question_text", "How many pages does " + book.name + " have?");
		JsonArray choices = new JsonArray();
		for (int n : new int[] { book.pages - 1, book.pages, book.pages + 1 }) {
			JsonObject choice = new JsonObject();
			choice.addProperty("content", String.valueOf(n));
			choice.addProperty("is_correct", n == book.pages);
			choices.add(choice);
		}
		question.add("question_choices", choices);
		JsonArray questions = new JsonArray();
		questions.add(question);
		quiz.add("questions", questions);
		quiz.addProperty("show_result", true);
		JsonArray list = new JsonArray();
		list.add(quiz);
		return list;
	}

	private static JsonObject manifestEntry(String requestPath, String archivePath) {
		JsonObject entry = new JsonObject();
		entry.addProperty("request_path", requestPath);
		entry.addProperty("archive_path", archivePath);
		return entry;
	}

	private static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static String sha256(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A PNG image of one solid colour (8-bit RGB). */
	static byte[] png(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream deflate = new DeflaterOutputStream(raw, new Deflater(9));
			byte[] row = new byte[1 + width * 3];
			for (int x = 0; x < width; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < height; y++) {
				deflate.write(row);
			}
			deflate.close();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			pngChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
					.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
			pngChunk(png, "IDAT", raw.toByteArray());
			pngChunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(typeBytes);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
