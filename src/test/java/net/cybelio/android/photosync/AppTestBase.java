package net.cybelio.android.photosync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.cybelio.android.photosync.service.InstantUploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import photoserver.PhotoServer;

/**
 * Starts the stand-in photo server, points the app at it, and walks the app's own screens the
 * way a user does. The media store is a provider on the media authority, as a device has. Photos
 * are decoded and encoded for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// The observers keep their timestamps in static fields, and setup may store the current time,
	// so each row is newer than both.
	protected static long lastDateAdded;

	protected Application app;
	protected PhotoServer server;
	protected File serverFolder;
	protected InstantUploadService service;
	protected MediaStoreProvider mediaStore;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		serverFolder = temp.newFolder("server");
		server = new PhotoServer(0, serverFolder);
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("server_url", "http://127.0.0.1:" + server.getPort()).commit();
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		service = Robolectric.setupService(InstantUploadService.class);
		service.getUploadQueue().clear();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, InstantUploadService.class), service.onBind(null));
	}

	@After
	public void stopServer() {
		server.stop();
		mediaStore.shutdown();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Signs in from the sign-in screen's button through the web view, as user. */
	protected void signIn(ActivityController<MainActivity> main, String user) throws Exception {
		main.get().findViewById(R.id.button01).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.wv);
		String page = signInPage(shadowOf(webView).getLastLoadedUrl(), user);
		((JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Methods")).getHTML(page);
		assertTrue(web.isFinishing());
		shadowOf(main.get()).receiveResult(intent, shadowOf(web).getResultCode(), null);
		idle();
	}

	/** What the web view shows once the user signs in on the server's authorize page. */
	protected static String signInPage(String authorizeUrl, String user) throws Exception {
		String token = Uri.parse(authorizeUrl).getQueryParameter("oauth_token");
		HttpURLConnection conn = (HttpURLConnection) new URL(authorizeUrl).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("oauth_token=" + token + "&username=" + URLEncoder.encode(user, "UTF-8")).getBytes("UTF-8"));
		}
		return new String(conn.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Starts the app, signs in and finishes setup with the given album permission. */
	protected ActivityController<MainActivity> signedInAndSetUp(boolean albumPublic, boolean resize) throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		signIn(main, "alice");
		Intent setup = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
		activity.findViewById(albumPublic ? R.id.album_default_public : R.id.album_default_private).performClick();
		activity.findViewById(R.id.setup_next).performClick();
		if (resize) {
			activity.findViewById(R.id.upload_resize).performClick();
		}
		activity.findViewById(R.id.setup_finish).performClick();
		shadowOf(main.get()).receiveResult(setup, shadowOf(activity).getResultCode(), null);
		idle();
		return main;
	}

	/** Changes a checkbox on the settings screen, as the user does there. */
	protected void setPreference(int key, boolean value) {
		AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
		((CheckBoxPreference) settings.findPreference(app.getString(key))).setChecked(value);
		idle();
	}

	/** Puts a file in the media store as a new row, and tells the observers as the system does. */
	protected File addMedia(boolean video, String title, byte[] bytes) throws Exception {
		File file = temp.newFile(title);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.TITLE, title);
		row.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		lastDateAdded = Math.max(lastDateAdded + 1, System.currentTimeMillis() / 1000 + 1);
		row.put(MediaStore.MediaColumns.DATE_ADDED, lastDateAdded);
		Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		mediaStore.insert(uri, row);
		return file;
	}

	protected void notifyMediaStore() {
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		app.getContentResolver().notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
	}

	/** The server's index of what it keeps: file, user, album, permission, kind, title. */
	protected List<String> serverIndex() throws Exception {
		File index = new File(serverFolder, "index.tsv");
		return index.exists() ? Files.readAllLines(index.toPath()) : Collections.<String>emptyList();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The media store's images and videos tables, answering the observers' own queries. */
	public static class MediaStoreProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			for (String table : new String[] { "images", "video" }) {
				db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, title TEXT, mime_type TEXT, _data TEXT, date_added INTEGER)");
			}
			return true;
		}

		private static String table(Uri uri) {
			return uri.getPathSegments().contains("images") ? "images" : "video";
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return db.query(table(uri), columns, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
		}

		@Override
		public void shutdown() {
			db.close();
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
