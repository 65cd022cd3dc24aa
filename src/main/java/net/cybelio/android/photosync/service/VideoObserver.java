/*
 * Watches the external video table and wraps its rows as Video items. The timestamp lives in a
 * static field shared by every VideoObserver, so a new observer continues from the old one's point
 * rather than its start value.
 */
package net.cybelio.android.photosync.service;

import android.graphics.Bitmap;
import android.provider.MediaStore;

public class VideoObserver extends MediaStoreObserver {
	
	private static long timestamp;

	public VideoObserver(InstantUploadService service, long startTimestamp) {
		super(service, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, startTimestamp);
	}
	
	@Override
	public long getTimestamp() {
		return timestamp;
	}
	
	@Override
	public void setTimestamp(long timestamp) {
		VideoObserver.timestamp = timestamp;
	}

	@Override
	protected Media createMedia(long id, String title, String mimeType, String data, long dateAdded) {
		return new Video(id, title, mimeType, data, dateAdded);
	}
	
	public class Video extends Media {
		public Video(long id, String title, String mimeType, String data, long dateAdded) {
			super(id, title, mimeType, data, dateAdded);
		}

		@Override
		public Bitmap getThumbnail() {
			// Looks up the small thumbnail by the row id stored in the Media.
			return MediaStore.Video.Thumbnails.getThumbnail(service.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		}
	}
}
