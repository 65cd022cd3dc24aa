/*
 * Robolectric tests of signing in from MainActivity's button through the web authorize page. A
 * successful sign-in saves the OAuth token, its secret and the user name in the default shared
 * preferences, then asks for SetupActivity. An empty user name leaves the uploader signed out and
 * reloads the authorize page with a different token. A stopped server gives a toast and starts no
 * activity. Each test builds a fresh MainActivity and uses the inherited app, server and helpers.
 */
package net.cybelio.android.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import net.cybelio.android.photosync.utils.AlbumUploader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

	@Test
	public void signingInStoresTheTokenAndTheUserNameThenOpensSetup() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The sign-in button is on screen before signing in; after it, the same activity shows the
		// grid instead.
		assertNotNull(main.get().findViewById(R.id.button01));

		signIn(main, "alice");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertNotNull(prefs.getString(app.getString(R.string.key_string_oauth_token), null));
		assertNotNull(prefs.getString(app.getString(R.string.key_string_oauth_token_secret), null));
		assertEquals("alice", prefs.getString(app.getString(R.string.key_string_username), null));
		// The main screen is bound to the service, which is not configured yet.
		assertNotNull(main.get().findViewById(R.id.gridview));
		// The activity MainActivity asked to start for a result must be SetupActivity, since the
		// service still has no album.
		assertEquals(SetupActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aFailedSignInReloadsTheAuthorizePageWithANewToken() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.button01).performClick();
		// The intent the button started for a result is fed to a WebViewActivity built here, so
		// the WebView's first URL can be read and compared later.
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) web.findViewById(R.id.wv);
		String first = shadowOf(webView).getLastLoadedUrl();

		String page = signInPage(first, "");
		assertTrue(page.contains("<div class=\"error\">"));
		((JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Methods")).getHTML(page);

		// The error page is handed to the page's Methods bridge, as the WebView would. The
		// activity must then stay open, load a new authorize URL with a fresh token, and leave the
		// uploader signed out.
		assertFalse(web.isFinishing());
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/oauth/authorize?oauth_token="));
		assertNotEquals(first, shadowOf(webView).getLastLoadedUrl());
		assertFalse(AlbumUploader.getInstance(app).isLogined());

		// Only the server's pages load where a page can call the app's Methods.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, first));
		// Returning true keeps the WebView from loading a foreign host itself. The next lines
		// check that an activity started straight with such a url loads nothing.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/"));
		web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "http://other.example/")).setup().get();
		assertNull(shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
	}

	@Test
	public void noServerGivesTheFailedToConnectToast() {
		// The server is stopped before the activity is built, so the button's first request cannot
		// connect.
		server.stop();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.button01).performClick();

		assertEquals(app.getString(R.string.toast_failed_to_connect), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
	}
}
