/*
 * Watches the external image store through MediaStoreObserver and turns each row into an Image,
 * whose thumbnail is fetched as a micro-kind bitmap through the service's content resolver. The
 * timestamp field is static, so every ImageObserver shares one value.
 */
package net.cybelio.android.photosync.service;

import android.graphics.Bitmap;
import android.provider.MediaStore;

public class ImageObserver extends MediaStoreObserver {
	private static long timestamp;
	
	public ImageObserver(InstantUploadService service, long timestamp) {
		super(service, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, timestamp);
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		ImageObserver.timestamp = timestamp;
	}
	
	protected Media createMedia(long id, String title, String type, String data, long date) {
		return new Image(id, title, type, data, date);
	}
	
	public class Image extends Media {
		public Image(long id, String title, String type, String data, long date) {
			super(id, title, type, data, date);
		}
		
		public Bitmap getThumbnail() {
			return MediaStore.Images.Thumbnails.getThumbnail(service.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}
	}
}
