package com.velronor.activetextbook.reader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanviza.sdk.util.FileUtil2;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.AtbOfflineXWalkJSBridge;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.ReadBookData;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.views.BookCrossWalkView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkView;

import standin.ReaderBackend;

/** Reading jobs; every test here starts the reader's own book server on 127.0.0.1:12345. */
@RunWith(RobolectricTestRunner.class)
public class BookReadingTest {
    /**
     * Base address of book 101 on the reader's own server; resource names and ids are appended to
     * it.
     */
    private static final String BOOK_SERVER = "http://127.0.0.1:12345/active_textbooks/101/";

    /**
     * Started before and finished after each test, so each test begins with its own backend.
     */
    private ReaderBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = ReaderTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        ReaderTestSupport.finish(mBackend);
    }

    @Test
    public void readsDownloadedBookAndAnnotatesIt() throws Exception {
        User user = ReaderTestSupport.login(mBackend, "reader@example.com");
        mBackend.grantPurchase("reader@example.com", "101");
        // Returns only once the book is downloaded, opened and synced.
        ActivityController<BookActivity> controller = openBook(user, "101");
        BookActivity book = controller.get();
        BookCrossWalkView view = (BookCrossWalkView) book.findViewById(R.id.webview);
        // Page content appears asynchronously, so the test polls before checking the first page's
        // heading.
        ReaderTestSupport.waitFor("first page", () -> view.getPageContent() != null);
        assertTrue(view.getPageContent(), view.getPageContent().contains("<h1>Algebra Basics</h1>"));
        // read goes through the activity's resource loading, not through the HTTP server.
        assertTrue(read(book, "pages/2").contains("Sample text of Algebra Basics, part 2."));

        // the page's script keeps its place through the bridge
        AtbOfflineXWalkJSBridge bridge = (AtbOfflineXWalkJSBridge) script(view, "androidJSBridge");
        // The bridge stores the page in the library database asynchronously, hence the wait on
        // getLastViewPage before reading it back.
        bridge.setLastViewedPage(4);
        ReaderTestSupport.waitFor("last page saved",
                () -> AtbLibrary.getLastViewPage(user.getServiceUrl(), user.getUserId(), "101") == 4);
        assertEquals(4, bridge.getLastViewedPage());

        // Each POST returns the stored object with its new id, and later calls use these ids to
        // edit and delete.
        JsonObject mark = post("bookmarks", "{\"page\":3,\"notes\":\"look again\"}");
        assertEquals(3, mark.get("page").getAsInt());
        post("highlights", "{\"page\":2,\"text\":\"basics\",\"cfi\":\"c1\",\"color\":\"yellow\"}");
        JsonObject scribble = post("scribbles", "{\"page\":2,\"path_data\":{\"width\":2,\"path\":[{\"x\":1,\"y\":2}]}}");
        // Creating the location also creates its first comment from comments_attributes.
        JsonObject location = post("comment_locations", "{\"comment_location\":{\"page\":2,\"x_coord\":10,"
                + "\"y_coord\":20,\"comments_attributes\":[{\"content\":\"first\"}]}}");
        String first = location.getAsJsonArray("comments").get(0).getAsJsonObject().get("id").getAsString();
        // The second comment is tied to the location by the id the server gave that location.
        JsonObject second = post("comments", "{\"comment\":{\"comment_location_id\":\""
                + location.get("id").getAsString() + "\",\"content\":\"second\"}}");
        // After these three calls the first comment and the bookmark are gone, and the second
        // comment has new content.
        call("PUT", BOOK_SERVER + "comments/" + second.get("id").getAsString(), "{\"comment\":{\"content\":\"second, edited\"}}");
        call("DELETE", BOOK_SERVER + "comments/" + first, null);
        call("DELETE", BOOK_SERVER + "bookmarks/" + mark.get("id").getAsString(), null);
        // "6" is the answer expected to be scored right for the first question of quiz-101.
        JsonObject quiz = post("submitted_quizzes", "{\"submitted_quiz\":{\"quiz_id\":\"quiz-101\","
                + "\"submitted_answers_attributes\":[{\"question_id\":\"question-101-1\",\"answer\":[\"6\"]}]}}");
        assertTrue(quiz.getAsJsonArray("submitted_answers").get(0).getAsJsonObject().get("is_correct").getAsBoolean());

        // the book's user_generated files, as the page reads them back
        assertEquals("[]", read(book, "bookmarks"));
        assertTrue(read(book, "highlights").contains("\"text\":\"basics\""));
        assertTrue(read(book, "scribbles").contains(scribble.get("id").getAsString()));
        // One location remains, holding only the edited second comment, since the first was
        // deleted.
        JsonArray locations = JsonParser.parseString(read(book, "comment_locations")).getAsJsonArray();
        assertEquals(1, locations.size());
        JsonArray comments = locations.get(0).getAsJsonObject().getAsJsonArray("comments");
        assertEquals(1, comments.size());
        assertEquals("second, edited", comments.get(0).getAsJsonObject().get("content").getAsString());

        // the page's exit link closes the reader and its server, without holding up the main thread
        long start = System.currentTimeMillis();
        // The exit link must return in under a second; the closing itself completes later.
        view.loadBookUrl("atb:///active_textbooks/101/exit");
        assertTrue(System.currentTimeMillis() - start < 1000);
        // a request still in hand defers the close until the server is idle
        ReaderTestSupport.waitFor("reader closed", () -> book.isFinishing());
        // Once the reader has closed, the server port accepts no connections, so call fails with
        // ConnectException.
        try {
            call("GET", BOOK_SERVER + "bookmarks", null);
            fail("book server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void leavingTheBookSyncsItsChangesAndReopeningReloadsThem() throws Exception {
        User user = ReaderTestSupport.login(mBackend, "sync@example.com");
        mBackend.grantPurchase("sync@example.com", "101");
        ActivityController<BookActivity> controller = openBook(user, "101");
        BookActivity book = controller.get();
        AtbOfflineXWalkJSBridge bridge = (AtbOfflineXWalkJSBridge) script(book.findViewById(R.id.webview), "androidJSBridge");
        bridge.setLastViewedPage(5);
        // The last page 5 and this bookmark are the changes waiting to be synced when the book is
        // left.
        JsonObject mark = post("bookmarks", "{\"page\":5}");
        // Runs before pausing, since pausing quits the read-event thread and the page-5 event
        // would otherwise not be handled.
        readEventsHandled(book);

        // Pause and stop start the sync. The two waits below check that the bookmark and the read
        // event reached the backend.
        controller.pause().stop();
        ReaderTestSupport.waitFor("bookmark on the server", () -> mBackend
                .getUserGenerated("sync@example.com", "101", "bookmarks").contains(mark.get("id").getAsString()));
        ReaderTestSupport.waitFor("read event", () -> mBackend.getReadPages("sync@example.com", "101").contains("5"));

        // reopened, the book holds the server's copy (which names the user)
        BookActivity again = Robolectric.buildActivity(BookActivity.class, controller.getIntent()).setup().get();
        ReaderTestSupport.waitFor("reloaded bookmarks", () -> read(again, "bookmarks").contains("Test Reader"));
    }

    @Test
    public void leavingAnEpubBookSendsItsLastPosition() throws Exception {
        User user = ReaderTestSupport.login(mBackend, "epub@example.com");
        mBackend.grantPurchase("epub@example.com", "104");
        ActivityController<BookActivity> controller = openBook(user, "104");
        View view = controller.get().findViewById(R.id.webview);
        // The epub book's bridge may be registered later, so the test waits for it before calling.
        ReaderTestSupport.waitFor("page bridge", () -> script(view, "androidJSBridge") != null);
        ((AtbOfflineXWalkJSBridge) script(view, "androidJSBridge")).setLastViewedEpubBookmark("chapter2");
        readEventsHandled(controller.get());

        controller.pause().stop();
        // The epub bookmark name reaches the backend among the read pages.
        ReaderTestSupport.waitFor("read event", () -> mBackend.getReadPages("epub@example.com", "104").contains("chapter2"));
    }

    @Test
    public void bookWhosePurchaseEndsIsDeletedAndTheReaderTold() throws Exception {
        User user = ReaderTestSupport.login(mBackend, "revoked@example.com");
        mBackend.grantPurchase("revoked@example.com", "101");
        mBackend.grantPurchase("revoked@example.com", "104");
        BookActivity book = openBook(user, "101").get();
        // Root folder of the downloaded book, which must be removed once the purchase ends.
        File folder = new File(AtbLibrary.LoadReadBookData(user.getServiceUrl(), user.getUserId(), "101").mRootPath);
        assertTrue(folder.isDirectory());

        mBackend.revokePurchase("revoked@example.com", "101");
        AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
        // Stopping and starting the purchase timer makes the library check purchases again now
        // that 101 is revoked.
        library.stopCheckPurchaseTimer();
        library.startCheckPurchaseTimer();
        // The open reader shows the book-removed dialog, and the book's folder is deleted.
        ReaderTestSupport.waitFor("book removed dialog", () -> book.getSupportFragmentManager().findFragmentByTag("book-removed") != null);
        assertFalse(folder.exists());
    }

    @Test
    public void failedSyncKeepsTheChangesForTheNextOne() throws Exception {
        final User user = ReaderTestSupport.login(mBackend, "later@example.com");
        mBackend.grantPurchase("later@example.com", "101");
        ActivityController<BookActivity> controller = openBook(user, "101");
        JsonObject mark = post("bookmarks", "{\"page\":2}");

        // the server session ends before the reader syncs
        HttpURLConnection logout = (HttpURLConnection) new URL(mBackend.getUrl() + "/api/user/logout").openConnection();
        logout.setRequestMethod("POST");
        assertEquals(200, logout.getResponseCode());
        controller.pause().stop();
        // The sync fails, so the bookmark stays in the database as annotation changes and the
        // backend still has none.
        ReaderTestSupport.waitFor("changes kept", () -> AtbDBAdapter.getInstance()
                .loadAnnotationChangesStr(user.getServiceUrl(), user.getUserId(), "101") != null);
        assertEquals("[]", mBackend.getUserGenerated("later@example.com", "101", "bookmarks"));

        // signed in again, the next opening sends them
        ReaderTestSupport.signIn(user);
        Robolectric.buildActivity(BookActivity.class, controller.getIntent()).setup();
        ReaderTestSupport.waitFor("bookmark on the server", () -> mBackend
                .getUserGenerated("later@example.com", "101", "bookmarks").contains(mark.get("id").getAsString()));
    }

    @Test
    public void introBookOpensFromTheLoginScreenWithoutAnAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The intro button asks for confirmation in the open_intro_book dialog, and its positive
        // button starts BookActivity.
        login.findViewById(R.id.intro_book).performClick();
        ReaderTestSupport.waitFor("intro dialog", () -> login.getSupportFragmentManager().findFragmentByTag("open_intro_book") != null);
        DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("open_intro_book");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderTestSupport.waitFor("reader started", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric records the started activity without launching it, so the test builds it
        // from the captured intent.
        BookActivity book = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        BookCrossWalkView view = (BookCrossWalkView) book.findViewById(R.id.webview);
        ReaderTestSupport.waitFor("intro page", () -> view.getPageContent() != null);
        assertTrue(view.getPageContent(), view.getPageContent().contains("Welcome to Active Textbook"));
        // Reading the intro book signs no one in.
        assertFalse(AtbUserManager.getInstance().isLoggedIn());
    }

    private ActivityController<BookActivity> openBook(final User user, final String bookId) throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The download URLs appear once the library list has loaded, which downloadBook relies on.
        ReaderTestSupport.waitFor("book list", () -> AtbDBAdapter.getInstance()
                .getBookDownloadUrls(user.getServiceUrl(), user.getUserId(), bookId, false) != null);
        library.downloadBook(bookId, false);
        ReaderTestSupport.waitFor("download", () -> {
            ReadBookData data = AtbLibrary.LoadReadBookData(user.getServiceUrl(), user.getUserId(), bookId);
            return data != null && data.mBookStatus == BookStatus.DONE;
        });
        library.openLocalBook(bookId);
        // openLocalBook starts BookActivity for a result; the intent is taken from the shadow
        // rather than launched.
        Intent intent = shadowOf(library).getNextStartedActivityForResult().intent;
        // opening syncs with the server first, which replaces the book's user_generated files
        return ReaderTestSupport.openAndSync(() -> Robolectric.buildActivity(BookActivity.class, intent).setup());
    }

    /** Waits until the reader's read-event thread has handled what the page sent it; pausing quits that thread. */
    private static void readEventsHandled(BookActivity book) throws Exception {
        // mReadEventLooper is private, so reflection reads it. idle then runs every message
        // already queued on that looper.
        Field field = BookActivity.class.getDeclaredField("mReadEventLooper");
        field.setAccessible(true);
        shadowOf((Looper) field.get(book)).idle();
    }

    /** The object the page's script reaches under the given name. */
    private static Object script(View view, String name) throws Exception {
        // mJavascriptInterfaces is private in XWalkView. Map.get returns null while nothing is
        // registered under the name, which the epub test polls on.
        Field field = XWalkView.class.getDeclaredField("mJavascriptInterfaces");
        field.setAccessible(true);
        return ((Map<?, ?>) field.get(view)).get(name);
    }

    /** What the page reads through the view's resource requests, e.g. atb:///active_textbooks/101/bookmarks. */
    private static String read(BookActivity book, String name) throws IOException {
        // The stream is read fully into a string; names are resolved relative to book 101.
        InputStream in = book.onLoadResourceStream("atb:///active_textbooks/101/" + name);
        return FileUtil2.readStream(in);
    }

    private static JsonObject post(String resource, String body) throws IOException {
        // Every POST answer is parsed as a JSON object.
        return JsonParser.parseString(call("POST", BOOK_SERVER + resource, body)).getAsJsonObject();
    }

    private static String call(String method, String url, String body) throws IOException {
        // Each request uses a new connection and declares a JSON body in UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Output is enabled only when there is a body, so GET and DELETE are sent without one.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails the test at once; otherwise the response body is
        // returned as a string.
        assertEquals(200, c.getResponseCode());
        return FileUtil2.readStream(c.getInputStream());
    }
}
