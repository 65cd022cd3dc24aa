/*
 * Drives the settings screen and the main menu against the local server and checks their effects
 * on the rest of the app. Turning photo sync off detaches the image observer so new photos are not
 * queued. Logging out clears the token and unbinds the service, and a second sign-in gives a grid
 * that shows the new media. The menu opens the settings screen and a mail chooser.
 */
package net.cybelio.android.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import net.cybelio.android.photosync.utils.AlbumUploader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

	@Test
	public void turningSyncPhotosOffStopsNewPhotosBeingQueued() throws Exception {
		MainActivity main = signedInAndSetUp(false, false).get();
		main.findViewById(R.id.setting_button).performClick();
		assertEquals(AppPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());

		setPreference(R.string.key_bool_sync_photos, false);
		addMedia(false, "ignored.jpg", new byte[] { 1 });
		notifyMediaStore();

		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
		assertTrue(service.getUploadQueue().isEmpty());
	}

	@Test
	public void loggingOutForgetsTheTokenAndBringsTheSignInScreenBack() throws Exception {
		ActivityController<MainActivity> main = signedInAndSetUp(false, false);
		main.pause();
		AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
		Preference logout = settings.findPreference(app.getString(R.string.key_void_logout));
		assertEquals("Log out alice", logout.getTitle().toString());

		logout.getOnPreferenceClickListener().onPreferenceClick(logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(AlbumUploader.getInstance(app).isLogined());
		assertTrue(settings.isFinishing());
		// After resume the sign-in button is back and no service connection stays bound.
		main.resume();
		assertNotNull(main.get().findViewById(R.id.button01));
		idle();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// The service now holds back uploads as not signed in, without telling the user (0x10).
		addMedia(false, "later.jpg", new byte[] { 1 });
		notifyMediaStore();
		Thread.sleep(300);
		assertEquals(1, service.getUploadQueue().size());
	}

	@Test
	public void signingInAgainShowsNewMediaInTheNewGrid() throws Exception {
		ActivityController<MainActivity> main = signedInAndSetUp(false, false);
		addMedia(false, "before.jpg", new byte[] { 1 });
		notifyMediaStore();
		idle();
		waitFor(() -> main.get().findViewById(R.id.textview_queue_empty).getVisibility() == View.VISIBLE);
		AlbumUploader.getInstance(app).logout();
		main.pause().resume();
		signIn(main, "alice");

		// Auto upload is off so the new file stays queued and its cell can be counted.
		setPreference(R.string.key_bool_auto_upload, false);
		addMedia(false, "after.jpg", new byte[] { 1 });
		notifyMediaStore();
		idle();
		assertEquals(1, ((GridView) main.get().findViewById(R.id.gridview)).getCount());
	}

	@Test
	public void theMenuOpensPreferencesAndSendMail() throws Exception {
		MainActivity main = signedInAndSetUp(false, false).get();

		shadowOf(main).clickMenuItem(R.id.perferences);
		assertEquals(AppPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Send mail wraps a mailto intent inside a chooser, so the scheme is read from the wrapped
		// intent.
		shadowOf(main).clickMenuItem(R.id.send_mail);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("mailto", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
	}
}
