/*
 * Finds media-store rows added after a stored point and hands each to the service as a Media,
 * oldest first. Subclasses supply the table, how the timestamp is kept and the Media type. The
 * constructor seeds the timestamp and scans at once, and each content change scans again.
 */
package net.cybelio.android.photosync.service;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

public abstract class MediaStoreObserver extends ContentObserver {
	protected InstantUploadService service;
	private static final String TAG = "ContentObserver";
	protected SharedPreferences sharedPreference;
	private Uri watchedUri;
	// The id of the last row queued at the current timestamp, so that a row added later in the
	// same second is still found. At first every row at the timestamp counts as handled.
	private long lastId = Long.MAX_VALUE;
	
	public MediaStoreObserver(InstantUploadService service, Uri watchedUri, long startTimestamp) {
		// With no handler, onChange runs on whichever thread delivers the change.
		super(null);
		this.service = service;
		this.watchedUri = watchedUri;
		sharedPreference = PreferenceManager.getDefaultSharedPreferences(service);
		// Zero means no timestamp yet; a nonzero one already kept by the subclass is not replaced
		// by startTimestamp.
		if (getTimestamp() == 0) {
			setTimestamp(startTimestamp);
		}
		// This first scan picks up media added while nothing was observing.
		onChange(false);
	}
	public Uri getWatchedUri() {
		return watchedUri;
	}
	@Override
	public void onChange(boolean selfChange) {
		Log.v(TAG, "onChange: looking for timestamp > " + getTimestamp());
		String[] columns = new String[] { BaseColumns._ID, MediaColumns.TITLE, MediaColumns.MIME_TYPE, MediaColumns.DATA, MediaColumns.DATE_ADDED };
		// Matches rows newer than the timestamp, or in the same second with a higher id. E.g.
		// timestamp 1000 and lastId 55 match rows (1000, 56) and (1001, 3) but not (1000, 55).
		Cursor cursor = service.getContentResolver().query(watchedUri, columns, MediaColumns.DATE_ADDED + " > " + getTimestamp() + " OR (" + MediaColumns.DATE_ADDED + " = ? AND " + BaseColumns._ID + " > ?)",
				new String[] { String.valueOf(getTimestamp()), String.valueOf(lastId) }, MediaColumns.DATE_ADDED + " ASC, " + BaseColumns._ID + " ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Media media = createMedia(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
					service.appendMedia(media);
					// Advanced as each row is queued, not uploaded; the ascending sort leaves the
					// newest row last.
					setTimestamp(media.dateAdded);
					lastId = media.id;
				} while (cursor.moveToNext());
				// Once per non-empty batch, after all its rows are queued.
				service.postAppendMedia();
			}
			cursor.close();
		}
	}
	
	protected abstract Media createMedia(long id, String title, String mimeType, String data, long dateAdded);
	
	public abstract long getTimestamp();
	
	public abstract void setTimestamp(long timestamp);
	
	public abstract class Media {
		public long id;
		public String title;
		public String mimeType;
		public String data;
		public long dateAdded;
		public int retry = 0;
		public Media(long id, String title, String mimeType, String data, long dateAdded) {
			this.id = id;
			this.title = title;
			this.mimeType = mimeType;
			this.data = data;
			this.dateAdded = dateAdded;
		}
		
		public abstract Bitmap getThumbnail();
	}
}
