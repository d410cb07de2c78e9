/*
 * Stand-in for the reader's backend and store (NetworkConstants.SERVER_ADDRESS and STORE_ADDRESS, which can't
 * be had): a plain JDK HTTP server on 127.0.0.1 that keeps users, sessions, shelves, annotations and read
 * events in memory while it runs and answers every call of the reader from that state. Signed calls are
 * checked (ATBAuth) against client_access_id and hmac_string from the app's own res/values. The store's
 * billing answers unpaid: no user owns a paid book until a test's own grantPurchase call says so.
 *
 * Start: new ReaderBackend(0) in a test (free port), or main() on port 8086 (args[0] overrides).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class ReaderBackend {

	public static final int DEFAULT_PORT = 8086;

	/** Folder the app's src/main paths are resolved against; default: the working directory. */
	public static final String APP_DIR_PROPERTY = "standin.appDir";

	static final String COOKIE_AUTH = "auth_token";

	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";

	/**
	 * Status for a missing session or wrong password. Not 401: the JDK's HttpURLConnection turns a 401
	 * to a streamed (chunked) POST into an HttpRetryException and drops the {"error"} body.
	 */
	private static final int NOT_SIGNED_IN = 403;

	/** Singular keys of the offline sync data, by resource. */
	private static final Map<String, String> SINGULAR = new HashMap<String, String>();
	static {
		SINGULAR.put("bookmarks", "bookmark");
		SINGULAR.put("scribbles", "scribble");
		SINGULAR.put("highlights", "highlight");
		SINGULAR.put("comment_locations", "comment_location");
		SINGULAR.put("comments", "comment");
		SINGULAR.put("submitted_quizzes", "submitted_quiz");
	}

	private static final class Account {
		final String id;
		final String email;
		final String password;
		final String fullName;
		final String preferredName;
		final String createdAt;
		String updatedAt;
		boolean acceptedEula;
		/** Books on the shelf (purchased or free) and their expiry; a null expiry never ends. */
		final Map<String, Date> shelf = new LinkedHashMap<String, Date>();
		/** bookId -> resource -> object id -> object, for the user_generated files. */
		final Map<String, Map<String, Map<String, JsonObject>>> annotations = new HashMap<String, Map<String, Map<String, JsonObject>>>();
		/** Offline sync commands already applied (book, guid, command, resource, timestamp). */
		final Set<String> appliedCommands = new HashSet<String>();
		final Map<String, List<String>> readPages = new HashMap<String, List<String>>();
		final List<String> orders = new ArrayList<String>();

		Account(String id, String email, String password, String fullName, String preferredName, String createdAt) {
			this.id = id;
			this.email = email;
			this.password = password;
			this.fullName = fullName;
			this.preferredName = preferredName;
			this.createdAt = createdAt;
			this.updatedAt = createdAt;
		}

		boolean owns(String bookId) {
			if (!shelf.containsKey(bookId)) {
				return false;
			}
			Date expiry = shelf.get(bookId);
			return expiry == null || expiry.after(new Date());
		}

		Map<String, JsonObject> files(String bookId, String resource) {
			Map<String, Map<String, JsonObject>> book = annotations.get(bookId);
			if (book == null) {
				book = new HashMap<String, Map<String, JsonObject>>();
				annotations.put(bookId, book);
			}
			Map<String, JsonObject> objects = book.get(resource);
			if (objects == null) {
				objects = new LinkedHashMap<String, JsonObject>();
				book.put(resource, objects);
			}
			return objects;
		}
	}

	/** One request: method, raw path and query, decoded parameters (query, then form body) and body. */
	private static final class Call {
		final HttpExchange ex;
		final String method;
		final String path;
		final String signedPath;
		final String[] parts;
		final byte[] body;
		final Map<String, List<String>> params = new HashMap<String, List<String>>();

		Call(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase(Locale.US);
			path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			signedPath = query == null ? path : path + "?" + query;
			parts = path.split("/");
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			body = out.toByteArray();
			parse(query);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(text());
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				List<String> values = params.get(key);
				if (values == null) {
					values = new ArrayList<String>();
					params.put(key, values);
				}
				values.add(value);
			}
		}

		String param(String key) {
			List<String> values = params.get(key);
			return values == null ? null : values.get(0);
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String cookie(String name) {
			List<String> headers = ex.getRequestHeaders().get("Cookie");
			if (headers != null) {
				for (String header : headers) {
					for (String one : header.split("[;,]")) {
						int eq = one.indexOf('=');
						if (eq > 0 && one.substring(0, eq).trim().equals(name)) {
							return one.substring(eq + 1).trim().replace("\"", "");
						}
					}
				}
			}
			return null;
		}
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	private final ReaderBooks mBooks;
	private String mClientId;
	private final String mHmacKey;
	/** original_book_metadata keys (the app's meta_* strings), by resource name. */
	private final Map<String, String> mStrings;

	private final Map<String, Account> mUsers = new LinkedHashMap<String, Account>();
	private final Map<String, Account> mSessions = new HashMap<String, Account>();
	private int mNextUserId = 1001;
	private String mMinimumVersion;
	private String mLatestVersion;

	/** Starts the stand-in on 127.0.0.1:port; port 0 takes a free port. */
	public ReaderBackend(int port) throws IOException {
		File appDir = new File(System.getProperty(APP_DIR_PROPERTY, "."));
		mStrings = readStrings(new File(appDir, "src/main/res/values"));
		mClientId = mStrings.get("client_access_id");
		mHmacKey = mStrings.get("hmac_string");
		if (mClientId == null || mHmacKey == null) {
			throw new IOException("client_access_id or hmac_string missing in " + new File(appDir, "src/main/res/values"));
		}
		mMinimumVersion = readVersionName(new File(appDir, "src/main/AndroidManifest.xml"));
		mLatestVersion = mMinimumVersion;
		mBooks = new ReaderBooks();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "reader-backend");
			thread.setDaemon(true);
			return thread;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		ReaderBackend backend = new ReaderBackend(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Reader backend stand-in on " + backend.getUrl() + " (client " + backend.mClientId + ")");
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Base URL without a trailing slash, for the app's server setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	// ---------------------------------------------------------------------------------------------
	// Calls for tests (not reachable over HTTP)
	// ---------------------------------------------------------------------------------------------

	/** Creates a user as the store registration does; returns its id. */
	public synchronized String createUser(String email, String password, String fullName) {
		String error = register(email, password, fullName, fullName);
		if (error != null) {
			throw new IllegalArgumentException(error);
		}
		return mUsers.get(key(email)).id;
	}

	/** Marks the book purchased (paid) for the user, with no expiry. */
	public void grantPurchase(String email, String bookId) {
		grantPurchase(email, bookId, null);
	}

	/** Marks the book purchased (paid) for the user until expiresAt (null: no expiry). */
	public synchronized void grantPurchase(String email, String bookId, Date expiresAt) {
		if (mBooks.get(bookId) == null) {
			throw new IllegalArgumentException("no book " + bookId);
		}
		account(email).shelf.put(bookId, expiresAt);
	}

	public synchronized void revokePurchase(String email, String bookId) {
		account(email).shelf.remove(bookId);
	}

	/**
	 * Sets the versions the client check compares against (both default to the app's versionName):
	 * older than minimum is INVALID_VERSION, older than latest offers an update.
	 */
	public synchronized void setClientVersions(String minimum, String latest) {
		mMinimumVersion = minimum;
		mLatestVersion = latest;
	}

	/** Sets the client identifier the stand-in knows (default: client_access_id from the app's res). */
	public synchronized void setClientId(String clientId) {
		mClientId = clientId;
	}

	public List<String> getBookIds() {
		List<String> ids = new ArrayList<String>();
		for (ReaderBooks.Book book : mBooks.all()) {
			ids.add(book.id);
		}
		return ids;
	}

	public synchronized boolean hasAcceptedEula(String email) {
		return account(email).acceptedEula;
	}

	/** Whether the user holds a session (signed in and not signed out). */
	public synchronized boolean hasSession(String email) {
		return mSessions.containsValue(account(email));
	}

	/**
	 * The user's synced data for a book as JSON array text: "bookmarks", "comment_locations",
	 * "scribbles", "highlights" (as served back to the reader) or "submitted_quizzes".
	 */
	public synchronized String getUserGenerated(String email, String bookId, String resource) {
		return userFileJson(account(email), bookId, resource);
	}

	/** Pages recorded by record_read_event, in the order received. */
	public synchronized List<String> getReadPages(String email, String bookId) {
		List<String> pages = account(email).readPages.get(bookId);
		return pages == null ? new ArrayList<String>() : new ArrayList<String>(pages);
	}

	private Account account(String email) {
		Account account = mUsers.get(key(email));
		if (account == null) {
			throw new IllegalArgumentException("no user " + email);
		}
		return account;
	}

	// ---------------------------------------------------------------------------------------------
	// Dispatch
	// ---------------------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			Call c = new Call(ex);
			synchronized (this) {
				route(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				error(ex, 500, "Server error: " + e);
			} catch (Exception ignored) {
				// the response was already started
			}
		} finally {
			ex.close();
		}
	}

	private void route(Call c) throws IOException {
		String p = c.path;
		String[] s = c.parts;
		boolean get = c.method.equals("GET");
		boolean post = c.method.equals("POST");
		if (get && p.equals("/api/validate_client_version")) {
			validateVersion(c);
		} else if (post && p.equals("/api/user/login")) {
			login(c);
		} else if (post && p.equals("/api/user/logout")) {
			logout(c);
		} else if (get && p.equals("/api/user/current/status")) {
			status(c);
		} else if (post && p.equals("/api/user/current/accept_eula")) {
			acceptEula(c);
		} else if (get && (p.equals("/copyright") || p.equals("/eula"))) {
			send(c.ex, 200, HTML, page("Licence agreement", "<p>Books on this service are licensed to the "
					+ "signed-in user for personal reading only. Purchases and previews follow the store's terms.</p>"));
		} else if (post && (p.equals("/mobile_create_user") || p.equals("/signup"))) {
			registration(c);
		} else if (get && p.equals("/api/active_textbooks")) {
			bookList(c);
		} else if (get && s.length == 3 && p.startsWith("/covers/") && p.endsWith(".png")) {
			ReaderBooks.Book book = mBooks.get(s[2].substring(0, s[2].length() - 4));
			if (book == null) {
				error(c.ex, 404, "No such cover.");
			} else {
				send(c.ex, 200, "image/png", book.cover);
			}
		} else if (get && s.length == 5 && p.startsWith("/api/active_textbooks/") && s[4].equals("package")) {
			download(c, s[3]);
		} else if (get && s.length == 5 && p.startsWith("/api/active_textbooks/") && s[4].equals("media_items.json")) {
			mediaList(c, s[3]);
		} else if (get && s.length == 4 && p.startsWith("/media_items/")) {
			mediaFile(c, s[2], s[3]);
		} else if (post && s.length == 5 && p.startsWith("/api/active_textbooks/") && s[4].equals("offline_sync")) {
			offlineSync(c, s[3]);
		} else if (get && s.length == 4 && p.startsWith("/active_textbooks/") && s[3].endsWith(".json")) {
			userFile(c, s[2], s[3].substring(0, s[3].length() - 5));
		} else if (post && s.length == 4 && p.startsWith("/active_textbooks/") && s[3].equals("record_read_event")) {
			readEvent(c, s[2]);
		} else if (get && p.equals("/add_free_book_to_bookshelf")) {
			addFreeBook(c);
		} else if (p.equals("/mobile_login") && (get || post)) {
			storeLogin(c);
		} else if (get && p.equals("/store")) {
			storePage(c, null);
		} else if (post && s.length == 5 && p.startsWith("/store/books/")) {
			storeAction(c, s[3], s[4]);
		} else {
			error(c.ex, 404, "Not found: " + c.method + " " + p);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Users
	// ---------------------------------------------------------------------------------------------

	private void validateVersion(Call c) throws IOException {
		String identifier = c.param("identifier");
		String version = c.param("version");
		JsonObject reply = new JsonObject();
		String code = null;
		String text = null;
		if (identifier == null || identifier.isEmpty() || version == null || version.isEmpty()) {
			code = "MISSING_PARAMETERS";
			text = "identifier and version are required";
		} else if (!identifier.equals(mClientId)) {
			code = "UNRECOGNIZED_CLIENT";
			text = "Unknown client " + identifier;
		} else if (compareVersions(version, mMinimumVersion) < 0) {
			code = "INVALID_VERSION";
			text = "Version " + version + " is no longer supported; the lowest is " + mMinimumVersion;
		}
		boolean update = code == null && compareVersions(version, mLatestVersion) < 0;
		reply.addProperty("message", code != null ? text : update ? "An update is available" : "Client is up to date");
		reply.addProperty("update_available", update);
		reply.addProperty("latest_version", mLatestVersion);
		reply.addProperty("latest_version_url", "http://" + c.header("Host") + "/downloads/reader-" + mLatestVersion + ".apk");
		reply.addProperty("error_code", code);
		reply.addProperty("error_message", text);
		// errors come with 200 too: the reader reads error_code from the body either way
		json(c.ex, 200, reply);
	}

	private void login(Call c) throws IOException {
		String login = c.param("login");
		Account account = login == null ? null : mUsers.get(key(login));
		if (account == null || !account.password.equals(c.param("password"))) {
			error(c.ex, NOT_SIGNED_IN, "Invalid email or password.");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		mSessions.put(token, account);
		c.ex.getResponseHeaders().add("Set-Cookie", COOKIE_AUTH + "=" + token + "; Path=/");
		message(c, "Signed in successfully.");
	}

	private void logout(Call c) throws IOException {
		mSessions.remove(c.cookie(COOKIE_AUTH));
		message(c, "Signed out.");
	}

	private void status(Call c) throws IOException {
		Account a = session(c);
		if (a == null) {
			return;
		}
		JsonObject meta = new JsonObject();
		meta.addProperty("id", a.id);
		meta.addProperty("full_name", a.fullName);
		meta.addProperty("created_at", a.createdAt);
		meta.addProperty("updated_at", a.updatedAt);
		meta.addProperty("email", a.email);
		meta.addProperty("preferred_name", a.preferredName);
		meta.addProperty("preferred_locale", "en");
		meta.addProperty("accepted_eula", a.acceptedEula);
		long used = 0;
		for (String bookId : a.shelf.keySet()) {
			used += mBooks.get(bookId).fullSize;
		}
		meta.addProperty("used_space", used);
		meta.addProperty("used_space_limit", 1L << 30);
		json(c.ex, 200, meta);
	}

	private void acceptEula(Call c) throws IOException {
		Account a = session(c);
		if (a == null) {
			return;
		}
		a.acceptedEula = true;
		a.updatedAt = now();
		message(c, "Licence agreement accepted.");
	}

	/** Store registration (JSON body, reply "OK" or the reason) or the form sign-up (/signup) of the other server types. */
	private void registration(Call c) throws IOException {
		if (!verifySignature(c, false)) {
			return;
		}
		String body = c.text().trim();
		if (body.startsWith("{")) {
			JsonObject req = JsonParser.parseString(body).getAsJsonObject();
			String error = register(str(req, "user_email"), str(req, "password"), str(req, "full_name"),
					str(req, "preferred_name"));
			send(c.ex, 200, TEXT, (error == null ? "OK" : error).getBytes(StandardCharsets.UTF_8));
		} else {
			// sent with an empty Content-Type, so the form body is read here
			c.parse(body);
			String password = c.param("user[password]");
			String error = password != null && !password.equals(c.param("user[password_confirmation]"))
					? "Password confirmation doesn't match."
					: register(c.param("user[email]"), password, c.param("user[full_name]"), c.param("user[full_name]"));
			JsonObject reply = new JsonObject();
			reply.addProperty("message", error == null ? "Account created." : null);
			reply.addProperty("error", error);
			json(c.ex, 200, reply);
		}
	}

	/** Creates the account; returns why it can't, or null. */
	private String register(String email, String password, String fullName, String preferredName) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) {
			return "Email is invalid.";
		}
		if (password == null || password.isEmpty()) {
			return "Password can't be blank.";
		}
		if (fullName == null || fullName.trim().isEmpty()) {
			return "Full name can't be blank.";
		}
		if (mUsers.containsKey(key(email))) {
			return "Email has already been taken.";
		}
		mUsers.put(key(email), new Account(String.valueOf(mNextUserId++), email, password, fullName,
				preferredName == null ? fullName : preferredName, now()));
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Books
	// ---------------------------------------------------------------------------------------------

	private void bookList(Call c) throws IOException {
		Account a = session(c);
		if (a == null) {
			return;
		}
		String filter = c.param("filter");
		JsonArray list = new JsonArray();
		for (ReaderBooks.Book book : mBooks.all()) {
			boolean in;
			if (filter == null) {
				in = true; // the whole catalogue
			} else if (filter.equals("authored")) {
				in = false; // users author no books on this service
			} else if (filter.equals("available_for_purchase")) {
				in = !a.owns(book.id);
			} else if (filter.equals("purchased_not_expired")) {
				in = a.owns(book.id);
			} else {
				error(c.ex, 400, "Unknown filter " + filter);
				return;
			}
			if (in) {
				list.add(onlineBook(a, book));
			}
		}
		json(c.ex, 200, list);
	}

	/** One OnlineBookData entry; its bytes change only when the user's shelf entry does. */
	private JsonObject onlineBook(Account a, ReaderBooks.Book book) {
		boolean onShelf = a.shelf.containsKey(book.id);
		Date expiry = a.shelf.get(book.id);
		JsonObject o = new JsonObject();
		o.addProperty("id", book.id);
		o.addProperty("name", book.name);
		o.addProperty("document_type", book.type);
		o.addProperty("pages", book.pages);
		o.addProperty("publisher_name", book.publisher);
		o.addProperty("date_created", book.created);
		o.addProperty("backing_file_size", book.fullSize);
		JsonArray tags = new JsonArray();
		JsonObject tag = new JsonObject();
		tag.addProperty("name", book.tag);
		tag.addProperty("search_url", "/store?tag=" + book.tag);
		tags.add(tag);
		o.add("tags", tags);
		o.addProperty("textbook_url", "/store/books/" + book.id);
		o.addProperty("view_count", 0);
		o.addProperty("current_user_can_access", a.owns(book.id));
		o.addProperty("current_user_can_preview", book.preview);
		o.addProperty("is_processed", true);
		o.addProperty("cover_image_url", book.coverUrl());
		o.addProperty("doc_uid", "doc-" + book.id);
		o.addProperty("full_offline_download_estimated_size", book.fullSize);
		o.addProperty("full_offline_download_preview_estimated_size", book.previewSize);
		o.addProperty("offline_download_url", book.packageUrl());
		JsonObject meta = new JsonObject();
		putMeta(meta, "meta_tile", book.name);
		putMeta(meta, "meta_authors", book.author);
		putMeta(meta, "meta_pages", String.valueOf(book.pages));
		putMeta(meta, "meta_price", String.valueOf(book.price));
		putMeta(meta, "meta_year", book.created.substring(0, 4));
		putMeta(meta, "meta_publisher", book.publisher);
		o.add("original_book_metadata", meta);
		o.addProperty("is_purchased", onShelf);
		if (expiry != null) {
			o.addProperty("expires_at", utc("yyyy-MM-dd'T'HH:mm:ss", expiry) + "+00:00");
		}
		o.addProperty("is_expired", onShelf && !a.owns(book.id));
		o.addProperty("is_available_for_purchase", true);
		JsonObject media = new JsonObject();
		media.addProperty("normal", book.mediaListUrl());
		media.addProperty("preview", book.mediaListUrl() + "?mode=preview");
		o.add("media_items_json_urls", media);
		o.addProperty("is_private", false);
		return o;
	}

	private void putMeta(JsonObject meta, String resourceName, String value) {
		String key = mStrings.get(resourceName);
		if (key != null) {
			meta.addProperty(key, value);
		}
	}

	/** The book package, full or ?mode=preview; HTTP 400 with a DownloadErrorMessage when not entitled. */
	private void download(Call c, String bookId) throws IOException {
		Account a = downloadSession(c);
		ReaderBooks.Book book = mBooks.get(bookId);
		if (a == null) {
			return;
		}
		if (book == null) {
			downloadError(c, 404, "No such book.", "not_found");
			return;
		}
		boolean full = !"preview".equals(c.param("mode"));
		if (full ? !a.owns(bookId) : !(book.preview || a.owns(bookId))) {
			downloadError(c, 400, full ? "You have not purchased this book." : "This book has no preview.",
					"not_permitted");
			return;
		}
		Map<String, String> userFiles = new HashMap<String, String>();
		for (String name : ReaderBooks.USER_FILES) {
			userFiles.put(name, userFileJson(a, bookId, name));
		}
		send(c.ex, 200, "application/zip", mBooks.buildPackage(book, full, userFiles));
	}

	private void mediaList(Call c, String bookId) throws IOException {
		Account a = session(c);
		ReaderBooks.Book book = mBooks.get(bookId);
		if (a == null) {
			return;
		}
		if (book == null) {
			error(c.ex, 404, "No such book.");
			return;
		}
		boolean full = !"preview".equals(c.param("mode"));
		if (full ? !a.owns(bookId) : !(book.preview || a.owns(bookId))) {
			error(c.ex, 400, "You have no access to the media of this book.");
			return;
		}
		json(c.ex, 200, mBooks.mediaList(book, full));
	}

	private void mediaFile(Call c, String bookId, String fileName) throws IOException {
		Account a = downloadSession(c);
		ReaderBooks.Book book = mBooks.get(bookId);
		ReaderBooks.Media media = book == null ? null : book.findMedia(fileName);
		if (a == null) {
			return;
		}
		if (media == null) {
			downloadError(c, 404, "No such media item.", "not_found");
			return;
		}
		if (!a.owns(bookId) && !(book.preview && media.inPreview)) {
			downloadError(c, 400, "You have no access to this media item.", "not_permitted");
			return;
		}
		send(c.ex, 200, "image/png", fileName.startsWith("thumb_") ? media.thumbnail : media.data);
	}

	// ---------------------------------------------------------------------------------------------
	// Offline sync, user generated files, read events
	// ---------------------------------------------------------------------------------------------

	private void offlineSync(Call c, String bookId) throws IOException {
		if (!verifySignature(c, false)) {
			return;
		}
		Account a = session(c);
		if (a == null) {
			return;
		}
		if (mBooks.get(bookId) == null) {
			error(c.ex, 404, "No such book.");
			return;
		}
		JsonElement log = JsonParser.parseString(c.text()).getAsJsonObject().get("commands_log");
		JsonArray commands = log == null || log.isJsonNull() ? new JsonArray()
				: log.isJsonArray() ? log.getAsJsonArray() : JsonParser.parseString(log.getAsString()).getAsJsonArray();
		JsonArray results = new JsonArray();
		for (JsonElement one : commands) {
			JsonObject cmd = one.getAsJsonObject();
			JsonObject result = new JsonObject();
			result.addProperty("status", applyCommand(a, bookId, cmd) ? "success" : "error");
			result.addProperty("client_guid", str(cmd, "guid"));
			result.addProperty("command", str(cmd, "command"));
			result.addProperty("resource", str(cmd, "resource"));
			results.add(result);
		}
		json(c.ex, 200, results);
	}

	/** Applies one queued command once per (guid, command, timestamp); a repeat reports success again. */
	private boolean applyCommand(Account a, String bookId, JsonObject cmd) {
		String resource = str(cmd, "resource");
		String command = str(cmd, "command");
		String guid = str(cmd, "guid");
		String commandBook = str(cmd, "bookID");
		if (resource == null || command == null || guid == null || guid.isEmpty()
				|| (commandBook != null && !commandBook.equalsIgnoreCase(bookId))) {
			return false;
		}
		String done = bookId + "|" + guid + "|" + command + "|" + resource + "|" + str(cmd, "timestamp");
		if (a.appliedCommands.contains(done)) {
			return true;
		}
		String uniqueId = str(cmd, "uniqueID");
		String id = uniqueId == null || uniqueId.isEmpty() ? guid : uniqueId;
		JsonObject data = cmd.has("data") && cmd.get("data").isJsonObject() ? cmd.getAsJsonObject("data") : new JsonObject();
		String singular = SINGULAR.get(resource);
		if (singular != null && data.has(singular) && data.get(singular).isJsonObject()) {
			data = data.getAsJsonObject(singular);
		}
		boolean ok = command.equalsIgnoreCase("POST") ? create(a, bookId, resource, guid, data.deepCopy())
				: command.equalsIgnoreCase("PUT") ? update(a, bookId, resource, id, data)
				: command.equalsIgnoreCase("DELETE") && remove(a, bookId, resource, id);
		if (ok) {
			a.appliedCommands.add(done);
		}
		return ok;
	}

	private boolean create(Account a, String bookId, String resource, String guid, JsonObject o) {
		String time = now();
		if (resource.equals("comments")) {
			JsonObject location = a.files(bookId, "comment_locations").get(str(o, "comment_location_id"));
			if (location == null) {
				return false;
			}
			JsonArray comments = location.getAsJsonArray("comments");
			for (Iterator<JsonElement> it = comments.iterator(); it.hasNext();) {
				if (guid.equals(str(it.next().getAsJsonObject(), "id"))) {
					it.remove();
				}
			}
			comments.add(comment(a, guid, str(o, "content"), time));
			return true;
		}
		if (!SINGULAR.containsKey(resource)) {
			return false;
		}
		o.addProperty("id", guid);
		if (!resource.equals("submitted_quizzes")) {
			o.addProperty("document_id", bookId);
			if (!o.has("page")) {
				o.addProperty("page", 1);
			}
		}
		if (resource.equals("bookmarks") || resource.equals("scribbles")) {
			o.addProperty("editable", false);
			o.addProperty("deleteable", true);
			o.addProperty("user", a.fullName);
			o.addProperty("user_id", Integer.parseInt(a.id));
			if (!o.has("create_at")) {
				o.addProperty("create_at", time);
			}
		} else if (resource.equals("highlights")) {
			o.addProperty("editable", true);
			o.addProperty("deleteable", true);
			o.addProperty("user_id", a.id);
		} else if (resource.equals("comment_locations")) {
			o.addProperty("editable", true);
			o.addProperty("deleteable", true);
			JsonArray comments = new JsonArray();
			JsonElement attributes = o.remove("comments_attributes");
			if (attributes != null && attributes.isJsonArray()) {
				int n = 0;
				for (JsonElement one : attributes.getAsJsonArray()) {
					String commentId = UUID.nameUUIDFromBytes((guid + "/" + n++).getBytes(StandardCharsets.UTF_8)).toString();
					comments.add(comment(a, commentId, str(one.getAsJsonObject(), "content"), time));
				}
			}
			o.add("comments", comments);
		} else if (resource.equals("submitted_quizzes")) {
			o.addProperty("submitted_at", time);
		}
		a.files(bookId, resource).put(guid, o);
		return true;
	}

	private static JsonObject comment(Account a, String id, String content, String time) {
		JsonObject comment = new JsonObject();
		comment.addProperty("id", id);
		comment.addProperty("editable", true);
		comment.addProperty("deleteable", true);
		comment.addProperty("created_at", time);
		comment.addProperty("updated_at", time);
		comment.addProperty("user", a.fullName);
		comment.addProperty("content", content);
		comment.addProperty("is_publisher", true);
		return comment;
	}

	/** The reader edits only comments in place (their content). */
	private boolean update(Account a, String bookId, String resource, String id, JsonObject data) {
		if (!resource.equals("comments")) {
			return false;
		}
		for (JsonObject location : a.files(bookId, "comment_locations").values()) {
			for (JsonElement one : location.getAsJsonArray("comments")) {
				JsonObject comment = one.getAsJsonObject();
				if (id.equals(str(comment, "id"))) {
					comment.addProperty("content", str(data, "content"));
					comment.addProperty("updated_at", now());
					comment.addProperty("user", a.fullName);
					return true;
				}
			}
		}
		return false;
	}

	/** Removes the object; one already gone counts as removed. */
	private boolean remove(Account a, String bookId, String resource, String id) {
		if (resource.equals("comments")) {
			for (Iterator<JsonObject> locations = a.files(bookId, "comment_locations").values().iterator(); locations.hasNext();) {
				JsonArray comments = locations.next().getAsJsonArray("comments");
				for (Iterator<JsonElement> it = comments.iterator(); it.hasNext();) {
					if (id.equals(str(it.next().getAsJsonObject(), "id"))) {
						it.remove();
						// as on the device, a location left without comments goes too
						if (comments.size() == 0) {
							locations.remove();
						}
						return true;
					}
				}
			}
			return true;
		}
		if (!SINGULAR.containsKey(resource) || resource.equals("submitted_quizzes")) {
			return false;
		}
		a.files(bookId, resource).remove(id);
		return true;
	}

	private String userFileJson(Account a, String bookId, String resource) {
		JsonArray list = new JsonArray();
		for (JsonObject o : a.files(bookId, resource).values()) {
			list.add(o);
		}
		return mGson.toJson(list);
	}

	private void userFile(Call c, String bookId, String name) throws IOException {
		Account a = downloadSession(c);
		if (a == null) {
			return;
		}
		boolean known = false;
		for (String one : ReaderBooks.USER_FILES) {
			known |= one.equals(name);
		}
		if (mBooks.get(bookId) == null || !known) {
			downloadError(c, 404, "No such file.", "not_found");
			return;
		}
		send(c.ex, 200, JSON, userFileJson(a, bookId, name).getBytes(StandardCharsets.UTF_8));
	}

	private void readEvent(Call c, String bookId) throws IOException {
		if (!verifySignature(c, false)) {
			return;
		}
		Account a = session(c);
		if (a == null) {
			return;
		}
		if (mBooks.get(bookId) == null) {
			error(c.ex, 404, "No such book.");
			return;
		}
		List<String> pages = a.readPages.get(bookId);
		if (pages == null) {
			pages = new ArrayList<String>();
			a.readPages.put(bookId, pages);
		}
		List<String> sent = c.params.get("pages[]");
		if (sent != null) {
			pages.addAll(sent);
		}
		message(c, "Recorded " + (sent == null ? 0 : sent.size()) + " pages.");
	}

	// ---------------------------------------------------------------------------------------------
	// Store
	// ---------------------------------------------------------------------------------------------

	/** Puts a free book on the shelf of the user whose session token is given; replies "ok" or the reason. */
	private void addFreeBook(Call c) throws IOException {
		Account a = mSessions.get(c.param("auth_token"));
		String email = c.param("user_email");
		String result;
		if (a == null || email == null || !a.email.equalsIgnoreCase(email)) {
			result = "Not signed in.";
		} else {
			result = addFree(a, c.param("book_id"));
		}
		send(c.ex, 200, TEXT, result.getBytes(StandardCharsets.UTF_8));
	}

	private String addFree(Account a, String bookId) {
		ReaderBooks.Book book = bookId == null ? null : mBooks.get(bookId);
		if (book == null) {
			return "No such book.";
		}
		if (book.price != 0) {
			return "This book is not free.";
		}
		if (!a.owns(bookId)) {
			a.shelf.put(bookId, null);
		}
		return "ok";
	}

	/** The store login form of the app (user_email, auth_token); opens the store as that user. */
	private void storeLogin(Call c) throws IOException {
		String token = c.param("auth_token");
		Account a = token == null ? null : mSessions.get(token);
		String email = c.param("user_email");
		if (a != null && email != null && !a.email.equalsIgnoreCase(email)) {
			// the app may have URL-encoded the address before the form encoded it again
			email = decode(email);
		}
		if (a == null || email == null || !a.email.equalsIgnoreCase(email)) {
			send(c.ex, NOT_SIGNED_IN, HTML, page("Store", "<p>Sign in with the app to open the store.</p>"));
			return;
		}
		c.ex.getResponseHeaders().add("Set-Cookie", COOKIE_AUTH + "=" + token + "; Path=/");
		storePage(c, a);
	}

	private void storePage(Call c, Account signedIn) throws IOException {
		Account a = signedIn != null ? signedIn : mSessions.get(c.cookie(COOKIE_AUTH));
		if (a == null) {
			send(c.ex, NOT_SIGNED_IN, HTML, page("Store", "<p>Sign in with the app to open the store.</p>"));
			return;
		}
		StringBuilder list = new StringBuilder("<p>Signed in as ").append(escape(a.email)).append("</p>\n<ul>\n");
		for (ReaderBooks.Book book : mBooks.all()) {
			list.append("<li id=\"book-").append(book.id).append("\"><img src=\"").append(book.coverUrl())
					.append("\" width=\"45\" height=\"60\" alt=\"\"> <b>").append(escape(book.name)).append("</b> by ")
					.append(escape(book.author)).append(" - ")
					.append(book.price == 0 ? "free" : String.valueOf(book.price)).append(" ");
			if (a.owns(book.id)) {
				list.append("<span class=\"owned\">on your shelf</span>");
			} else {
				String action = book.price == 0 ? "add" : "purchase";
				list.append("<form method=\"post\" action=\"/store/books/").append(book.id).append("/").append(action)
						.append("\" style=\"display:inline\"><button type=\"submit\">")
						.append(book.price == 0 ? "Add to my shelf" : "Buy").append("</button></form>");
			}
			list.append("</li>\n");
		}
		list.append("</ul>\n");
		send(c.ex, 200, HTML, page("Store", list.toString()));
	}

	private void storeAction(Call c, String bookId, String action) throws IOException {
		Account a = mSessions.get(c.cookie(COOKIE_AUTH));
		ReaderBooks.Book book = mBooks.get(bookId);
		if (a == null) {
			send(c.ex, NOT_SIGNED_IN, HTML, page("Store", "<p>Sign in with the app to open the store.</p>"));
		} else if (book == null) {
			send(c.ex, 404, HTML, page("Store", "<p>No such book.</p>"));
		} else if (action.equals("add")) {
			String result = addFree(a, bookId);
			boolean ok = result.equals("ok");
			send(c.ex, ok ? 200 : 400, HTML, page("Store", "<p>" + escape(ok ? book.name + " is on your shelf." : result)
					+ "</p>\n<p><a href=\"/store\">Back to the store</a></p>\n"
					+ (ok ? "<script>if (window.NativeClient) { NativeClient.notifyTransactionComplete(); }</script>\n" : "")));
		} else if (action.equals("purchase")) {
			// billing stand-in: the order is taken but never paid, so nothing is granted
			a.orders.add(bookId);
			send(c.ex, 200, HTML, page("Payment not completed", "<p>Order " + a.orders.size() + " for "
					+ escape(book.name) + " is awaiting payment. This store's billing service does not take "
					+ "payments, so the book stays unpaid.</p>\n<p><a href=\"/store\">Back to the store</a></p>\n"));
		} else {
			send(c.ex, 404, HTML, page("Store", "<p>Unknown action.</p>"));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Sessions, signature, replies
	// ---------------------------------------------------------------------------------------------

	/** The signed-in user of the auth_token cookie, or null after replying NOT_SIGNED_IN. */
	private Account session(Call c) throws IOException {
		Account a = mSessions.get(c.cookie(COOKIE_AUTH));
		if (a == null) {
			error(c.ex, NOT_SIGNED_IN, "You need to sign in first.");
		}
		return a;
	}

	/** As session(), for the signed downloads, whose errors are DownloadErrorMessages. */
	private Account downloadSession(Call c) throws IOException {
		if (!verifySignature(c, true)) {
			return null;
		}
		Account a = mSessions.get(c.cookie(COOKIE_AUTH));
		if (a == null) {
			downloadError(c, NOT_SIGNED_IN, "You need to sign in first.", "not_signed_in");
		}
		return a;
	}

	/**
	 * Checks "Authorization: ATBAuth id:base64(HmacSHA1(hmac_string, canonical))" with canonical =
	 * METHOD \n Content-Type \n Content-MD5 \n Date \n path?query, and for a body
	 * Content-MD5 = base64(MD5(MD5(body))). Replies 403 and returns false when it fails.
	 */
	private boolean verifySignature(Call c, boolean download) throws IOException {
		String problem = null;
		String auth = c.header("Authorization");
		auth = auth == null ? "" : auth.trim();
		int colon = auth.indexOf(':');
		if (!auth.startsWith("ATBAuth ") || colon < 0) {
			problem = "Missing ATBAuth signature.";
		} else if (!auth.substring(8, colon).trim().equals(mClientId)) {
			problem = "Unknown client.";
		} else {
			boolean hasBody = c.method.equals("POST") || c.method.equals("PUT");
			String md5 = hasBody ? trim(c.header("Content-MD5")) : "";
			String contentType = hasBody ? trim(c.header("Content-Type")) : "";
			String date = trim(c.header("Date"));
			if (hasBody && !md5.equals(doubleMd5(c.body))) {
				problem = "Content-MD5 does not match the body.";
			} else {
				String canonical = c.method + "\n" + contentType + "\n" + md5 + "\n" + date + "\n" + c.signedPath;
				String expected = hmac(canonical);
				String given = auth.substring(colon + 1).trim();
				if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
					problem = "Bad request signature.";
				}
			}
		}
		if (problem == null) {
			return true;
		}
		if (download) {
			downloadError(c, 403, problem, "bad_signature");
		} else {
			error(c.ex, 403, problem);
		}
		return false;
	}

	private String hmac(String canonical) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(mHmacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The reader's Content-MD5: the MD5 of the MD5 digest of the body, Base64 without line breaks. */
	static String doubleMd5(byte[] body) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return Base64.getEncoder().encodeToString(md5.digest(md5.digest(body)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void message(Call c, String text) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("message", text);
		json(c.ex, 200, reply);
	}

	private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
		send(ex, status, JSON, mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private void error(HttpExchange ex, int status, String text) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("error", text);
		json(ex, status, reply);
	}

	private void downloadError(Call c, int status, String text, String processingStatus) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("ErrorText", text);
		reply.addProperty("processing_status", processingStatus);
		json(c.ex, status, reply);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static byte[] page(String title, String body) {
		return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
				+ "content=\"width=device-width\"><title>" + title + "</title></head><body>\n<h1>" + title + "</h1>\n"
				+ body + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------------------------------

	/** Reads every <string name="...">value</string> of the app's res/values files. */
	private static Map<String, String> readStrings(File valuesDir) throws IOException {
		Map<String, String> strings = new HashMap<String, String>();
		File[] files = valuesDir.listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null) {
			throw new IOException("No resources at " + valuesDir.getAbsolutePath() + " (set -D" + APP_DIR_PROPERTY + ")");
		}
		for (File file : files) {
			NodeList nodes = parseXml(file).getElementsByTagName("string");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				strings.put(e.getAttribute("name"), e.getTextContent().trim());
			}
		}
		return strings;
	}

	private static String readVersionName(File manifest) throws IOException {
		String version = parseXml(manifest).getDocumentElement().getAttribute("android:versionName");
		if (version.isEmpty()) {
			throw new IOException("No android:versionName in " + manifest.getAbsolutePath());
		}
		return version;
	}

	private static Document parseXml(File file) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Can't read " + file, e);
		}
	}

	/** Compares dotted versions number by number ("1.10" > "1.9"); a missing part counts as 0. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int cmp;
			try {
				cmp = Long.compare(Long.parseLong(p), Long.parseLong(q));
			} catch (NumberFormatException e) {
				cmp = p.compareTo(q);
			}
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	private static String key(String email) {
		return email.trim().toLowerCase(Locale.US);
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String now() {
		return utc("yyyy-MM-dd'T'HH:mm:ss", new Date()) + "+00:00";
	}

	private static String utc(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
