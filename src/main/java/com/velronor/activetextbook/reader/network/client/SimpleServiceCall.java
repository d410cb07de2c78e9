package com.velronor.activetextbook.reader.network.client;

import android.util.Base64;
import android.util.Log;

import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.resource.util.DefaultDateFormatUtil;
import com.velronor.activetextbook.reader.security.ReaderSecurityUtil;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.user.WebAuthUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sends direct, synchronous requests to the server.
 */
public class SimpleServiceCall {

	private static final String LOG_TAG = SimpleServiceCall.class
			.getSimpleName();

	/**
	 * Send request to the server.
	 * 
	 * @param requestUrl
	 *            : the request url.
	 * @param requestType
	 *            : request type.
	 * @param serviceCallHandler
	 *            : the service call handler
	 * @param requestData
	 *            : the request {@link ServiceRequestData}.
	 * @return {@link ServiceCallResponse} represent the response information.
	 */
	public static synchronized ServiceCallResponse sendRequest(
			String requestUrl, ServiceRequestType requestType,
			BaseServiceCallHandler serviceCallHandler,
			ServiceRequestData requestData) {

		return sendRequest(requestUrl, null, null, requestType,
				serviceCallHandler, requestData);

	}

	/**
	 * Send request to the server.
	 * 
	 * @param requestUrl
	 *            : the request url.
	 * @param inputStream
	 *            : the input stream for upload.
	 * @param requestMD5
	 *            : the MD5 of the upload stream content.
	 * @param requestType
	 *            : request type.
	 * @param serviceCallHandler
	 *            : the service call handler
	 * @param requestData
	 *            : the request {@link ServiceRequestData}.
	 * @return {@link ServiceCallResponse} represent the response information.
	 */
	public static synchronized ServiceCallResponse sendRequest(
			String requestUrl, InputStream inputStream, String requestMD5,
			ServiceRequestType requestType,
			BaseServiceCallHandler serviceCallHandler,
			ServiceRequestData requestData) {

		Log.d(LOG_TAG, "sendRequest() - type = " + requestType);

		HttpURLConnection connection = null;

		String currentKeepAlive = null;

		ServiceCallResponse serviceCallResponse = null;

		URL url = null;

		User user = requestData == null ? null : requestData.mUser;
		Object data = requestData == null ? null : requestData.mData;

		// Up to 5 attempts. Exceptions and followed redirects each use one up.
		int retryCount = NetworkConstants.MAX_RETRY;

		while (retryCount > 0) {

			try {

				// prepare url
				if (url == null) {
					url = new URL(requestUrl);
				}

				boolean requestHasSecurity = url.getProtocol()
						.equalsIgnoreCase("https");

				// Saved on every pass and restored in finally, but only when the property had a
				// value.
				currentKeepAlive = System.getProperty("http.keepAlive");

				// don't keep connection alive
				System.setProperty("http.keepAlive", "false");

				if (requestHasSecurity) {
					// retrieve a new connection
					connection = (HttpsURLConnection) url.openConnection();

					// init ssl context
					SSLContext sslContext = SSLContext.getInstance("TLS");
					// Null key and trust managers make the context use the platform defaults.
					sslContext.init(null, null, new SecureRandom());
					((HttpsURLConnection) connection)
							.setSSLSocketFactory(sslContext.getSocketFactory());
				} else {
					// retrieve a new connection
					connection = (HttpURLConnection) url.openConnection();
				}

				String serverUrl = getServerUrl(url);
				if (AtbConfiguration.IS_STORE_NEED_AUTH
						&& serverUrl
								.equalsIgnoreCase(NetworkConstants.STORE_ADDRESS)
						&& requestData != null
						&& requestData.mData != null
						&& requestData.mData instanceof WebAuthUser) {
					WebAuthUser webUser = (WebAuthUser) requestData.mData;
					String base = webUser.userName + ":" + webUser.password;

					// NO_WRAP keeps the encoded credentials on one line, as a header value must
					// be.
					String base64Str = new String(Base64.encode(
							base.getBytes(), Base64.NO_WRAP));
					connection.setRequestProperty("Authorization", "Basic "
							+ base64Str);
				}

				// send request
				serviceCallResponse = sendRequest(connection, url, inputStream,
						requestMD5, requestType, serviceCallHandler, requestData);

				if (serviceCallResponse.isRedirect()) {

					// A redirect is followed only without an upload stream; otherwise the 3xx
					// response is returned to the caller.
					if (inputStream == null) {
						retryCount--;
						url = new URL(serviceCallResponse.getRedirectTo());
					} else {
						// can't auto redirect for a stream
						return serviceCallResponse;
					}

				} else {
					return serviceCallResponse;
				}
			} catch (Exception e) {

				retryCount--;

				Log.d(LOG_TAG, "sendRequest() - retry = " + retryCount);

				e.printStackTrace();

				// Uploads from a caller stream fail on the first exception, since the stream is
				// already consumed and cannot be sent again.
				if (inputStream == null && retryCount > 0) {

					// retry
					try {
						Thread.sleep(NetworkConstants.DELAY_BETWEEN_RETRY);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					continue;
				}

				else {
					// retry fail

					if (user != null) {
						// The user overload takes the service URL and user id from the user; the
						// other overload derives the server URL from the last URL tried.
						serviceCallResponse = getServiceResponseFromException(
								connection, e, user, data, requestType,
								serviceCallHandler);
					} else {
						serviceCallResponse = getServiceResponseFromException(
								connection, e, url, data, requestType,
								serviceCallHandler);
					}

					return serviceCallResponse;
				}

			} finally {
				// A catch block runs before this finally, so the error mapping in the catch can
				// still read the response code and error stream before the connection is
				// disconnected.
				if (connection != null) {
					// disconnect
					connection.disconnect();
					Log.d(LOG_TAG, "connection disconnect");
					connection = null;
				}

				if (currentKeepAlive != null) {
					// set alive back
					System.setProperty("http.keepAlive", currentKeepAlive);
				}
			}
		}

		return serviceCallResponse;
	}

	/**
	 * Send a synchronous ServiceCall to the URL
	 * 
	 * @param connection
	 *            : the HttpURLConnection from where we send this request
	 * @param url
	 *            : the URL to where we send this request
	 * @param inputStream
	 *            : the input stream for upload.
	 * @param requestMD5
	 *            : the MD5 of the upload stream content.
	 * @param requestType
	 *            : request type.
	 * @param serviceCallHandler
	 *            : the service call handler
	 * @param requestData
	 *            : the request {@link ServiceRequestData}.
	 * 
	 * @return a ServiceCallResponse object to access data about the response.
	 * @throws Exception
	 */
	private static ServiceCallResponse sendRequest(
			HttpURLConnection connection, URL url, InputStream inputStream,
			String requestMD5, ServiceRequestType requestType,
			BaseServiceCallHandler serviceCallHandler,
			ServiceRequestData requestData) throws Exception {

		// Same class monitor as the static synchronized entry points (reentrant), so all requests
		// through this class run one at a time.
		synchronized (SimpleServiceCall.class) {

			User user = requestData == null ? null : requestData.mUser;
			ServiceCallResponse response = new ServiceCallResponse(user,
					requestType);

			// 60 s to connect, 120 s between reads.
			connection.setConnectTimeout(NetworkConstants.CONNECTION_TIMEOUT);
			connection.setReadTimeout(NetworkConstants.READ_TIMEOUT);
			connection.setDoInput(true);

			NetworkConstants.RequestMethod requestMethod = requestType.getRequestMethod();
			connection.setRequestMethod(requestMethod.toString());

			boolean isStoreUrl = url.toString().contains(
					NetworkConstants.STORE_ADDRESS);
			// HMAC auth, unless the store uses web auth
			if (requestMD5 != null
					&& !(isStoreUrl && AtbConfiguration.IS_STORE_NEED_AUTH)) {
				setConnectionHMAC(connection, requestType, getRequestPath(url),
						requestMD5);
			}

			switch (requestMethod) {

			case PUT:
			case POST:
				connection.setRequestProperty("Accept", "*/*");
				connection.setDoOutput(true);
				// A chunk length of 0 uses the platform default chunk size, so the body length
				// need not be known in advance.
				connection.setChunkedStreamingMode(0);

				connection.setRequestProperty("Content-Type",
						requestType.getContentType());

				InputStream copyInputStream = null;

				// The caller's stream is never closed here; only the locally created empty stream
				// is closed in finally.
				if (inputStream != null) {
					copyInputStream = inputStream;
				} else {
					// send an empty body
					String entity = "";

					copyInputStream = new ByteArrayInputStream(new String(
							entity).getBytes());
				}

				if (copyInputStream != null) {
					BufferedOutputStream bOStream = null;
					try {
						bOStream = new BufferedOutputStream(
								connection.getOutputStream());
						byte[] buffer = new byte[1024];

						int readLen = 0;
						while (-1 != (readLen = copyInputStream.read(buffer))) {
							bOStream.write(buffer, 0, readLen);
						}

						// Must flush the stream!
						bOStream.flush();
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						if (bOStream != null) {
							try {
								bOStream.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (inputStream == null && copyInputStream != null) {
							copyInputStream.close();
						}
					}
				}

				break;

			default:
				connection.setDoOutput(false);
				break;
			}

			connection.connect();

			// response code
			int responseCode = connection.getResponseCode();
			response.setResponseCode(responseCode);

			// switch to handle different type of response code
			switch (responseCode / 100) {

			case 3: // 3xx (redirect)

				response.setRedirectTo(connection.getHeaderField("Location"));

				break;

			default:

				InputStream responseStream = null;

				try {
					switch (requestType) {

					// For a non-200 code the error stream is read, since getInputStream would
					// throw for error codes.
					case LOG_OUT:

						// read the error stream when the response isn't OK
						if (responseCode == HttpURLConnection.HTTP_OK) {
							responseStream = new BufferedInputStream(
									connection.getInputStream(), AtbConfiguration.DEFAULT_SERVICE_BUFFER_SIZE);
						} else {
							responseStream = new BufferedInputStream(
									connection.getErrorStream(), AtbConfiguration.DEFAULT_SERVICE_BUFFER_SIZE);
						}
						
						// The handler's return value is discarded here; the response keeps the
						// user, type and code set in this method.
						serviceCallHandler.handleResponse(responseStream,
								requestType, user, responseCode);

						break;

					case READ_EVENT:
						// only 200 counts as a successful read event
						if (responseCode == HttpURLConnection.HTTP_OK) {
							response.setIsSuccess(true);
						} else {
							Log.w(LOG_TAG, "sendRequest() - code = "
									+ responseCode);
							ServiceCallException ex = new ServiceCallException(
									getServerUrl(url), null, requestType,
									new Exception());
							response.setServiceError(ex);
							response.setIsSuccess(false);
						}
						break;

					default:
						// getInputStream throws for error status codes, so a 4xx or 5xx here
						// becomes an exception in the caller and is retried like a network
						// failure.
						responseStream = new BufferedInputStream(
								connection.getInputStream(), AtbConfiguration.DEFAULT_SERVICE_BUFFER_SIZE);
						// The handler's response replaces the local one, so the response code is
						// set again below.
						response = serviceCallHandler.handleResponse(responseStream,
								requestType, user,
								requestData != null ? requestData.mData : null);
						break;
					}
				} finally {

					if (responseStream != null) {
						responseStream.close();
					}
				}

				response.setResponseCode(responseCode);

				return response;
			}

			// Reached only for 3xx responses, after the redirect target is recorded.
			return response;

		}
	}

	public static void setConnectionHMAC(HttpURLConnection connection,
			ServiceRequestType requestType, String requestPath, String md5)
			throws InvalidKeyException, NoSuchAlgorithmException,
			UnsupportedEncodingException, ProtocolException {

		/*
		 * MD5 Authentication
		 */

		String contentType = requestType.getContentType();

		// this is the MD5 hash of the request body entity
		String requestMD5 = "";

		NetworkConstants.RequestMethod requestMethod = requestType.getRequestMethod();

		switch (requestMethod) {
		case POST:
		case PUT:
			// With no MD5 given, POST and PUT sign the MD5 of an empty body; other methods sign an
			// empty MD5 string.
			if (md5 == null) {
				String noHashNecessary = "";
				requestMD5 = ReaderSecurityUtil.getMD5String(noHashNecessary
						.getBytes());
			} else {
				requestMD5 = md5;
			}

			break;

		default:
			break;
		}

		setConnectionHMAC(connection, requestType.getRequestMethod(),
				requestPath, contentType, requestMD5);

	}

	/**
	 * @param connection
	 * @param requestMethod
	 * @param requestPath
	 * @param contentType
	 * @param md5
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws UnsupportedEncodingException
	 * @throws ProtocolException
	 */
	public static void setConnectionHMAC(HttpURLConnection connection,
			NetworkConstants.RequestMethod requestMethod, String requestPath,
			String contentType, String md5) throws NoSuchAlgorithmException,
			InvalidKeyException, UnsupportedEncodingException,
			ProtocolException {

		/*
		 * MD5 Authentication
		 */

		// the current date of the request
		String requestDate = DefaultDateFormatUtil.getEnString(new Date());

		// The enum name, not toString, is what gets signed and set as the method.
		String requestMethodString = requestMethod.name();

		switch (requestMethod) {
		case POST:
		case PUT:
			connection.setRequestProperty("Content-MD5", md5);

			break;

		default:
			break;
		}

		// MD5 Authentication
		String canonicalString = ReaderSecurityUtil.getCanonicalString(
				requestMethodString, requestPath, requestDate, contentType,
				md5);

		// The signed canonical string uses the same date that is sent in the Date header, so the
		// server can rebuild it.
		String hash = ReaderSecurityUtil.getHashString(canonicalString
				.getBytes());

		// Must run before the connection is opened, because setRequestProperty fails on a
		// connected connection; the caller signs before any output stream is requested.
		connection.setRequestMethod(requestMethodString);
		connection.setRequestProperty("Authorization", "ATBAuth "
				+ ReaderManager.CLIENT_ACCESS_ID + ":" + hash);
		connection.setRequestProperty("Date", requestDate);
	}

	/**
	 * This serializes an exception correctly thrown or maps it to an
	 * appropriate response code
	 * 
	 * @param connection
	 *            : the HttpURLConnection
	 * @param e
	 *            : the Exception thrown
	 * @param user
	 *            : the User
	 * @param requestType
	 *            : the request's type
	 * @return a ServiceCallResponse instance
	 */
	public static ServiceCallResponse getServiceResponseFromException(
			HttpURLConnection connection, Exception e, User user,
			Object data, ServiceRequestType requestType,
			BaseServiceCallHandler serviceCallHandler) {

		ErrorMessage errorMessage = null;

		ServiceCallResponse errorResponse = new ServiceCallResponse(user,
				requestType);

		// Stays -1 when no response code can be read, e.g. the connection never got a response.
		int responseCode = -1;

		try {
			responseCode = connection.getResponseCode();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		e.printStackTrace();

		// A ServiceCallException is passed through as is, with the server code attached.
		if (e instanceof ServiceCallException) {
			errorResponse = new ServiceCallResponse(user, requestType);
			errorResponse.setServiceError((ServiceCallException) e);
			((ServiceCallException) e).setServerResCode(responseCode);
			errorResponse.setResponseCode(responseCode);
		} else {

			errorResponse = new ServiceCallResponse(user, requestType);
			errorResponse.setResponseCode(responseCode);

			InputStream errorStream = null;

			if (serviceCallHandler != null) {
				try {
					errorStream = new BufferedInputStream(
							connection.getErrorStream());

					if (errorStream != null) {

						// The error body replaces the whole response here, and the service error
						// is then set on the handler's response.
						if (requestType == ServiceRequestType.VALIDATE_VERSION) {
							// a version check hands the error body to the
							// normal response handler
							errorResponse = serviceCallHandler.handleResponse(
									errorStream, requestType, user, data);

						} else {
							errorMessage = serviceCallHandler.handleError(
									errorStream, requestType, user);

						}
					}
				} catch (Exception e1) {
				}
			}

			// The handler's error text is used only when it is non-empty; otherwise a generic
			// exception wraps the original one.
			if (errorMessage != null && errorMessage.error != null
					&& !errorMessage.error.isEmpty()) {

				// Requires a non-null user; the retry loop calls this overload only when one is
				// present.
				ServiceCallException ex = new ServiceCallException(
						user.getServiceUrl(), user.getUserId(), requestType, e,

				ServiceCallException.createServiceCode(e),
						e.getClass().toString(), errorMessage.error);

				errorResponse.setServiceError(ex);

			} else {

				ServiceCallException ex = new ServiceCallException(
						user.getServiceUrl(), user.getUserId(), requestType, e);
				errorResponse.setServiceError(ex);

			}

			errorResponse.getSeriveError().setServerResCode(responseCode);
		}

		return errorResponse;
	}

	public static ServiceCallResponse getServiceResponseFromException(
			HttpURLConnection connection, Exception e, URL url,
			Object data, ServiceRequestType requestType,
			BaseServiceCallHandler serviceCallHandler) {

		ErrorMessage errorMessage = null;

		ServiceCallResponse errorResponse = new ServiceCallResponse(null,
				requestType);

		int responseCode = -1;

		try {
			responseCode = connection.getResponseCode();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		e.printStackTrace();

		if (e instanceof ServiceCallException) {
			errorResponse = new ServiceCallResponse(null, requestType);
			errorResponse.setServiceError((ServiceCallException) e);
			((ServiceCallException) e).setServerResCode(responseCode);
			errorResponse.setResponseCode(responseCode);
		} else {

			errorResponse = new ServiceCallResponse(null, requestType);
			errorResponse.setResponseCode(responseCode);

			InputStream errorStream = null;

			if (serviceCallHandler != null) {
				try {
					errorStream = new BufferedInputStream(
							connection.getErrorStream());

					if (errorStream != null) {

						if (requestType == ServiceRequestType.VALIDATE_VERSION) {
							// a version check hands the error body to the
							// normal response handler
							errorResponse = serviceCallHandler.handleResponse(
									errorStream, requestType, null, data);

						} else {
							errorMessage = serviceCallHandler.handleError(
									errorStream, requestType, null);

						}
					}
				} catch (Exception e1) {
				}
			}

			String serverUrl = getServerUrl(url);

			if (errorMessage != null && errorMessage.error != null
					&& !errorMessage.error.isEmpty()) {

				ServiceCallException ex = new ServiceCallException(serverUrl,
						null, requestType, e,

						ServiceCallException.createServiceCode(e),
						e.getClass().toString(), errorMessage.error);

				errorResponse.setServiceError(ex);

			} else {

				ServiceCallException ex = new ServiceCallException(serverUrl,
						null, requestType, e);
				errorResponse.setServiceError(ex);

			}

			errorResponse.getSeriveError().setServerResCode(responseCode);
		}

		return errorResponse;
	}

	/**
	 * Creates the server URL out of a given URL
	 * 
	 * @param url
	 *            : the url to manipulate
	 * @return a string with the URL minus its path
	 */
	private static String getServerUrl(URL url) {

		String responseString = null;

		if (url == null) {
			return responseString;
		} else {

			// -1 means the URL has no explicit port.
			int port = url.getPort();
			responseString = url.getProtocol() + "://" + url.getHost()
					+ (port != -1 ? ":" + port : "");
		}

		return responseString;
	}

	/**
	 * Creates the request path out of a given URL
	 * 
	 * @param url
	 *            : the url to manipulate
	 * @return a string with the URL path
	 */
	private static String getRequestPath(URL url) {
		String serverUrl = getServerUrl(url);

		if (serverUrl == null) {
			return null;
		} else {
			return url.toString().substring(serverUrl.length());
		}
	}

}
