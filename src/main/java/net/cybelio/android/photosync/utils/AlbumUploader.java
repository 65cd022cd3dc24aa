/*
 * Sign-in runs in two calls on one held consumer: getAuthUrl leaves a request token on it, and
 * access trades that token and the user's verifier for an access token pair written to
 * preferences. Every later request goes through send, which signs with a fresh signer built from
 * the stored pair rather than from the held consumer. upload resolves albumId through
 * reloadUserInfo on first use, then posts the body. While a request runs, its connection sits in a
 * volatile field so that stopRequest, called from another thread, can disconnect it.
 */
package net.cybelio.android.photosync.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.cybelio.android.photosync.R;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the photo server: the OAuth 1.0a sign-in, the account and the album that uploads go
 * to, and the photo and video uploads, signed with the access token kept in the default
 * SharedPreferences.
 */
public class AlbumUploader {
	private static final String TAG = "AlbumUploader";
	/**
	 * The sign-in consumer built in reset and each request's signer in send both use this key and
	 * secret.
	 */
	private static final String CONSUMER_KEY = "photosync";
	private static final String CONSUMER_SECRET = "photosync-secret";
	/**
	 * Used only while the server_url preference is unset. send reads the preference on each
	 * request, but the OAuth endpoints take a new URL only at the next reset.
	 */
	private static final String DEFAULT_SERVER_URL = "http://emma.cybelio.cc";
	// A resized photo fits in a square of this many pixels.
	private static final int RESIZED_PHOTO_SIZE = 1024;

	/**
	 * Held for the whole process and replaced only when getInstance sees a different application
	 * context.
	 */
	private static AlbumUploader instance;

	private final Context context;
	private final SharedPreferences sharedPreferences;
	/**
	 * Carries the request token from getAuthUrl to access, so reset between those two calls loses
	 * the pending sign-in.
	 */
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	/**
	 * Null until reloadUserInfo finds or creates the album, and set back to null by logout so the
	 * next upload looks it up again.
	 */
	private String albumId;
	private UploadingProgressListener uploadingProgressListener;
	/**
	 * Volatile so that stopRequest on another thread sees the connection send has just opened.
	 */
	private volatile HttpURLConnection connection;

	private AlbumUploader(Context context) {
		this.context = context;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Runs here so that consumer and provider exist before the first getAuthUrl.
		reset();
	}

	public static synchronized AlbumUploader getInstance(Context context) {
		// The instance is keyed on the application context, so callers passing an activity still
		// share one instance for the app.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new AlbumUploader(context.getApplicationContext());
		}
		return instance;
	}

	public String serverUrl() {
		return sharedPreferences.getString("server_url", DEFAULT_SERVER_URL);
	}

	/**
	 * Drops the pending request token, so that getAuthUrl starts the sign-in again.
	 */
	public void reset() {
		String url = serverUrl();
		consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		provider = new DefaultOAuthProvider(url + "/oauth/request_token", url + "/oauth/access_token",
				url + "/oauth/authorize");
	}

	/**
	 * Fetches a request token and returns the server's authorize address for it.
	 */
	public String getAuthUrl() throws ConnectionException, UnknownException, ClientErrorException {
		try {
			// OUT_OF_BAND asks for no callback redirect, so the user carries the verifier back by
			// hand. The returned address is the authorize endpoint with the request token
			// attached.
			return provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
		} catch (OAuthCommunicationException e) {
			throw new ConnectionException(e);
		} catch (OAuthNotAuthorizedException e) {
			throw new ClientErrorException(e.getResponseBody());
		} catch (OAuthException e) {
			throw new UnknownException(e.toString());
		}
	}

	/**
	 * Trades the request token and the verifier for the access token, and stores it with the
	 * account's user name.
	 */
	public void access(String verifier) throws OAuthMessageSignerException, OAuthNotAuthorizedException,
			OAuthExpectationFailedException, OAuthCommunicationException, ConnectionException,
			UnknownException, ClientErrorException {
		// Needs the request token that getAuthUrl left on this same consumer. Signpost failures
		// from this call propagate unwrapped.
		provider.retrieveAccessToken(consumer, verifier);
		// Committed before readAccount because send signs with the pair read back from
		// preferences, not with the consumer.
		sharedPreferences.edit()
				.putString(context.getString(R.string.key_string_oauth_token), consumer.getToken())
				.putString(context.getString(R.string.key_string_oauth_token_secret), consumer.getTokenSecret())
				.commit();
		readAccount();
	}

	public boolean isLogined() {
		// Counts as signed in only when both halves of the pair are stored.
		return sharedPreferences.getString(context.getString(R.string.key_string_oauth_token), null) != null
				&& sharedPreferences.getString(context.getString(R.string.key_string_oauth_token_secret), null) != null;
	}

	public void logout() {
		sharedPreferences.edit()
				.remove(context.getString(R.string.key_string_oauth_token))
				.remove(context.getString(R.string.key_string_oauth_token_secret))
				.remove(context.getString(R.string.key_string_username))
				.commit();
		// Cleared together with the token, since the album belongs to the account that was signed
		// in.
		albumId = null;
		reset();
	}

	/**
	 * Reads the account's name, and makes sure that the album that uploads go to exists, created
	 * public or private after key_bool_album_public.
	 */
	public void reloadUserInfo() throws ConnectionException, ClientErrorException, UnknownException {
		String title = context.getString(R.string.app_name);
		try {
			// The first album whose title exactly equals the app name wins, so a later duplicate
			// title is never used.
			JSONArray albums = readAccount().getJSONArray("albums");
			for (int i = 0; i < albums.length(); i++) {
				if (title.equals(albums.getJSONObject(i).getString("title"))) {
					albumId = albums.getJSONObject(i).getString("id");
					return;
				}
			}
			boolean albumPublic = sharedPreferences.getBoolean(context.getString(R.string.key_bool_album_public), false);
			// Reached only when no album matched. A non-2xx answer that is not a 4xx makes send
			// return null, which json turns into UnknownException.
			albumId = json(send("POST", "/api/albums?title=" + URLEncoder.encode(title, "UTF-8") + "&public=" + albumPublic,
					null, 0)).getString("id");
		} catch (JSONException e) {
			throw new UnknownException(e.toString());
		} catch (IOException e) {
			throw new UnknownException(e.toString());
		}
	}

	private JSONObject readAccount() throws ConnectionException, ClientErrorException, UnknownException {
		JSONObject account = json(send("GET", "/api/account", null, 0));
		sharedPreferences.edit()
				.putString(context.getString(R.string.key_string_username), account.optString("username"))
				.commit();
		return account;
	}

	/**
	 * Sends the photo, or with resize a JPEG of it scaled down to fit RESIZED_PHOTO_SIZE, and
	 * returns whether the server took it.
	 */
	public boolean uploadPhoto(String path, String title, boolean resize) throws DecodeFailedException,
			ConnectionException, ClientErrorException, UnknownException, IOException {
		if (!resize) {
			// Streams the file's own bytes unchanged.
			return uploadFile("photos", path, title);
		}
		// Decodes the whole image into memory. A file that is not an image, such as video bytes,
		// yields null.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			throw new DecodeFailedException();
		}
		// Shrinks the longer side to at most 1024 and never enlarges. For example, 4000x3000 gives
		// 1024/4000 = 0.256 and a 1024x768 result, while 800x600 gives 1.28, capped at 1, and
		// keeps its size but is still re-encoded as JPEG.
		float scale = Math.min(1f, (float) RESIZED_PHOTO_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		resized.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
		// The length passed here is the exact JPEG byte count that send's fixed-length mode needs.
		return upload("photos", title, new ByteArrayInputStream(jpeg.toByteArray()), jpeg.size());
	}

	public boolean uploadVideo(String path, String title) throws ConnectionException, ClientErrorException,
			UnknownException, IOException {
		return uploadFile("videos", path, title);
	}

	private boolean uploadFile(String kind, String path, String title) throws ConnectionException,
			ClientErrorException, UnknownException, IOException {
		InputStream in = new FileInputStream(path);
		try {
			// The file's current length must equal the bytes read, or the fixed-length stream in
			// send fails.
			return upload(kind, title, in, new File(path).length());
		} finally {
			// Closed even when the upload throws.
			in.close();
		}
	}

	private boolean upload(String kind, String title, InputStream body, long length) throws ConnectionException,
			ClientErrorException, UnknownException, IOException {
		if (albumId == null) {
			// The first upload after sign-in or logout may cost two extra requests: one to read
			// the account and one to create the album.
			reloadUserInfo();
		}
		// True only for a 2xx answer. A 4xx has already thrown, and any other code gives false.
		return send("POST", "/api/albums/" + albumId + "/" + kind + "?title=" + URLEncoder.encode(title, "UTF-8"),
				body, length) != null;
	}

	/**
	 * Sends a signed request and returns the answer of a 2xx, or null for any other but a 4xx,
	 * which throws the server's message as ClientErrorException.
	 */
	private String send(String method, String path, InputStream body, long length) throws ConnectionException,
			ClientErrorException, UnknownException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl() + path).openConnection();
			// Published before any network I/O so stopRequest can abort even the signing and body
			// phases.
			connection = conn;
			conn.setRequestMethod(method);
			// A new signer per call picks up the current stored pair. Both halves are null when
			// signed out, in which case the request is sent with only the consumer key.
			OAuthConsumer signer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
			signer.setTokenWithSecret(
					sharedPreferences.getString(context.getString(R.string.key_string_oauth_token), null),
					sharedPreferences.getString(context.getString(R.string.key_string_oauth_token_secret), null));
			// Signing must come before the body is written, because it sets the request's
			// Authorization header.
			signer.sign(conn);
			if (body != null) {
				conn.setDoOutput(true);
				// The length must match what body yields exactly; a mismatch raises IOException,
				// surfaced as ConnectionException.
				conn.setFixedLengthStreamingMode(length);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = conn.getOutputStream();
				byte[] buffer = new byte[8192];
				long bytes = 0;
				// Each read returns at most 8192 bytes, so 20000 bytes take at least three
				// reports, for example 8192, 16384 and then 20000, the last equal to length.
				for (int n; (n = body.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					bytes += n;
					if (uploadingProgressListener != null) {
						uploadingProgressListener.onFileUploadingProgressChanged(bytes, length);
					}
				}
				out.close();
			}
			int code = conn.getResponseCode();
			// Codes from 400 up are read from the error stream, which can be null; the loop's null
			// guard then leaves the answer empty.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; in != null && (n = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, n);
			}
			conn.disconnect();
			Log.v(TAG, path + ": " + code);
			if (code >= 400 && code < 500) {
				// Every 4xx, such as a refused token, throws with the server's body as the
				// message.
				throw new ClientErrorException(answer.toString("UTF-8"));
			}
			// For example, 201 returns the body, while 302 or 500 return null.
			return code / 100 == 2 ? answer.toString("UTF-8") : null;
		} catch (IOException e) {
			// This also covers the IOException raised when stopRequest disconnects mid-transfer.
			throw new ConnectionException(e);
		} catch (OAuthException e) {
			throw new UnknownException(e.toString());
		} finally {
			// Cleared whether the call returns or throws, so a later stopRequest finds nothing to
			// abort.
			connection = null;
		}
	}

	private static JSONObject json(String answer) throws UnknownException {
		// send returns null for any answer that is neither 2xx nor 4xx.
		if (answer == null) {
			throw new UnknownException("the server gave no answer");
		}
		try {
			return new JSONObject(answer);
		} catch (JSONException e) {
			throw new UnknownException(e.toString());
		}
	}

	/**
	 * Aborts the request under way, if any.
	 */
	public void stopRequest() {
		// Read once into a local, because send may clear the field between the check and the
		// disconnect.
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	public void registerUploadingProgressListener(UploadingProgressListener listener) {
		// Only one listener is kept; a new one replaces the old, and null stops reports.
		uploadingProgressListener = listener;
	}

	public interface UploadingProgressListener {
		/**
		 * Called on the uploading thread after each chunk, with the running total and the declared
		 * length.
		 */
		public abstract void onFileUploadingProgressChanged(long bytes, long totalBytes);
	}

	/** The server cannot be reached. */
	public static class ConnectionException extends Exception {
		public ConnectionException(Throwable cause) {
			super(cause);
		}
	}

	/** The server refused the request; the message is its own. */
	public static class ClientErrorException extends Exception {
		public ClientErrorException(String message) {
			super(message);
		}
	}

	/** Any other unexpected answer. */
	public static class UnknownException extends Exception {
		public UnknownException(String message) {
			super(message);
		}
	}

	/** The photo to resize could not be decoded. */
	public static class DecodeFailedException extends Exception {
	}
}
