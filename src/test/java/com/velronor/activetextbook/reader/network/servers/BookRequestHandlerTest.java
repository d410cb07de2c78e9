/*
 * Exercises BookRequestHandler directly by building Apache HttpCore request and response objects
 * and passing them to its handle method, so no socket or server thread is involved. Before each
 * test, setUp writes an unencrypted book folder in a temporary directory: metadata, a manifest
 * that maps request paths to archive files, a quiz file and an empty bookmark file. It then gives
 * a fresh handler a resolver over that folder. The quiz test scores answers against that quiz
 * file, and the other two check that a write is refused for another book's id or when no user is
 * signed in.
 */
package com.velronor.activetextbook.reader.network.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.resource.BookResourceResolver;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderBackend;

/** What the book's own server answers the page, checked on the handler without the socket. */
@RunWith(RobolectricTestRunner.class)
public class BookRequestHandlerTest {
    /**
     * Quiz "quiz-9" has two questions: a single-choice one whose only right choice is "6", and a
     * multiple-choice one whose right choices are "a" and "b". The scoring assertions below are
     * traced against these.
     */
    private static final String QUIZZES = "[{\"id\":\"quiz-9\",\"quiz_name\":\"Check\",\"show_result\":true,\"questions\":["
            + "{\"id\":\"q1\",\"question_type\":\"single_choice\",\"question_text\":\"Pages?\",\"question_choices\":"
            + "[{\"content\":\"5\",\"is_correct\":false},{\"content\":\"6\",\"is_correct\":true}]},"
            + "{\"id\":\"q2\",\"question_type\":\"multiple_choice\",\"question_text\":\"Vowels?\",\"question_choices\":"
            + "[{\"content\":\"a\",\"is_correct\":true},{\"content\":\"b\",\"is_correct\":true},{\"content\":\"c\",\"is_correct\":false}]}]}]";

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * from the same files.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private BookRequestHandler mHandler;

    @Before
    public void setUp() throws Exception {
        // newFolder("9", "book") yields <root>/9/book, and the "9" matches the id written into
        // metadata.json.
        File book = mFolder.newFolder("9", "book");
        write(book, "metadata.json", "{\"id\":\"9\",\"archive_properties\":{\"book_type\":\"html\","
                + "\"book_cover_path\":\"cover.png\",\"html_loader_path\":\"index.html\",\"manifest_path\":\"manifest.json\"}}");
        // Only these two request paths are mapped to archive files, so the handler resolves
        // quizzes and bookmarks for book 9 only.
        write(book, "manifest.json", "[{\"request_path\":\"/active_textbooks/9/quizzes\",\"archive_path\":\"quizzes.json\"},"
                + "{\"request_path\":\"/active_textbooks/9/bookmarks\",\"archive_path\":\"bookmarks.json\"}]");
        write(book, "quizzes.json", QUIZZES);
        write(book, "bookmarks.json", "[]");
        BookResourceResolver resolver = new BookResourceResolver();
        // The resolver is given the "9" folder, which is the parent of book, and no cipher, so the
        // plain files written above are read as they are. init must return true or the handler
        // would have nothing to serve.
        assertTrue(resolver.init(null, book.getParent(), CipherType.NoEncryption));
        mHandler = new BookRequestHandler(resolver, null);
    }

    @Test
    public void quizAnswersAreScoredAgainstTheBooksQuizzes() throws Exception {
        // q2 is answered "B","a" and the test expects it right, so the handler's match must ignore
        // letter case and answer order against the choices a and b.
        JsonArray right = submit("{\"question_id\":\"q1\",\"answer\":[\"6\"]},{\"question_id\":\"q2\",\"answer\":[\"B\",\"a\"]}");
        assertTrue(right.get(0).getAsJsonObject().get("is_correct").getAsBoolean());
        assertTrue(right.get(1).getAsJsonObject().get("is_correct").getAsBoolean());

        // Three wrong cases: the wrong single choice, only one of the two right choices, and a
        // right choice mixed with a wrong one.
        JsonArray wrong = submit("{\"question_id\":\"q1\",\"answer\":[\"5\"]},{\"question_id\":\"q2\",\"answer\":[\"a\"]},"
                + "{\"question_id\":\"q2\",\"answer\":[\"a\",\"c\"]}");
        // One result comes back per submitted answer, even when the same question id appears
        // twice.
        assertEquals(3, wrong.size());
        for (int i = 0; i < wrong.size(); i++) {
            assertFalse(wrong.get(i).getAsJsonObject().get("is_correct").getAsBoolean());
        }
        // The second result reports q2's right answers in the order of the quiz's choices, in the
        // lower case stored in the file.
        assertEquals("[\"a\",\"b\"]", wrong.get(1).getAsJsonObject().get("correct_answers").toString());
    }

    /** The book id in the address must be the id of the book's metadata. */
    @Test
    public void requestsForAnotherBookAreNotServed() throws Exception {
        // A signed-in user is needed here, because the handler writes nothing without one (see the
        // last test).
        ReaderBackend backend = ReaderTestSupport.start();
        try {
            ReaderTestSupport.login(backend, "pages@example.com");
            // The address names book 8 while the metadata says 9, so the handler leaves the
            // response without an entity.
            assertNull(post("/active_textbooks/8/bookmarks", "{\"page\":2}").getEntity());
            // The same body sent for book 9 is answered with the saved bookmark, which carries the
            // book's id as document_id.
            HttpResponse own = post("/active_textbooks/9/bookmarks", "{\"page\":2}");
            assertEquals("9", JsonParser.parseString(EntityUtils.toString(own.getEntity())).getAsJsonObject()
                    .get("document_id").getAsString());
        } finally {
            ReaderTestSupport.finish(backend);
        }
    }

    /** With no one signed in nothing is written, and the page is not told that it was saved. */
    @Test
    public void bookmarkIsNotReportedSavedWhenNoOneIsSignedIn() throws Exception {
        // No login happens in this test, so the handler sets no entity, and the next line shows
        // bookmarks.json still holds the "[]" from setUp.
        assertNull(post("/active_textbooks/9/bookmarks", "{\"page\":2}").getEntity());
        assertEquals("[]", new String(Files.readAllBytes(new File(mFolder.getRoot(), "9/book/bookmarks.json").toPath()),
                StandardCharsets.UTF_8));
    }

    private JsonArray submit(String answers) throws Exception {
        // Wraps the given answers in the submitted_quiz body the handler expects, always for
        // "quiz-9".
        HttpResponse response = post("/active_textbooks/9/submitted_quizzes", "{\"submitted_quiz\":{\"quiz_id\":\"quiz-9\","
                + "\"submitted_answers_attributes\":[" + answers + "]}}");
        // Each submission must echo the quiz id. The caller gets only the submitted_answers array,
        // in the order the answers were sent.
        JsonObject result = JsonParser.parseString(EntityUtils.toString(response.getEntity())).getAsJsonObject();
        assertEquals("quiz-9", result.get("quiz_id").getAsString());
        return result.getAsJsonArray("submitted_answers");
    }

    private HttpResponse post(String uri, String body) throws Exception {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", uri);
        request.setEntity(new StringEntity(body, "UTF-8"));
        // The response starts as 200 OK, so the tests judge the handler by the entity it sets, not
        // by the status.
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // A fresh context is used per call, so nothing carries over from one request to the next.
        mHandler.handle(request, response, new BasicHttpContext());
        return response;
    }

    private static void write(File folder, String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
