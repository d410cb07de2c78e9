/*
 * Serves a local HTTP handler that turns a reader's JSON requests into edits of per-book resource
 * files, then records each successful edit for later sync. For PUT, POST and DELETE, handle()
 * reads the book id, command and record id from the last path segments and maps the URI to a file
 * path through the resolver. It then passes the parsed body to a per-command method that loads the
 * list file, changes it and writes it back, setting the response entity along the way. Each file's
 * load, change and write run under a lock keyed by the file path, and FileUtil supplies that lock.
 * When the change succeeds, the body is rewrapped under its JSON key and handed to the sync
 * manager for the signed-in user.
 */
package com.velronor.activetextbook.reader.network.servers;

import android.util.Log;

import com.velronor.activetextbook.reader.model.quiz.AnswerResponseData;
import com.velronor.activetextbook.reader.model.quiz.Question;
import com.velronor.activetextbook.reader.model.quiz.Quiz;
import com.velronor.activetextbook.reader.model.quiz.QuizQuestionAnswer;
import com.velronor.activetextbook.reader.model.quiz.SubmitQuizResponseData;
import com.velronor.activetextbook.reader.model.quiz.SubmittedQuiz;
import com.velronor.activetextbook.reader.model.requestAndResponse.BookmarkData;
import com.velronor.activetextbook.reader.model.requestAndResponse.CommentData;
import com.velronor.activetextbook.reader.model.requestAndResponse.CommentLocationData;
import com.velronor.activetextbook.reader.model.requestAndResponse.CommentLocationRequestData;
import com.velronor.activetextbook.reader.model.requestAndResponse.CommentRequestData;
import com.velronor.activetextbook.reader.model.requestAndResponse.CommentUpdateRequestData;
import com.velronor.activetextbook.reader.model.requestAndResponse.HighlightsData;
import com.velronor.activetextbook.reader.model.requestAndResponse.HighlightsRequestData;
import com.velronor.activetextbook.reader.model.requestAndResponse.PageBaseData;
import com.velronor.activetextbook.reader.model.requestAndResponse.PageResData;
import com.velronor.activetextbook.reader.model.requestAndResponse.ScribbleData;
import com.velronor.activetextbook.reader.model.sync.BaseSyncData;
import com.velronor.activetextbook.reader.network.GsonContentProducer;
import com.velronor.activetextbook.reader.network.NetworkConstants.RequestMethod;
import com.velronor.activetextbook.reader.resource.BookResourceResolver;
import com.velronor.activetextbook.reader.resource.util.DefaultDateFormatUtil;
import com.velronor.activetextbook.reader.resource.util.FileUtil;
import com.velronor.activetextbook.reader.resource.util.GsonUtil;
import com.velronor.activetextbook.reader.resource.util.OfflineSyncManager;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil.CipherType;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.RequestLine;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

/**
 * @class public class BookRequestHandler implements HttpRequestHandler
 * @brief BookRequestHandler
 * 		Used to handle requests from client and save data to files.
 *
 */
public class BookRequestHandler implements HttpRequestHandler {
	private static final String LOG_TAG = BookRequestHandler.class.getSimpleName();
	public static final String ACTIVE_TEXT_BOOK_REQ_HOST = "active_textbooks";
	public static final String QUERY_STRING_PARAMETER = "ActiveTextBook.QUERY_STRING";

	/**
	 * A request whose URI ends with this suffix gets no file handling here; handle() returns early
	 * for it.
	 */
	private static final String RECORD_READ_EVENT_SUFFIX = "record_read_event";

	//Command value for current supported requests.
	public enum Command {
		COMMENT_LOCATIONS,
		COMMENTS,
		SUBMITTED_QUIZZES,
		BOOKMARKS,
		SCRIBBLES,
		SET_IMPRESSION,
		HIGHLIGHTS;

		/**
		 * @fn public static Command parse(String method);
		 * @brief parse - parse a string to get the command type.
		 *
		 * @param method
		 * @return the enum value of the command string, or null if unknown.
		 */
		public static Command parse(String method) {
			// Matching ignores case, so "Comments" and "COMMENTS" both give COMMENTS. A null or
			// unknown string matches no constant, and the method returns null; every caller then
			// treats the request as unsupported.
			Command result = null;
			for(Command m : Command.values()) {
				if(m.toString().equalsIgnoreCase(method)) {
					result = m;
					break;
				}
			}

			return result;
		}

		public static String getLowerString(Command command) {
			// Gives the path-segment form of a command, e.g. COMMENT_LOCATIONS becomes
			// "comment_locations". handle() uses it for text replacement inside URIs.
			// Locale.ENGLISH keeps the result from depending on the device locale.
			return command.toString().toLowerCase(Locale.ENGLISH);
		}

		public static String getJsonString(Command command) {
			// Maps a command to the singular key that wraps its data in request and sync JSON,
			// e.g. COMMENTS becomes "comment". Each constant has its own case here.
			String result = null;
			switch(command) {
				case COMMENT_LOCATIONS:
					result = "comment_location";
					break;

				case COMMENTS:
					result = "comment";
					break;

				case SUBMITTED_QUIZZES:
					result = "submitted_quiz";
					break;

				case BOOKMARKS:
					result = "bookmark";
					break;

				case SCRIBBLES:
					result = "scribble";
					break;

				case SET_IMPRESSION:
					result = "set_impression";
					break;

				case HIGHLIGHTS:
					result = "highlight";
					break;

				default:
					break;
			}

			return result;
		}
	}

	/**
	 * Maps request URIs to file paths, and supplies the book id and the cipher used for every file
	 * read and write. When it is null, handle() does nothing at all.
	 */
	private final BookResourceResolver mResolver;
	/**
	 * Receives one sync record per successful change. When it is null, changes are still written
	 * to the files but are not recorded.
	 */
	private final OfflineSyncManager mSyncManager;

	/**
	 * @fn public BookRequestHandler(BookResourceResolver resolver, final OfflineSyncManager syncManager)
	 * @brief Constructor
	 *
	 * @param resolver BookResourceResolver
	 * @param syncManager to manage offline sync data.
	 */
	public BookRequestHandler(final BookResourceResolver resolver, final OfflineSyncManager syncManager) {
		this.mResolver = resolver;
		this.mSyncManager = syncManager;
	}

	/**
	 * @fn handle(HttpRequest request, HttpResponse response, HttpContext context)*
	 * @brief handle - dispatches PUT, POST and DELETE requests to the resource files and records them for sync.
	 *
	 * @param request HttpRequest
	 * @param response HttpResponse
	 * @param context HttpContext
	 */
	@Override
	public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context) {

		Log.d(LOG_TAG, "handle()");
		if (mResolver == null) {
			Log.w(LOG_TAG, "handle() - mResolver == null. return.");
			return;
		}

		try {
			RequestLine requestLine = request.getRequestLine();
			RequestMethod method = RequestMethod.parse(requestLine.getMethod());
			String uri = requestLine.getUri();
			Log.d(LOG_TAG, "handle() - request uri = " + uri + ", method = " + method);
			// The Date header is added before any early return, so even requests that are skipped
			// below carry it.
			response.addHeader("Date", DefaultDateFormatUtil.format(new Date()));

			//Skip handle the record event request here.
			//This kind of request is handled by the JS bridge.
			if(uri.endsWith(RECORD_READ_EVENT_SUFFIX)) {
				Log.d(LOG_TAG, "handle() - skip " + RECORD_READ_EVENT_SUFFIX + " which handled by JS bridge already.");
				return;
			}

			// Rejects URIs that contain a ".." segment, in raw or decoded form, before any path is
			// resolved.
			if(containsParentSegment(uri)) {
				Log.w(LOG_TAG, "handle() - uri refers outside of the book resources, skip!");
				return;
			}

			JsonParser jsonParser = null;
			JsonElement requestJsonElement = null;

			// DELETE bodies are never read, so requestJsonElement stays null for them. A
			// non-entity request also leaves it null, and processing goes on without a body.
			if(method != RequestMethod.DELETE) {
				if (request instanceof HttpEntityEnclosingRequest) {
					HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
					String requestContent = EntityUtils.toString(entity, "UTF-8");
					Log.d(LOG_TAG, "handle() - requestContent " + requestContent);
					try {
						jsonParser = new JsonParser();
						requestJsonElement = jsonParser.parse(requestContent);
					} catch (Exception e) {
						Log.e(LOG_TAG, "handle() - could not parse requestContent to json.");
						e.printStackTrace();
						// A body that is not valid JSON ends the request with no file change and
						// no sync record.
						return;
					}
				} else {
					Log.e(LOG_TAG, "handle() - request is not a json, it is '" + request.getClass() + "'");
				}
			}

			Command command;
			// Id sent to the sync manager as guid. It is the path id for PUT and DELETE, and a
			// fresh UUID for POST.
			String tmpGuidString = "";
			// Stays empty for POST, because a new record has no id in its URI.
			String uniqueID = "";
			String destUri = uri;
			// The last segments of the path carry the request's meaning. For "/b1/comments/c42",
			// PUT and DELETE read uniqueID "c42", command "comments" and book "b1". POST reads one
			// segment fewer: for "/b1/bookmarks", command "bookmarks" and book "b1".
			String splitArray[] = uri.split("/");
			// Id of the book the resolver serves. A request naming any other book is ignored, and
			// the comparison ignores case.
			String intendId = mResolver.getBookMetaData().getId();
			String bookID = "";
			String currentCommand = "";
			String resourceFullPath = null;
			// Passed through to every file load and write, so all files are read and written with
			// the book's cipher.
			CipherType cipherType = mResolver.getCipherType();
			boolean success = false;

			switch(method) {
				case PUT:
					uniqueID = splitArray[splitArray.length - 1];
					currentCommand = splitArray[splitArray.length - 2];
					bookID = splitArray[splitArray.length - 3];
					if(intendId.compareToIgnoreCase(bookID) != 0) {
						Log.w(LOG_TAG, "guid() - DELETE - book is different with resource resolver, skip!");
						return;
					}
					command = Command.parse(currentCommand);
					// Drops the trailing id, so "/b1/comments/c42" becomes "/b1/comments".
					String resourceKey = uri.substring(0, uri.lastIndexOf('/'));

					if(command != null) {
						switch (command) {
							case COMMENTS:
								// Comments live inside the comment locations file, so
								// "/b1/comments" is rewritten to "/b1/comment_locations". For
								// other commands, destUri is still the full URI at this point, id
								// included.
								destUri = resourceKey.replace(Command.getLowerString(command), Command.getLowerString(Command.COMMENT_LOCATIONS));
								break;
							default:
								break;
						}
					}

					resourceFullPath = mResolver.getResourceFullPath(destUri);
					// Only COMMENTS is handled for PUT, so other commands give false and no sync
					// record.
					success = processPutRequest(resourceFullPath, command, uniqueID, requestJsonElement, response, cipherType);
					tmpGuidString = uniqueID;
					break;

				case GET:
					return;

				case DELETE:
					uniqueID = splitArray[splitArray.length - 1];
					currentCommand = splitArray[splitArray.length - 2];
					bookID = splitArray[splitArray.length - 3];
					if(intendId.compareToIgnoreCase(bookID) != 0) {
						Log.w(LOG_TAG, "guid() - DELETE - book is different with resource resolver, skip!");
						return;
					}

					//Construct the uri of the resource.
					destUri = uri.substring(0, uri.lastIndexOf('/'));
					command = Command.parse(currentCommand);
					if(command != null) {
						switch (command) {
							case COMMENTS:
								destUri = destUri.replace(Command.getLowerString(command), Command.getLowerString(Command.COMMENT_LOCATIONS));
								break;
							default:
								break;
						}
					}

					resourceFullPath = mResolver.getResourceFullPath(destUri);
					// deleteComment and deleteFromResource look the record up by uniqueID inside
					// the file. Quiz and impression deletes give false.
					success = processDeleteRequest(resourceFullPath, command, uniqueID, requestJsonElement, response, cipherType);
					tmpGuidString = uniqueID;
					break;

				case POST:
					try {
						currentCommand = splitArray[splitArray.length - 1];
						bookID = splitArray[splitArray.length - 2];
						if (intendId.compareToIgnoreCase(bookID) != 0) {
							Log.w(LOG_TAG, "guid() - POST - book is different with resource resolver, skip!");
							return;
						}
						command = Command.parse(currentCommand);

						if(command != null) {
							switch (command) {
								case COMMENTS:
									// "/b1/comments" becomes "/b1/comment_locations", because a
									// new comment is added to its location's list.
									destUri = uri.replace(Command.getLowerString(command), Command.getLowerString(Command.COMMENT_LOCATIONS));
									break;

								case SUBMITTED_QUIZZES:
									// Submitted answers are checked against the quiz definitions,
									// so "/b1/submitted_quizzes" resolves to the "/b1/quizzes"
									// file.
									destUri = uri.replace(Command.getLowerString(Command.SUBMITTED_QUIZZES), "quizzes");
									break;

								default:
									destUri = uri;
									break;
							}
						}

						resourceFullPath = mResolver.getResourceFullPath(destUri);
						// A new record gets this UUID as its id. The same value is sent to the
						// sync manager as guid.
						tmpGuidString = UUID.randomUUID().toString();
						success = processPostRequest(resourceFullPath, command, requestJsonElement, response, cipherType, intendId, tmpGuidString);
					} catch (Exception e) {
						// processPostRequest is declared to throw Exception, so anything it throws
						// stops here, with no sync record.
						e.printStackTrace();
						return;
					}

					break;

				default:
					return;
			}

			// Only a change the per-command method reported as successful is recorded for sync.
			if(mResolver != null && mSyncManager != null && success) {
				//Request json is like {"comment_location" : {}}
				String cmdStr = Command.getJsonString(command);
				BaseSyncData syncData = new BaseSyncData();
				syncData.bookID = bookID;
				syncData.command = method.name();
				// The resource is the raw command segment from the URI, e.g. "comments", not the
				// singular JSON key.
				syncData.resource = currentCommand;

				if(requestJsonElement == null) {
					if(jsonParser == null) {
						jsonParser = new JsonParser();
					}
					// DELETE has no body, so an empty object stands in and the stored data becomes
					// e.g. {"bookmark": {}}.
					requestJsonElement = jsonParser.parse("{}");
				} else {
					if(((JsonObject)requestJsonElement).get(cmdStr) != null) {
						// A body already wrapped as {"comment": {...}} is unwrapped here. Either
						// way the inner object is rewrapped below under the same key, so the
						// stored data always has a single wrapper key.
						requestJsonElement = ((JsonObject) requestJsonElement).get(cmdStr);
					}
				}

				JsonObject data = new JsonObject();
				if(command != null) {
					data.add(Command.getJsonString(command), requestJsonElement);
				}
				syncData.data = data;
				syncData.timestamp = new Date().getTime();
				// For PUT and DELETE this matches guid. For POST it stays empty.
				syncData.uniqueID = uniqueID;
				syncData.guid = tmpGuidString;

				logRequest(syncData);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * Add one data (of 'Resource') to the related file.
	 *
	 * @param resourcePath
	 * 		Resource key string. It is actually the full file path of this Resource file.
	 * @param clazz
	 * 		Type of the 'Resource'
	 * @param guid
	 * 		Id of the 'Resource', if its id need to generated by self.
	 * @param jsonElement
	 * 		JsonElement of Resource data.
	 * @param bookId
	 * 		Id of the book.
	 * @param response
	 * 		response to client
	 * @return TRUE: success; FALSE: failed.
	 * @throws java.io.IOException
	 */
	private static <T> boolean addToResource(final String resourcePath, Class<T> clazz, String guid, JsonElement jsonElement,
											   String bookId, final HttpResponse response, final CipherType cipherType) throws IOException {
		Log.d(LOG_TAG, "addToResource() - uri = " + resourcePath);
		boolean success = false;

		// The body is mapped straight to the stored type. The casts below require clazz to extend
		// PageResData; BookmarkData and ScribbleData are the types passed in.
		T res = GsonUtil.getSerializeNullGson().fromJson(jsonElement, clazz);
		if (res == null) {
			return success;
		}
		((PageResData)res).document_id = bookId;
		((PageResData)res).id = guid;

		// The lock is reentrant, so the nested locking in loadListFromFile and writeToResourceFile
		// does not block this thread while it holds the lock FileUtil returns for the path.
		ReentrantLock lock = getLockForResKey(resourcePath);

		lock.lock();
		try {
			List<T> resources = loadListFromFile(resourcePath, clazz, cipherType);
			if (resources == null) {
				// A missing or empty file starts a new list, so the first bookmark or scribble
				// creates the file.
				resources = new ArrayList<T>();
			}
			success = resources.add(res);
			if (!success) {
				return success;
			}
			success = writeToResourceFile(resources, clazz, resourcePath, cipherType);
			if (!success) {
				return success;
			}
			else {
				// The response carries the stored record, new id included, only after the file
				// write has succeeded.
				setResponseData(res, clazz, response);
				Log.d(LOG_TAG, "Add one resource, type: " + clazz.getSimpleName());
			}
		} finally {
			lock.unlock();
			Log.d(LOG_TAG, "addToResource() - finished.");
		}

		return success;
	}


	/**
	 * Delete one comment from the comment locations file, removing locations left without comments.
	 *
	 * @param resourcePath
	 * 		Full file path of the comment locations file.
	 * @param resourceId
	 * 		ID of the comment.
	 * @return TRUE: success; FALSE: failed.
	 * @throws java.io.IOException
	 */
	private static boolean deleteComment(final String resourcePath, final String resourceId, final HttpResponse response, CipherType cipherType) throws IOException {

		Log.d(LOG_TAG, "deleteComment() - resourceKey = " + resourcePath);
		boolean success = false;

		ReentrantLock lock = getLockForResKey(resourcePath);

		lock.lock();
		try {
			// Unlike adding, deleting a comment needs the comment locations file to exist. Without
			// it the method returns false.
			List<CommentLocationData> resources = loadListFromFile(resourcePath, CommentLocationData.class, cipherType);
			if (resources == null) {
				return success;
			}
			Iterator<CommentLocationData> comment_locations = resources.iterator();
			// Scanning stops after the location holding the matching comment. At most one comment
			// is removed, even if ids repeat.
			while(!success && comment_locations.hasNext()) {
				CommentLocationData data = comment_locations.next();
				Iterator<CommentData> comments = data.comments.iterator();
				while(comments.hasNext()) {
					CommentData c = comments.next();
					if (c.id.equals(resourceId)) {
						//found it, delete it.
						comments.remove();
						success = true;
						Log.d(LOG_TAG, "Deleted one comment.");
						break;
					}
				}
				// Every location visited that has no comments left is dropped, including one
				// emptied by this delete. It is saved only if a comment was found.
				if(data.comments.size() == 0) {
					comment_locations.remove();
				}
			}

			if(success) {
				// The file is rewritten only when a comment was removed, so a failed lookup leaves
				// it untouched.
				success = writeToResourceFile(resources, CommentLocationData.class, resourcePath, cipherType);
			}

		} finally {
			lock.unlock();
			Log.d(LOG_TAG, "deleteComment() - resourceKey = " + resourcePath + " finished.");
		}


		return success;
	}

	/**
	 *
	 * Delete a book mark, scribble etc. from the related file.
	 *
	 * @param resourcePath
	 * 		Resource key string. It is actually the full file path of this Resource file.
	 * @param clazz
	 * 		Type of the book mark, scribble etc.
	 * @param resourceId
	 * 		ID of the book mark, scribble etc.
	 * @return TRUE: success; FALSE: failed.
	 */
	private static <T> boolean deleteFromResource(final String resourcePath, Class<T> clazz, JsonElement jsonElement, String resourceId, final HttpResponse response, CipherType cipherType) throws IOException {

		Log.d(LOG_TAG, "deleteFromResource() - resourceKey = " + resourcePath + ", resourceId = " + resourceId);
		boolean success = false;

		ReentrantLock lock = getLockForResKey(resourcePath);

		lock.lock();
		try {
			List<T> resources = loadListFromFile(resourcePath, clazz, cipherType);
			if (resources == null) {
				// A missing file counts as an empty list, so the delete reports false rather than
				// throwing.
				resources = new ArrayList<T>();
			}
			Iterator<T> one = resources.iterator();
			while(one.hasNext()) {
				// Each stored type is cast to PageBaseData to reach its id. Only the first record
				// with a matching id is removed.
				PageBaseData oneData = (PageBaseData) one.next();
				if(oneData != null && oneData.id.equals(resourceId)) {
					one.remove();
					Log.d(LOG_TAG, "Deleted one resource, type: " + clazz.getSimpleName());
					success = true;
					break;
				}
			}
			if (success) {
				// The whole remaining list is written back. Success means both a match and a
				// successful write.
				success = writeToResourceFile(resources, clazz, resourcePath, cipherType);
			} else {
				Log.w(LOG_TAG, "deleteFromResource() - resourceKey = " + resourcePath + ", resourceId = " + resourceId + ", could not found");
			}
		} finally {
			lock.unlock();
			if(success) {
				Log.d(LOG_TAG, "deleteFromResource() - resourceKey = " + resourcePath + ", resourceId = " + resourceId + ", success");
			} else {
				Log.w(LOG_TAG, "deleteFromResource() - resourceKey = " + resourcePath + ", resourceId = " + resourceId + ", failed");
			}
		}


		return success;
	}

	/**
	 * Process DELETE request.
	 *
	 * @param resourceKey,
	 * @param command Parsed request command
	 * @param uniqueID
	 * @param jsonElement
	 * @param response
	 * @param cipherType
	 * @return TRUE: success; FALSE: failed.
	 * @throws org.apache.http.ParseException
	 * @throws java.io.IOException
	 */
	private static boolean processDeleteRequest(String resourceKey, Command command, String uniqueID, JsonElement jsonElement, final HttpResponse response, CipherType cipherType) throws ParseException, IOException {
		Log.d(LOG_TAG, "processDeleteRequest(), command: " + command);
		boolean success = false;
		if (command == null) {
			Log.w(LOG_TAG, "processDeleteRequest() - unknown command of request.");
			return success;
		}

		// Deleting a whole comment location uses the generic id match. Deleting one comment goes
		// inside the locations for it.
		switch(command) {
			case COMMENT_LOCATIONS:
				success = deleteFromResource(resourceKey, CommentLocationData.class, jsonElement, uniqueID, response, cipherType);

				break;
			case COMMENTS:
				success = deleteComment(resourceKey, uniqueID, response, cipherType);
				break;

			case BOOKMARKS:
				success = deleteFromResource(resourceKey, BookmarkData.class, jsonElement, uniqueID, response, cipherType);
				break;

			case SCRIBBLES:
				success = deleteFromResource(resourceKey, ScribbleData.class, jsonElement, uniqueID, response, cipherType);
				break;

			case HIGHLIGHTS:
				success = deleteFromResource(resourceKey, HighlightsData.class, jsonElement, uniqueID, response, cipherType);
				break;

			case SUBMITTED_QUIZZES:
				// Quiz submissions and impressions cannot be deleted here, so these cases return
				// false and nothing is recorded for sync.
				break;

			case SET_IMPRESSION:
				break;
			default:break;
		}

		return success;
	}

	/**
	 * Process POST Request.
	 *
	 * @param resourceKey
	 * @param command
	 * @param jsonElement
	 * @param response
	 * @param cipherType
	 * @param bookId
	 * @param uuid
	 * @return TRUE : success; FALSE: failed.
	 * @throws Exception
	 */
	public static boolean processPostRequest(String resourceKey, Command command, JsonElement jsonElement, final HttpResponse response, CipherType cipherType, String bookId, String uuid) throws Exception {
		Set<Map.Entry<String, JsonElement>> entrySet;
		Object[] entryArray;
		Map.Entry<String, JsonElement> oneEntry;

		boolean success = false;
		if (command == null) {
			Log.w(LOG_TAG, "processPostRequest() - unknown command of request.");
			return success;
		}

		Log.d(LOG_TAG, "HttpRequest, command: " + command);
		switch (command)
		{
			case COMMENT_LOCATIONS:
				entrySet = ((JsonObject)jsonElement).entrySet();
				entryArray = entrySet.toArray();
				// A body of exactly one entry keyed "comment_location" is unwrapped to its value.
				// Any other shape is passed on whole. For example, {"comment_location": {...}}
				// passes the inner object, and {"page": 3, ...} passes itself.
				if(entryArray.length == 1
						&& ((Map.Entry<String, JsonElement>)entryArray[0]).getKey().equalsIgnoreCase(Command.getJsonString(Command.COMMENT_LOCATIONS))) {
					oneEntry = (Map.Entry<String, JsonElement>)entryArray[0];
					jsonElement = oneEntry.getValue();
					success = processPostCommentLocations(resourceKey, jsonElement, response, cipherType, uuid);
				} else {
					success = processPostCommentLocations(resourceKey, jsonElement, response, cipherType, uuid);
				}
				break;

			case COMMENTS:
				entrySet = ((JsonObject)jsonElement).entrySet();
				entryArray = entrySet.toArray();
				// Same unwrapping rule as above, with the key "comment".
				if(entryArray.length == 1
						&& ((Map.Entry<String, JsonElement>)entryArray[0]).getKey().equalsIgnoreCase(Command.getJsonString(Command.COMMENTS))) {
					oneEntry = (Map.Entry<String, JsonElement>)entryArray[0];
					jsonElement = oneEntry.getValue();
					success = processPostComment(resourceKey, jsonElement, response, cipherType, uuid);
				} else {
					success = processPostComment(resourceKey, jsonElement, response, cipherType, uuid);
				}
				break;

			case SUBMITTED_QUIZZES:
				entrySet = ((JsonObject)jsonElement).entrySet();
				entryArray = entrySet.toArray();
				// The first entry's value is taken as the submission, whatever its key is. An
				// empty object has no first entry.
				oneEntry = (Map.Entry<String, JsonElement>)entryArray[0];
				jsonElement = oneEntry.getValue();

				String quizId = processSubmitQuiz(resourceKey, jsonElement, response, cipherType);
				// processSubmitQuiz returns null only if it fails that way; any string it returns,
				// empty included, counts as success here.
				if(quizId == null) {
					success = false;
				} else {
					success = true;
				}
				break;

			case BOOKMARKS:
				// Bookmark and scribble bodies are not unwrapped. They go to addToResource as
				// sent, with the book id and the new UUID.
				success = addToResource(resourceKey, BookmarkData.class, uuid, jsonElement, bookId, response, cipherType);
				break;

			case SCRIBBLES:
				success = addToResource(resourceKey, ScribbleData.class, uuid, jsonElement, bookId, response, cipherType);
				break;

			case HIGHLIGHTS:
				success = processPostHighlight(resourceKey, jsonElement, bookId, response, cipherType, uuid);
				break;

			case SET_IMPRESSION:
				// Impressions change nothing and return false, so they are never recorded for
				// sync.
				break;
			default:break;
		}

		return success;
	}

	/**
	 * Add one highlight to the highlights file.
	 *
	 * @return TRUE: success; FALSE: failed.
	 */
	private static boolean processPostHighlight(final String resourcePath, JsonElement jsonElement, String bookId, final HttpResponse response, final CipherType cipherType, String uuid) throws IOException {

		boolean success = false;
		ReentrantLock lock = getLockForResKey(resourcePath);

		lock.lock();
		try {
			// The highlights list is loaded and the request parsed under the file lock. A missing
			// file starts a new list.
			List<HighlightsData> resources = loadListFromFile(resourcePath, HighlightsData.class, cipherType);

			if (resources == null) {
				resources = new ArrayList<HighlightsData>();
			}
			HighlightsRequestData req = GsonUtil.getSerializeNullGson().fromJson(jsonElement, HighlightsRequestData.class);
			if (req == null) {
				return success;
			}
			// The stored highlight is built from the handler's book id, the generated UUID and the
			// parsed request fields.
			HighlightsData one = new HighlightsData(bookId, uuid, req);
			success = resources.add(one);
			Log.d(LOG_TAG, "processPostHighlight() Added one highlight.");
			if (success) {
				// The response entity is set here, before the list is written to the file.
				setResponseData(one, HighlightsData.class, response);
				success = writeToResourceFile(resources, HighlightsData.class, resourcePath, cipherType);
			}

		} finally {
			lock.unlock();
		}

		return success;
	}

	/**
	 * Process PUT Request.
	 *
	 * @param resourceKey
	 * @param command
	 * @param uniqueID
	 * @param jsonElement
	 * @param response
	 * @param cipherType
	 * @return TRUE : success; FALSE: failed.
	 * @throws org.apache.http.ParseException
	 * @throws java.io.IOException
	 */
	private static boolean processPutRequest(String resourceKey, Command command, String uniqueID, JsonElement jsonElement, final HttpResponse response, CipherType cipherType) throws ParseException, IOException {
		Set<Map.Entry<String,JsonElement>> objSet;
		Map.Entry<String,JsonElement> entry;
		Object[] entrySet;

		Log.d(LOG_TAG, "HttpRequest, command: " + command);
		boolean success = false;
		if (command == null) {
			Log.w(LOG_TAG, "processPutRequest() - unknown command of request.");
			return success;
		}

		switch (command) {
			case COMMENTS:
				//comment
				objSet = ((JsonObject)jsonElement).entrySet();
				entrySet = objSet.toArray();
				// Same unwrapping as POST: a single "comment" entry yields its value, and anything
				// else is used whole.
				if(entrySet.length == 1
						&& ((Map.Entry<String, JsonElement>)entrySet[0]).getKey().equalsIgnoreCase(Command.getJsonString(Command.COMMENTS))) {
					entry = (Map.Entry<String, JsonElement>)entrySet[0];
					jsonElement = entry.getValue();
					success = updateComment(resourceKey, jsonElement, uniqueID, response, cipherType);
				} else {
					success = updateComment(resourceKey, jsonElement, uniqueID, response, cipherType);
				}
				break;

			default:break;
		}

		return success;
	}

	/**
	 * Finds the comment with the given id in any location and overwrites its content, its update
	 * time and its user name with the signed-in user's name. Other fields stay unchanged. It
	 * returns false if the file is missing, the body does not parse or no comment matches, and
	 * only a found comment causes a write.
	 */
	private static boolean updateComment(final String resourceKey, JsonElement jsonElement, final String uniqueID,  final HttpResponse response, CipherType cipherType) throws IOException {

		boolean success = false;
		ReentrantLock lock = getLockForResKey(resourceKey);

		lock.lock();
		try {
			List<CommentLocationData> resources = loadListFromFile(resourceKey, CommentLocationData.class, cipherType);
			if (resources == null) {
				return success;
			}

			CommentUpdateRequestData result = GsonUtil.getSerializeNullGson().fromJson(jsonElement, CommentUpdateRequestData.class);
			if(result == null) {
				return success;
			}

			success = false;
			Iterator<CommentLocationData> one = resources.iterator();
			while(!success && one.hasNext()) {
				CommentLocationData oneLocation = one.next();
				Iterator<CommentData> comment = (oneLocation.comments).iterator();
				while(comment.hasNext()) {
					CommentData oneComment = comment.next();
					if (oneComment.id.equals(uniqueID)) {
						//set the content, and update time, user name
						oneComment.content = result.content;
						oneComment.updated_at = DefaultDateFormatUtil.format(new Date());
						oneComment.user = AtbUserManager.getInstance().getCurrentUserFullName();
						setResponseData(oneComment, CommentData.class, response);
						success = true;
						Log.d(LOG_TAG, "updated one comment.");
						break;
					}
				}
			}

			if(success) {
				success = writeToResourceFile(resources, CommentLocationData.class, resourceKey, cipherType);
			}

		} finally {
			lock.unlock();
		}

		return success;
	}

	/**
	 * Appends a new comment location built from the request and the generated UUID. The response
	 * carries that new location. A missing file starts a new list, while an unparsable body or a
	 * failed build returns false without writing.
	 */
	private static boolean processPostCommentLocations(String resourceKey, JsonElement jsonElement, final HttpResponse response, CipherType cipherType, String uuid) throws IOException {

		boolean success = false;
		ReentrantLock lock = getLockForResKey(resourceKey);

		lock.lock();
		try {
			List<CommentLocationData> resources = loadListFromFile(resourceKey, CommentLocationData.class, cipherType);

			if (resources == null) {
				resources = new ArrayList<CommentLocationData>();
			}
			// Parsing happens inside the lock, after the load. A null result from the parse ends
			// the call before anything is changed.
			CommentLocationRequestData req = GsonUtil.getSerializeNullGson().fromJson(jsonElement, CommentLocationRequestData.class);
			if (req == null) {
				return success;
			}

			CommentLocationData one = CommentLocationData.createFromRequest(req, uuid);
			if(one == null) {
				return success;
			} else {
				resources.add(one);
				Log.d(LOG_TAG, "Added one new comment location.");
			}

			setResponseData(one, CommentLocationData.class, response);
			success = writeToResourceFile(resources, CommentLocationData.class, resourceKey, cipherType);

		} finally {
			lock.unlock();
		}

		return success;
	}

	/**
	 * Adds a comment to the location whose id equals the request's comment_location_id. If the
	 * file is missing or no location matches, nothing is written and the result is false.
	 */
	private static boolean processPostComment(String resourceKey, JsonElement jsonElement, final HttpResponse response, CipherType cipherType, String uuid) throws IOException {

		boolean success = false;
		ReentrantLock lock = getLockForResKey(resourceKey);

		lock.lock();
		try {
			List<CommentLocationData> resources = loadListFromFile(resourceKey, CommentLocationData.class, cipherType);
			if (resources == null) {
				return success;
			}

			CommentRequestData req = GsonUtil.getSerializeNullGson().fromJson(jsonElement, CommentRequestData.class);
			if (req == null) {
				return success;
			}

			// The comment is created before the matching location is looked for, and it is
			// discarded if none matches.
			CommentData one = CommentData.createFromRequest(req, uuid);
			success = false;

			Iterator<CommentLocationData> comment_locations = resources.iterator();
			while(comment_locations.hasNext()){
				CommentLocationData c = comment_locations.next();
				if (c.id.equals(req.comment_location_id)) {
					c.comments.add(one);
					success = true;
					break;
				}
			}

			if(success) {
				setResponseData(one, CommentData.class, response);
				success = writeToResourceFile(resources, CommentLocationData.class, resourceKey, cipherType);
			}

		} finally {
			lock.unlock();
		}
		Log.d(LOG_TAG, "Added one new comment.");
		return success;

	}

	/**
	 * Check the submitted answers against the stored quiz and respond with the result.
	 *
	 * @return Id of the quiz, or an empty string if the quiz is not found.
	 */
	protected static String processSubmitQuiz(String resourceKey, JsonElement jsonElement, final HttpResponse response, CipherType cipherType) throws IOException {
		Log.d(LOG_TAG, "processSubmitQuiz()");

		// The submission is parsed before the lock is taken. The lock only covers reading the quiz
		// list.
		SubmittedQuiz theSubmittedQuiz = GsonUtil.getSerializeNullGson().fromJson(jsonElement, SubmittedQuiz.class);
		Quiz theQuiz = null;
		String quizLocateGuid = "";

		ReentrantLock lock = getLockForResKey(resourceKey);

		lock.lock();
		try {
			// The quizzes file is read and never written here. Grading a submission does not
			// change any file.
			List<Quiz> quizList = loadListFromFile(resourceKey, Quiz.class, cipherType);
			Iterator<Quiz> quiz = quizList.iterator();

			while(quiz.hasNext()) {
				Quiz oneQuiz = quiz.next();
				// The first quiz whose id matches the submission's quiz id is the one used for
				// grading.
				if(oneQuiz.id.equals(theSubmittedQuiz.getQuizId())) {
					theQuiz = oneQuiz;
					break;
				}
			}
		} finally {
			lock.unlock();
			Log.d(LOG_TAG, "processSubmitQuiz() - finished load quiz.");
		}

		// When no quiz matches, the empty string is returned and no response entity is set.
		if (theQuiz == null) {
			return quizLocateGuid;
		}

		SubmitQuizResponseData thisRes = new SubmitQuizResponseData(theSubmittedQuiz.getQuizId(), theQuiz.show_result);
		// Each submitted answer is compared with every question of the quiz. Answers whose
		// question id matches none are left out of the response, and a question id that appears
		// twice in the quiz adds two results.
		for (QuizQuestionAnswer oneQuestion : theSubmittedQuiz.getAnswerList()) {
			for(Question answers : theQuiz.questions) {
				if(answers.id.equals(oneQuestion.getQuestionId())) {
					boolean correct = answers.checkAnswer(oneQuestion.getAnswers());
					AnswerResponseData res = new AnswerResponseData(oneQuestion.getQuestionId(),
							theSubmittedQuiz.getQuizId(),
							answers.question_type,
							correct,
							answers.question_text);
					// Each result carries the submitted answer, the correct answers and a flag
					// from Question.checkAnswer, and is marked deleteable and editable.
					res.deleteable = true;
					res.editable = true;
					res.answer = oneQuestion.getAnswers();
					res.correct_answers = answers.getCorrectAnswers();
					thisRes.submitted_answers.add(res);
				}
			}
		}
		setResponseData(thisRes, SubmitQuizResponseData.class, response);
		quizLocateGuid = theQuiz.id;

		try {
			// Pauses the handling thread for 300 ms after the response is set and before
			// returning. An interrupt only ends the pause early.
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "Submit a quiz.");

		return quizLocateGuid;
	}

	/**
	 * Write list data to file.
	 *
	 * @param dataList
	 * 		List data
	 * @param clazz
	 * 		Type of the data list.
	 * @param resourcePath
	 * 		File path that the data list will be written to.
	 * @return True when the list was written; false when no user is signed in or writing failed.
	 */
	public static <T> boolean writeToResourceFile(List<T> dataList, Class<T> clazz, String resourcePath, CipherType cipherType) {

		Log.d(LOG_TAG, "writeToResourceFile() - resourcePath = " + resourcePath);
		boolean success = false;

		ReentrantLock lock = getLockForResKey(resourcePath);

		lock.lock();
		try {
			// The temporary file lives in the signed-in user's folder. Without a signed-in user
			// nothing is written, and the result is false.
			User existingUser = AtbUserManager.getInstance().getCurrentUser();
			//DO NOT write file if there is no current user.
			if(existingUser != null) {

				String extension = resourcePath.substring(resourcePath.lastIndexOf('.'));
				// The temporary file name is the path's hash code plus its extension. For example,
				// ".../bookmarks.json" gives something like "<hash>.json" inside the user temp
				// folder, so each resource path maps to one fixed temp name.
				String tmpUrl = FileUtil.constructPath(new String[] {existingUser.getUserTempFolder(), String.valueOf(resourcePath.hashCode()) + (extension == null ? "" : extension)});

				// GsonUtil writes with both the destination and the temp path, applying the book's
				// cipher.
				success = GsonUtil.writeListToJsonFile(dataList, clazz, resourcePath, tmpUrl, cipherType);
				Log.d(LOG_TAG, "writeToResourceFile() - success = " + success);
			}

		} catch (JsonIOException e) {
			// Write errors are logged and swallowed, so callers see only a false result.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
			Log.d(LOG_TAG, "writeToResourceFile() - finished.");
		}

		Log.d(LOG_TAG, "Write update to resource " + clazz.getSimpleName() + " file is " + (success ? "success" : "failed"));
		return success;
	}

	/**
	 * Set response data.
	 *
	 * @param data
	 * 		Response data.
	 * @param clazz
	 * 		Type of the response data.
	 * @param response
	 * 		Http response
	 */
	public static <T> void setResponseData(final T data, Class<T> clazz, final HttpResponse response) {
		// A null response is skipped, which lets callers build records without replying.
		if (response != null) {
			// EntityTemplate calls its content producer when the entity is written out, so data is
			// serialized to JSON then, not at this point.
			GsonContentProducer<T> producer = new GsonContentProducer<T>(data, "UTF-8", true);
			EntityTemplate et = new EntityTemplate(producer);
			et.setContentType("application/json; charset=utf-8");
			et.setContentEncoding("UTF-8");
			response.setEntity(et);
		}
	}

	/**
	 * Read json file content to a data list.
	 *
	 * @param resourcePath
	 * 		Json file full path.
	 * @param clazz
	 * 		Type of the data list.
	 * @return Data list.
	 * @throws IOException
	 */
	public static <T> List<T> loadListFromFile(final String resourcePath, Class<T> clazz, CipherType cipherType) throws IOException {
		Log.d(LOG_TAG, "loadListFromFile() - resourcePath = " + resourcePath);
		List<T> resources = null;
		ReentrantLock lock = getLockForResKey(resourcePath);

		lock.lock();
		try {
			// May return null. Callers read null as "no file yet": some start an empty list,
			// others give up.
			resources = GsonUtil.readJsonFileToList(resourcePath, clazz, "UTF-8", cipherType);
		} finally {
			lock.unlock();
			Log.d(LOG_TAG, "loadListFromFile() - finish. resources size = " + (resources != null ? resources.size() : 0));
		}

		return resources;
	}

	private static boolean containsParentSegment(String uri) {
		// The raw URI is checked first. The URL-decoded form is checked next, so "%2E%2E" also
		// counts as "..".
		if (hasParentSegment(uri)) {
			return true;
		}
		try {
			return hasParentSegment(URLDecoder.decode(uri, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// If the URI cannot be decoded, e.g. a malformed "%" escape, only the raw check
			// counts, and the result is false.
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean hasParentSegment(String path) {
		// Splits on both forward and back slashes. A segment counts as a parent segment once
		// trimmed, so "/a/ .. /b" matches.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get unique lock for each file.
	 *
	 * @param resKey
	 * @return Lock
	 */
	static ReentrantLock getLockForResKey(String resKey) {
		// Every load, write and read-modify-write of a file goes through this lock, with the file
		// path as the key.
		return FileUtil.getFileLock(resKey);
	}

	static void removeLockForResKey(String resKey) {
		FileUtil.removeFileLock(resKey);
	}

	/**
	 * Add sync data to sync manager.
	 *
	 * @param syncData sync data to be added.
	 */
	private void logRequest(final BaseSyncData syncData) {
		// A change made while no user is signed in is written locally by no path at all here, and
		// it is not queued for sync. The queue is keyed by user and book id.
		User existingUser = AtbUserManager.getInstance().getCurrentUser();
		if(existingUser != null) {
			mSyncManager.addNewSyncData(existingUser, syncData.bookID, syncData);
		}
	}
}
