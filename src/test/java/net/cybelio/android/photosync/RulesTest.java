/*
 * Runs the signed-in app against the local server and checks when uploads pause and why. It covers
 * the Wi-Fi and battery rules, how the queue screen caps and counts its cells, and the thumbnail
 * race in a recycled grid cell. The uploader's refusal and decode paths come last. Each test
 * starts from signedInAndSetUp and drives the app's screens and system broadcasts, then reads back
 * the pause message, the grid, the progress bar or the service's queue.
 */
package net.cybelio.android.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.cybelio.android.photosync.service.ImageObserver;
import net.cybelio.android.photosync.service.MediaStoreObserver;
import net.cybelio.android.photosync.utils.AlbumUploader;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The suspend reasons, the queue screen's limits, and the uploader's error paths. */
public class RulesTest extends AppTestBase {

	private String pauseMessage(MainActivity main) {
		return text(main, R.id.textview_pause_message);
	}

	@Test
	public void onlyOnWifiSuspendsWithoutWifiAndAWifiConnectionResumes() throws Exception {
		MainActivity main = signedInAndSetUp(false, false).get();
		setPreference(R.string.key_bool_upload_only_wifi, true);
		assertEquals("Upload paused: waiting for Wi-Fi", pauseMessage(main));
		main.findViewById(R.id.pause_button).performClick();
		idle();
		assertEquals("Upload paused: waiting for Wi-Fi, paused by you", pauseMessage(main));

		main.findViewById(R.id.resume_button).performClick();
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.textview_pause_message).getVisibility());

		// Resume cleared every reason; the next reload finds no Wi-Fi again, and Wi-Fi resumes.
		setPreference(R.string.key_bool_upload_resize, true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.textview_pause_message).getVisibility());
		// A connected Wi-Fi network info delivered in the network state broadcast is enough to
		// lift the Wi-Fi reason.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.textview_pause_message).getVisibility());
	}

	@Test
	public void lowBatterySuspendsOnlyWhenUnpluggedAndWithTheLimitOn() throws Exception {
		MainActivity main = signedInAndSetUp(false, false).get();
		Intent low = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30)
				.putExtra(BatteryManager.EXTRA_SCALE, 200)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		setPreference(R.string.key_bool_upload_battery_limit, true);
		app.sendBroadcast(low);
		idle();
		assertEquals("Upload paused: battery low", pauseMessage(main));

		// The same reading with AC power plugged in must clear the battery reason.
		app.sendBroadcast(new Intent(low).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.textview_pause_message).getVisibility());
	}

	@Test
	public void autoUploadOffHoldsTheQueueThatShowsFortyEightAndTheRestAsMore() throws Exception {
		MainActivity main = signedInAndSetUp(false, false).get();
		setPreference(R.string.key_bool_auto_upload, false);
		for (int i = 0; i < 50; i++) {
			addMedia(false, "held" + i + ".jpg", new byte[] { 1 });
		}
		notifyMediaStore();
		// Runs the main looper one second ahead so that delayed queue and grid updates fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("Uploading 50 files", text(main, R.id.textview_progress_message));
		// 50 queued minus the 48 cells shown leaves the "+2 more" label.
		assertEquals("+2 more", text(main, R.id.morepics));
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		assertEquals(48, grid.getAdapter().getCount());
		main.findViewById(R.id.resume_button).performClick();
		idle();
		assertEquals("Upload paused: auto upload is off", pauseMessage(main));
		// All 50 stay queued, because resuming with auto upload off sends nothing.
		assertEquals(50, service.getUploadQueue().size());

		// Half of the first file sent shows level 3 of the upload pie on the first cell.
		main.onFileUploadingProgressChanged(50, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, ((ImageView) grid.getChildAt(0)).getDrawable().getLevel());
	}

	@Test
	public void mediaArrivingMidBatchRaisesTheBarSoTheBatchEndsWithTheLastFile() throws Exception {
		MainActivity main = signedInAndSetUp(false, false).get();
		setPreference(R.string.key_bool_auto_upload, false);
		addMedia(false, "a.jpg", new byte[] { 1 });
		addMedia(false, "b.jpg", new byte[] { 1 });
		notifyMediaStore();
		idle();
		main.onUploadComplete(service.getUploadQueue().poll());
		addMedia(false, "c.jpg", new byte[] { 1 });
		notifyMediaStore();
		idle();
		main.onUploadComplete(service.getUploadQueue().poll());

		ProgressBar bar = (ProgressBar) main.findViewById(R.id.progressbar);
		assertEquals(2, bar.getProgress());
		assertEquals(3, bar.getMax());
		assertEquals(View.VISIBLE, main.findViewById(R.id.gridview).getVisibility());
	}

	@Test
	public void aRecycledCellShowsItsNewThumbnailEvenWhenTheOldOneEndsLater() throws Exception {
		MainActivity main = signedInAndSetUp(false, false).get();
		CompletableFuture<Void> started = new CompletableFuture<Void>(), slow = new CompletableFuture<Void>();
		MediaStoreObserver observer = new ImageObserver(service, 0);
		MediaStoreObserver.Media old = observer.new Media(1, "old", "image/jpeg", "old", 1) {
			public Bitmap getThumbnail() {
				started.complete(null);
				slow.join();
				return thumbnail(Color.RED);
			}
		};
		MediaStoreObserver.Media fresh = observer.new Media(2, "new", "image/jpeg", "new", 2) {
			public Bitmap getThumbnail() {
				return thumbnail(Color.BLUE);
			}
		};
		ImageGridAdapter adapter = new ImageGridAdapter(Arrays.asList(old, fresh), main, 0);
		View cell = adapter.getView(0, null, null);
		// Waits until the old load has really begun, so the cell is reused while that load is
		// still pending.
		started.join();
		adapter.getView(1, cell, null);
		waitFor(() -> centre(cell) == Color.BLUE);

		slow.complete(null);
		// Gives the released old load time to finish and post its result before the final check.
		Thread.sleep(300);
		idle();
		assertEquals(Color.BLUE, centre(cell));
	}

	/**
	 * A solid 8x8 bitmap, so any pixel identifies which load painted the cell.
	 */
	private static Bitmap thumbnail(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static int centre(View cell) {
		// Reads the cell's background bitmap at its centre, since the adapter shows thumbnails as
		// the view's background.
		Bitmap bitmap = ((BitmapDrawable) cell.getBackground()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void aServerRefusalSuspendsAndToastsTheServersMessage() throws Exception {
		MainActivity main = signedInAndSetUp(false, false).get();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.key_string_oauth_token), "revoked").commit();
		addMedia(false, "refused.jpg", new byte[] { 1 });
		notifyMediaStore();

		waitFor(() -> main.findViewById(R.id.textview_pause_message).getVisibility() == View.VISIBLE);
		assertEquals("Upload paused: the server refused the upload", pauseMessage(main));
		assertEquals("Unknown access token, please sign in again", ShadowToast.getTextOfLatestToast());
		assertEquals(1, service.getUploadQueue().size());
	}

	@Test
	public void theUploaderReportsProgressAndRefusesAPhotoItCannotDecode() throws Exception {
		signedInAndSetUp(false, false);
		AlbumUploader uploader = AlbumUploader.getInstance(app);
		List<Long> progress = new ArrayList<Long>();
		uploader.registerUploadingProgressListener((bytes, total) -> progress.add(total - bytes));
		File video = new File(temp.getRoot(), "long.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(new byte[20000]);
		}
		assertTrue(uploader.uploadVideo(video.getPath(), "long.mp4"));
		assertTrue(progress.size() > 1);
		assertEquals(0L, (long) progress.get(progress.size() - 1));

		try {
			// The all-zero file cannot be decoded as an image, so the resize path throws before
			// any request is made.
			uploader.uploadPhoto(video.getPath(), "long.mp4", true);
			fail();
		} catch (AlbumUploader.DecodeFailedException expected) {
		}
	}
}
