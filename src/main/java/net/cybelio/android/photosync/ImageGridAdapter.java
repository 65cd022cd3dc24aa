/*
 * Adapter for a grid of at most 48 square thumbnails, each drawn over a drop shadow and sized from
 * the screen density. Each cell view loads its thumbnail on a background thread. It then posts the
 * composed bitmap back through a Handler and sets it as the view's background. The cell at
 * position 0 also shows a loading drawable. Its level follows the fraction set through
 * updatePercentage, which reaches that cell through the shared processingView field.
 */
package net.cybelio.android.photosync;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import net.cybelio.android.photosync.service.MediaStoreObserver.Media;

public class ImageGridAdapter extends BaseAdapter {

	private static final String TAG = "ImageGridAdapter";

	/**
	 * getCount never reports more than this, however many media the list holds.
	 */
	public static final int MAX_THUMBNAILS = 48;
	private static final int MAX_LOADING_LEVEL = 8;

	private static final float VIEW_SIZE_IN_DP = 68;
	private static final float IMAGE_SIZE_IN_DP = 57;

	private final int viewSizeInPixels;
	private final int imageSizeInPixels;
	private final float viewImageDiff;
	private final float scale;

	private final Bitmap shadowBitmap;
	private final Bitmap placeholderWithShadowBitmap;
	private final BitmapDrawable placeholderWithShadowDrawable;
	private double percentageOfFirst = 0.0;

	private List<Media> medium;
	private Activity activity;
	private CustomImageView processingView = null;

	public ImageGridAdapter(List<Media> medium, Activity activity, double percentageOfFirst) {
		this.medium = medium;
		this.activity = activity;
		scale = activity.getResources().getDisplayMetrics().density;
		// Converts dp to pixels and rounds. At density 2.0 the view is (int) 136.5 = 136 px and
		// the image is (int) 114.5 = 114 px.
		viewSizeInPixels = (int) (VIEW_SIZE_IN_DP * scale + 0.5f);
		imageSizeInPixels = (int) (IMAGE_SIZE_IN_DP * scale + 0.5f);
		// Half the margin between view and image, used as both the x and y offset so the image is
		// centred on the shadow. In the density 2.0 example this is 11 px.
		viewImageDiff = 0.5f * (viewSizeInPixels - imageSizeInPixels);
		this.percentageOfFirst = percentageOfFirst;

		shadowBitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.shadow);

		Bitmap placeholder = Bitmap.createScaledBitmap(BitmapFactory
				.decodeResource(activity.getResources(), R.drawable.placeholder),
				imageSizeInPixels, imageSizeInPixels, false);

		// This composite is built once and shared. It is every cell's background while its
		// thumbnail loads, and the result when a media has no thumbnail.
		placeholderWithShadowBitmap = Bitmap.createBitmap(viewSizeInPixels,
				viewSizeInPixels, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(placeholderWithShadowBitmap);
		canvas.drawBitmap(shadowBitmap, 0, 0, null);
		canvas.drawBitmap(placeholder, viewImageDiff, viewImageDiff, null);

		placeholderWithShadowDrawable = new BitmapDrawable(placeholderWithShadowBitmap);
	}

	public void updatePercentage(double percentageOfFirst) {
		// Only values above 1.0 are clamped. The value must not be negative, since
		// getCurrentLoadingLevel throws for anything below 0.
		this.percentageOfFirst = percentageOfFirst > 1.0 ? 1.0 : percentageOfFirst;

		if (processingView != null) {
			processingView.updateProgressPie();
		}
	}

	@Override
	public int getCount() {
		return Math.min(medium.size(), MAX_THUMBNAILS);
	}

	@Override
	public Object getItem(int position) {
		// Locks on the list itself, so this excludes concurrent changes only if code that changes
		// the list locks on it too.
		synchronized (medium) {
			return medium.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Media media = (Media) getItem(position);
		View view;

		// A recycled view is rebound with update, which starts a new load only if its media or
		// position changed.
		if (convertView == null) {
			view = new CustomImageView(activity, media, position);

		} else {
			((CustomImageView) convertView).update(media, position);
			view = convertView;
		}
		return view;
	}

	public class CustomImageView extends ImageView {
		private Media media;
		private int position = -1;
		private Handler handler;
		private Thread prepareThumbnailThread;

		public CustomImageView(Context context, Media media, int position) {
			super(context);
			this.media = media;
			setScaleType(ImageView.ScaleType.CENTER);
			setLayoutParams(new AbsListView.LayoutParams(viewSizeInPixels,
					viewSizeInPixels));
			setAdjustViewBounds(false);

			// Created on the thread that builds the view, the UI thread when called from getView,
			// so posted results run there.
			handler = new Handler();
			update(media, position);
		}

		public void updateProgressPie() {

			// Only the view currently at position 0 shows progress. A view still referenced by
			// processingView but rebound elsewhere ignores the update.
			if (position == 0) {
				getDrawable().setLevel(getCurrentLoadingLevel());
			}
		}

		public void update(Media media, int position) {

			if (this.media != media || this.position != position) {

				this.media = media;
				this.position = position;

				if (position == 0) {
					processingView = this;

					setImageResource(R.drawable.loading);

					getDrawable().setLevel(0);

				} else {
					setImageResource(0);
				}

				setBackgroundDrawable(placeholderWithShadowDrawable);

				if (prepareThumbnailThread != null
						&& prepareThumbnailThread.isAlive()) {
					prepareThumbnailThread.interrupt();
				}

				prepareThumbnailThread = new Thread(new PrepareThumbnailRunnable());
				prepareThumbnailThread.start();
			}
		}

		private class PrepareThumbnailRunnable implements Runnable {
			// The media this load is for. An interrupt doesn't stop a load, so one that a recycled
			// view has moved on from still ends, and is not shown.
			private final Media media = CustomImageView.this.media;

			@Override
			public void run() {
				Bitmap rawThumbnail = media.getThumbnail();
				final Bitmap bitmap;

				if (rawThumbnail == null) {
					bitmap = placeholderWithShadowBitmap;
				} else {
					// Draws the shadow at the origin and the scaled thumbnail inset by
					// viewImageDiff, matching the placeholder's layout.
					bitmap = Bitmap.createBitmap(viewSizeInPixels,
							viewSizeInPixels, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(shadowBitmap, 0, 0, null);
					canvas.drawBitmap(Bitmap.createScaledBitmap(rawThumbnail,
							imageSizeInPixels, imageSizeInPixels, false),
							viewImageDiff, viewImageDiff, null);
				}

				postExecute(bitmap);
			}

			private void postExecute(final Bitmap bitmap) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Drops the result if the view has been rebound to other media since this
						// load started.
						if (media != CustomImageView.this.media) {
							return;
						}
						BitmapDrawable bmpDrawable = new BitmapDrawable(bitmap);
						// This reads the view's current position on the UI thread. The thumbnail
						// at position 0 gets a mostly opaque black tint, and the pie level is
						// refreshed.
						if (position == 0) {
							bmpDrawable.setColorFilter(0xBF000000,
									PorterDuff.Mode.SRC_ATOP);
							updateProgressPie();
						}
						setBackgroundDrawable(bmpDrawable);
					}

				});
			}
		}
	}

	private int getCurrentLoadingLevel() throws ArrayIndexOutOfBoundsException {
		if (percentageOfFirst < 0.0 || percentageOfFirst > 1.0) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Maps the fraction 0.0 to 1.0 onto levels 0 to 7. For example, 0.5 gives floor(3.5) = 3
		// and 1.0 gives 7.
		return (int) Math.floor(percentageOfFirst * (MAX_LOADING_LEVEL - 1));

	}
}
