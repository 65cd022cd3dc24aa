/*
 * Robolectric tests of the upload path after sign-in and setup. Photos and videos added to the
 * media store are queued by the service and sent to the test photo server. The lines the server
 * lists for each upload are then checked. The tests cover the album permission chosen at setup,
 * upload order, photo resizing, the saved timestamps, pausing and resuming the queue, and a photo
 * deleted before its turn. They use the inherited app, service and serverFolder and helpers such
 * as signedInAndSetUp, addMedia, notifyMediaStore, idle and waitFor.
 */
package net.cybelio.android.photosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class UploadTest extends AppTestBase {

	/**
	 * Fills a bitmap of the given size with one color and returns it JPEG-compressed at quality
	 * 90. The tests thus get real image bytes whose size can be decoded again after upload.
	 */
	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void setupCreatesTheAlbumWithTheChosenPermission() throws Exception {
		// The checks below show this setup chose a public album.
		signedInAndSetUp(true, false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean(app.getString(R.string.key_bool_initialized), false));
		assertTrue(prefs.getBoolean(app.getString(R.string.key_bool_album_public), false));
		assertTrue(service.isConfigReady());

		addMedia(false, "first.jpg", jpeg(40, 30));
		notifyMediaStore();
		waitFor(() -> service.getUploadQueue().isEmpty());
		// An index line holds the stored file name, user, album title, permission, kind and title,
		// joined by tabs. The stored name differs on each run, so only the rest is matched.
		assertTrue(serverIndex().get(0).contains("\talice\tPhotoSync\tpublic\tphoto\tfirst.jpg"));
	}

	@Test
	public void newPhotosAndVideosArriveOnTheServerInOrderAndTheQueueScreenCountsDown() throws Exception {
		ActivityController<MainActivity> main = signedInAndSetUp(false, true);
		MainActivity activity = main.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_queue_empty).getVisibility());

		addMedia(false, "big.jpg", jpeg(2048, 1536));
		addMedia(false, "small.jpg", jpeg(64, 48));
		File video = addMedia(true, "clip.mp4", "not really a video".getBytes("UTF-8"));
		notifyMediaStore();
		// The two photos' onNewMedia come first; the uploads' own events may follow them.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gridview).getVisibility());
		// After only two tasks the screen has been told of the two photos, so the count reads 2
		// though three files were added.
		assertEquals("Uploading 2 files", text(activity, R.id.textview_progress_message));

		waitFor(() -> activity.findViewById(R.id.textview_queue_empty).getVisibility() == View.VISIBLE);
		List<String> index = serverIndex();
		assertEquals(3, index.size());
		// The index lists uploads in arrival order, so the three entries show photos first, in the
		// order added, then the video.
		assertTrue(index.get(0).endsWith("\tprivate\tphoto\tbig.jpg"));
		assertTrue(index.get(1).endsWith("\tphoto\tsmall.jpg"));
		assertTrue(index.get(2).endsWith("\tvideo\tclip.mp4"));
		// The resized photo is a real, smaller JPEG; the video's bytes are kept as they were.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// The first field of the index line names the file under serverFolder. With
		// inJustDecodeBounds set, only the size is read and no pixels are loaded.
		BitmapFactory.decodeFile(new File(serverFolder, index.get(0).split("\t")[0]).getPath(), bounds);
		// The 2048 by 1536 photo arrives as 1024 by 768, half on each side, keeping its 4:3 shape.
		assertEquals(1024, bounds.outWidth);
		assertEquals(768, bounds.outHeight);
		assertEquals(video.length(), new File(serverFolder, index.get(2).split("\t")[0]).length());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		long photoTimestamp = prefs.getLong(app.getString(R.string.key_long_image_timestamp), 0);
		// Both saved timestamps are compared in seconds. The photo's is past the current second,
		// and the video's is larger still, since the video was added last.
		assertTrue(photoTimestamp > System.currentTimeMillis() / 1000);
		assertTrue(prefs.getLong(app.getString(R.string.key_long_video_timestamp), 0) > photoTimestamp);

		// A second notification with nothing new must leave the queue empty and the server at
		// three entries.
		notifyMediaStore();
		idle();
		assertTrue(service.getUploadQueue().isEmpty());
		assertEquals(3, serverIndex().size());
	}

	@Test
	public void pauseHoldsTheQueueUntilResume() throws Exception {
		MainActivity activity = signedInAndSetUp(false, false).get();
		addMedia(false, "one.jpg", jpeg(40, 30));
		addMedia(false, "two.jpg", jpeg(40, 30));
		notifyMediaStore();
		idle();
		activity.findViewById(R.id.pause_button).performClick();
		idle();
		waitFor(() -> activity.findViewById(R.id.resume_button).getVisibility() == View.VISIBLE);
		assertEquals("Upload paused: paused by you", text(activity, R.id.textview_pause_message));
		addMedia(false, "three.jpg", jpeg(40, 30));
		notifyMediaStore();
		// The 300 ms wait gives a paused queue the chance to send three.jpg if pausing did not
		// hold it.
		Thread.sleep(300);
		idle();
		assertEquals("three.jpg", service.getUploadQueue().getLast().title);
		assertFalse(serverIndex().toString().contains("three.jpg"));
		// Four comes in the same second as three, after three was found.
		lastDateAdded--;
		addMedia(false, "four.jpg", jpeg(40, 30));
		notifyMediaStore();
		idle();
		// The queue must still take four.jpg, though its date equals one already reached.
		assertEquals("four.jpg", service.getUploadQueue().getLast().title);

		activity.findViewById(R.id.resume_button).performClick();
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.textview_pause_message).getVisibility());
		waitFor(() -> service.getUploadQueue().isEmpty());
		List<String> index = serverIndex();
		// Three and four go up last, in the order they were found.
		assertTrue(index.get(index.size() - 2).endsWith("\tthree.jpg"));
		assertTrue(index.get(index.size() - 1).endsWith("\tfour.jpg"));
	}

	@Test
	public void aPhotoDeletedBeforeItsUploadIsDroppedAndTheNextGoesUp() throws Exception {
		signedInAndSetUp(false, false);
		// gone.jpg's file is deleted right after it is added and before the media store is
		// notified, so only kept.jpg should reach the server.
		addMedia(false, "gone.jpg", jpeg(40, 30)).delete();
		addMedia(false, "kept.jpg", jpeg(40, 30));
		notifyMediaStore();
		waitFor(() -> service.getUploadQueue().isEmpty());
		assertEquals(1, serverIndex().size());
		assertTrue(serverIndex().get(0).endsWith("\tkept.jpg"));
	}
}
