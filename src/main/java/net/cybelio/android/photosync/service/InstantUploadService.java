/*
 * Watches the device's media store, queues new photos and videos, and uploads them one at a time
 * on a worker thread through AlbumUploader. A bit mask of suspend reasons gates uploading: the
 * worker is started only while the mask is zero, and setting any bit interrupts a running worker
 * and stops its request. loadPreferences reads the settings and adds or removes the battery and
 * Wi-Fi receivers and the media observers to match them. The observers feed appendMedia for each
 * row and then postAppendMedia once per batch. A bound listener gets new-media, upload, suspend
 * and resume events on its own thread, and the mask is saved to preferences so a restarted service
 * begins with it.
 */
package net.cybelio.android.photosync.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.LinkedList;

import net.cybelio.android.photosync.MainActivity;
import net.cybelio.android.photosync.R;
import net.cybelio.android.photosync.service.MediaStoreObserver.Media;
import net.cybelio.android.photosync.utils.AlbumUploader;
import net.cybelio.android.photosync.utils.AlbumUploader.ClientErrorException;
import net.cybelio.android.photosync.utils.AlbumUploader.ConnectionException;
import net.cybelio.android.photosync.utils.AlbumUploader.DecodeFailedException;
import net.cybelio.android.photosync.utils.AlbumUploader.UnknownException;

public class InstantUploadService extends Service {
	private static final String TAG = "InstantUploadService";
	private static final int NOTIFICATION_ID = 23;
	
	/**
	 * Each reason is its own bit, so several can hold at once and are cleared one by one, e.g.
	 * WIFI plus BATT gives 3; uploads run only when the whole mask is 0.
	 */
	public static final int SUSPEND_REASON_WIFI = 1;
	public static final int SUSPEND_REASON_BATT = 2;
	public static final int SUSPEND_REASON_USER = 4;
	public static final int SUSPEND_REASON_NO_AUTO_UPLOAD = 8;
	public static final int SUSPEND_REASON_NOT_LOGED_IN = 16;
	public static final int SUSPEND_REASON_CONNECTION_FAILED = 32;
	public static final int SUSPEND_REASON_SERVER_REJECT = 64;
	
	private int suspend = 0;

	private SharedPreferences sharedPreferences;
	private Thread uploadThread;
	/**
	 * Built with no looper argument, so it posts to the thread that constructed the service; the
	 * worker uses it to show a toast.
	 */
	private Handler serviceHandler = new Handler();
	private Handler listenerHandler;
	private NotificationManager notificationManager;

	/**
	 * Static, so every service instance, the observers and the worker thread share one list. Its
	 * head is the item being uploaded and is removed only after success or when the item is
	 * dropped.
	 */
	private static LinkedList<Media> uploadQueue = new LinkedList<Media>();

	private MediaStoreObserver photoObserver;
	private MediaStoreObserver videoObserver;
	private String photoTimestampPrefKey;
	private String videoTimestampPrefKey;
	private boolean configReady;
	// prefs:
	private boolean resizePhotos;
	
	private BroadcastReceiver batteryStatusReceiver;
	private BroadcastReceiver wifiStatusReceiver;

	private InstantUploadListener instantUploadListener;

	private final IBinder mBinder = new LocalBinder();
	
	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		
		notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		photoTimestampPrefKey = getString(R.string.key_long_image_timestamp);
		videoTimestampPrefKey = getString(R.string.key_long_video_timestamp);
		
		cancelNotifications();
		
		// Read before loadPreferences so that its oldSuspend is the mask from the last run, and a
		// resume or suspend event is raised only on a real change.
		suspend = sharedPreferences.getInt(getString(R.string.key_int_suspend_state), 0);
		
		loadPreferences();
	}
	
	public void loadPreferences() {
		Log.v(TAG, "reloading preference");
		
		int oldSuspend = suspend;
		// Keeps just the user, connection-failure and server-reject bits (4 + 32 + 64 = 100),
		// which only resume clears; e.g. a saved mask of 37 becomes 36. The Wi-Fi, auto-upload and
		// login bits are set again below, and the battery bit by its receiver.
		suspend = suspend & (SUSPEND_REASON_USER + SUSPEND_REASON_CONNECTION_FAILED + SUSPEND_REASON_SERVER_REJECT);
		
		boolean step1Finished = sharedPreferences.getBoolean(getString(R.string.key_bool_initialized), false);
		// Before setup is finished nothing else runs: no receivers, observers or upload thread.
		if (!step1Finished) {
			configReady = false;
		} else {
			configReady = true;

			resizePhotos = sharedPreferences.getBoolean(getString(R.string.key_bool_upload_resize), false);
			
			boolean autoUpload = sharedPreferences.getBoolean(getString(R.string.key_bool_auto_upload), true);
			if (!autoUpload) 
				suspend(SUSPEND_REASON_NO_AUTO_UPLOAD);

			if (sharedPreferences.getBoolean(getString(R.string.key_bool_upload_battery_limit), false)) {
				if (batteryStatusReceiver == null) {
					batteryStatusReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							boolean isSuspendByBatt = (suspend & SUSPEND_REASON_BATT) != 0;
							int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
							int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
							// Level as a whole percent of the scale, with integer division; e.g.
							// level 30 of scale 200 gives 15, which counts as low.
							boolean isLowBatt = (level * 100 / scale <= 15);
							// Suspends only when unplugged, with a known status and low charge;
							// any other battery broadcast clears the bit if it was set.
							if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0 && 
									intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) != BatteryManager.BATTERY_STATUS_UNKNOWN && isLowBatt) {
								suspend(SUSPEND_REASON_BATT);
							} else if (isSuspendByBatt) {
								unsuspend(SUSPEND_REASON_BATT);
							}
						}
					};
					// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
					// current battery state at once and sets the bit cleared above again if
					// needed.
					this.registerReceiver(batteryStatusReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				}
			} else {
				if (batteryStatusReceiver != null) {
					this.unregisterReceiver(batteryStatusReceiver);
					batteryStatusReceiver = null;
				}
			}

			// The active network is checked once here; from then on the receiver tracks Wi-Fi
			// changes.
			if (sharedPreferences.getBoolean(getString(R.string.key_bool_upload_only_wifi), false)) {
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager.getActiveNetworkInfo();
				if (wifi == null || wifi.getType() != ConnectivityManager.TYPE_WIFI || !wifi.isConnected()) {
					suspend(SUSPEND_REASON_WIFI);
				}

				if (wifiStatusReceiver == null) {
					IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
					intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
					wifiStatusReceiver = new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {

							// A connected Wi-Fi network clears the bit and any other state sets
							// it; the NullPointerException catch covers a broadcast without
							// network info.
							if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
								try {
									NetworkInfo info = intent.getExtras().getParcelable(WifiManager.EXTRA_NETWORK_INFO);
									State wifiState = info.getState();
									if (wifiState.equals(State.CONNECTED)) {
										unsuspend(SUSPEND_REASON_WIFI);
									} else {
										suspend(SUSPEND_REASON_WIFI);
									}
								} catch (NullPointerException e) {
									// missing network info is ignored
								}
							} else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
								// Any Wi-Fi state but enabled sets the bit; turning Wi-Fi on does
								// not clear it, which waits for a connected network state.
								if (WifiManager.WIFI_STATE_ENABLED != intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN))
									suspend(SUSPEND_REASON_WIFI);
							}
						}

					};
					this.registerReceiver(wifiStatusReceiver, intentFilter);
				}

			} else {
				if (wifiStatusReceiver != null) {
					this.unregisterReceiver(wifiStatusReceiver);
					wifiStatusReceiver = null;
				}
			}

			String token = sharedPreferences.getString(getString(R.string.key_string_oauth_token), null);
			String secret = sharedPreferences.getString(getString(R.string.key_string_oauth_token_secret), null);
			// Checked on each reload, and the bit was cleared above, so logging in and reloading
			// removes this reason.
			if (token == null || secret == null) {
				suspend(SUSPEND_REASON_NOT_LOGED_IN);
			}

			if (sharedPreferences.getBoolean(getString(R.string.key_bool_sync_photos), true)) {
				if (photoObserver == null) {
					// As a MediaStoreObserver its constructor scans at once, so media added since
					// the saved timestamp is queued before the observer is even registered.
					photoObserver = new ImageObserver(InstantUploadService.this, sharedPreferences.getLong(photoTimestampPrefKey, 0));
					getContentResolver().registerContentObserver(photoObserver.getWatchedUri(), false, photoObserver);
				}
			} else {
				// Turning the setting off drops the observer; turning it on again builds a fresh
				// one that scans again.
				if (photoObserver != null) {
					getContentResolver().unregisterContentObserver(photoObserver);
					photoObserver = null;
				}
			}

			if (sharedPreferences.getBoolean(getString(R.string.key_bool_sync_videos), true)) {
				if (videoObserver == null) {
					videoObserver = new VideoObserver(InstantUploadService.this, sharedPreferences.getLong(videoTimestampPrefKey, 0));
					getContentResolver().registerContentObserver(videoObserver.getWatchedUri(), false, videoObserver);
				}
			} else {
				if (videoObserver != null) {
					getContentResolver().unregisterContentObserver(videoObserver);
					videoObserver = null;
				}
			}
			
			// A resume is announced only on the change from nonzero to zero; a suspend event only
			// when the mask differs from the one before the reload, e.g. a saved 4 that stays 4
			// raises none.
			if (suspend == 0) {
				ensureUploadThread();
				if (oldSuspend != 0) {
					storeSuspendState();
					postResumeEvent();
					showResumeNotification();
				}
			} else {
				if (oldSuspend != suspend) {
					storeSuspendState();
					postSuspendEvent();
				}
			}

			Log.v(TAG, "load done, configReady: " + configReady + "; suspend: " + suspend);
		}
	}

	/**
	 * Only queues and tells the listener; starting the upload is left to postAppendMedia, which
	 * the observer calls once after the whole batch.
	 */
	public void appendMedia(Media media) {
		Log.v(TAG, "handleMedia: " + media.title);
		// The upload thread polls the same list, so each change to it holds the list's lock.
		synchronized (uploadQueue) {
			uploadQueue.add(media);
		}
		postonNewMediaEvent(media);
	}
	
	/**
	 * Called after an observer has queued a batch; the notification names the last queued item and
	 * shows the queue size.
	 */
	public void postAppendMedia() {
		if (suspend == 0) {
			showEnqueueNotification(uploadQueue.getLast());
			ensureUploadThread();
		}
	}

	public void pause() {
		suspend(SUSPEND_REASON_USER);
	}

	/**
	 * Clears every bit, not just USER, but does nothing while auto upload is off; e.g. a mask of 5
	 * (WIFI and USER) becomes 0 and starts the worker.
	 */
	public void resume() {
		if ((suspend & SUSPEND_REASON_NO_AUTO_UPLOAD) == 0) {
			unsuspend(suspend);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system recreates the service after killing it, and onCreate then restores
		// the mask and settings.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (photoObserver != null)
			getContentResolver().unregisterContentObserver(photoObserver);
		if (videoObserver != null)
			getContentResolver().unregisterContentObserver(videoObserver);
		if (batteryStatusReceiver != null)
			unregisterReceiver(batteryStatusReceiver);
		if (wifiStatusReceiver != null)
			unregisterReceiver(wifiStatusReceiver);
	}
	
	/**
	 * Hands out the shared list itself; the worker removes from it, so readers should hold its
	 * lock while they go through it.
	 */
	public LinkedList<Media> getUploadQueue() {
		return uploadQueue;
	}
	
	public void setInstantUploadListener(InstantUploadListener instantUploadListener) {
		this.instantUploadListener = instantUploadListener;
		// The handler is made on the caller's thread, so every listener event runs there; a
		// suspension already in force is reported at once.
		listenerHandler = new Handler();
		if (suspend > 0) 
			postSuspendEvent();
	}
	
	public boolean isConfigReady() {
		return configReady;
	}
	
	/**
	 * Does nothing when every bit in type is already set. Otherwise it saves and announces the
	 * mask, interrupts a running worker, stops its request and clears the notifications.
	 */
	private void suspend(int type) {
		if ((suspend & type) != type) {
			suspend |= type;
			Log.d(TAG, "suspend +" + type + " -> " + suspend);
			storeSuspendState();
			postSuspendEvent();
			if (uploadThread != null && uploadThread.isAlive()) {
				uploadThread.interrupt();
				AlbumUploader.getInstance(this).stopRequest();
			}
			cancelNotifications();
		}
	}
	
	/**
	 * Storage, events and the resume notification happen only when the mask falls from nonzero to
	 * zero; while other bits remain, only the field changes.
	 */
	private void unsuspend(int type) {
		int oldSuspend = suspend;
		suspend = suspend & ~type;
		Log.d(TAG, "unsuspend -" + type + " -> " + suspend);
		if (suspend == 0) {
			ensureUploadThread();
			if (oldSuspend != 0) {
				storeSuspendState();
				postResumeEvent();
				showResumeNotification();
			}
		}
	}
	
	/**
	 * An empty queue needs no thread, and a live thread picks up new items itself because it loops
	 * until the queue is empty.
	 */
	private void ensureUploadThread() {
		if (uploadQueue.size() == 0)
			return;
		
		if (uploadThread == null || !uploadThread.isAlive()) {
			uploadThread = new Thread(new Runnable() {

				// Per-item retry counts, reset by cleanUp when the head leaves the queue; decode
				// and file-read failures share decode_retry, connection and unknown failures share
				// conn_retry.
				private int decode_retry = 0;
				private int conn_retry = 0;
				// Set after a photo has failed to decode too often, so it gets one more try
				// without resizing.
				private boolean skipResizeOnce = false;

				@Override
				public void run() {
					try {
						// The head is peeked, not removed, so a failure retries the same item; the
						// loop ends when the queue is empty or suspend has interrupted the thread.
						while (uploadQueue.peek() != null && !Thread.currentThread().isInterrupted()) {
							try {

								Media media = uploadQueue.peek();
								Log.v(TAG, "Media DATA: " + media.data);

								AlbumUploader helper = AlbumUploader.getInstance(InstantUploadService.this);
								// Without a login the thread just ends; the item stays queued for
								// a later thread.
								if (!helper.isLogined()) {
									Log.e(TAG, "AlbumUploader is not auttherized, ");
									break;
								}

								if (media instanceof ImageObserver.Image) {
									if (helper.uploadPhoto(media.data, media.title, resizePhotos && !skipResizeOnce)) {
										// The saved timestamp advances only past media that were
										// really uploaded.
										if (photoObserver != null)
											storeTimestamp(photoTimestampPrefKey, media.dateAdded);
										completeUpload(media);
									} else {
										Log.v(TAG, "AlbumUploader.uploadPhoto() failed");
										throw new UnknownException("the server did not take " + media.title);
									}
									skipResizeOnce = false;
								} else if (media instanceof VideoObserver.Video) {
									if (helper.uploadVideo(media.data, media.title)) {
										if (videoObserver != null)
											storeTimestamp(videoTimestampPrefKey, media.dateAdded);
										completeUpload(media);
									} else {
										Log.v(TAG, "AlbumUploader.uploadVideo() failed");
										throw new UnknownException("the server did not take " + media.title);
									}
								}

							} catch (DecodeFailedException e) {
								Log.d(TAG, "got DecodeFailedException");
								// The counter is read before it is incremented, so failures 1 to
								// 11 sleep a second and the 12th retries at once without resizing;
								// a 13th drops the item.
								if (decode_retry++ > 10) {
									if (!skipResizeOnce) {
										skipResizeOnce = true;
										continue;
									}
									cleanUp();
									continue;
								} else {
									Thread.sleep(1000);
								}

							} catch (ConnectionException e) {
								Log.d(TAG, "got ConnectionException");
								if (conn_retry++ > 10) {
									// The 12th connection failure suspends with a reason that
									// survives reloads and ends the thread, keeping the item. The
									// failure notice comes after suspend because suspend cancels
									// notifications.
									suspend(SUSPEND_REASON_CONNECTION_FAILED);
									showConnectionFailed();
									break;
								} else {
									Thread.sleep(5000);
								}

							} catch (UnknownException e) {
								// Also thrown above when the server does not take an upload.
								// Counted with the connection failures; each waits five seconds,
								// and the twelfth suspends and ends the thread.
								Log.d(TAG, "got UnknownException");
								e.printStackTrace();
								if (conn_retry++ > 10) {
									suspend(SUSPEND_REASON_SERVER_REJECT);
									break;
								}
								Thread.sleep(5000);

							} catch (IOException e) {
								// The file can't be read, as when it was deleted before its
								// upload. Like a photo that can't be decoded, it is tried again
								// each second and dropped at the twelfth failure.
								e.printStackTrace();
								if (decode_retry++ > 10) {
									cleanUp();
								} else {
									Thread.sleep(1000);
								}

							}
						}
					} catch (ClientErrorException e) {
						// Ends the whole loop; the toast is posted to the service's handler
						// because the worker thread has no looper, and the item stays at the head.
						serviceHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(InstantUploadService.this, e.getMessage(), Toast.LENGTH_LONG).show();
							}
						});
						suspend(SUSPEND_REASON_SERVER_REJECT);
					} catch (EmptyStackException e) {
					} catch (InterruptedException e) {
					}
				}
				
				// The item is removed before the notification, so its count is the remaining
				// queue; when that is empty, showNotification leaves the foreground instead.
				private void completeUpload(Media media) {
					cleanUp();
					showDequeueNotification(media);
					postUploadCompleteEvent(media);
				}

				// Holds the list's lock because other threads add to it; resetting both counters
				// gives the next item its full retries.
				private void cleanUp() {
					synchronized (uploadQueue) {
						uploadQueue.poll();
					}
					decode_retry = 0;
					conn_retry = 0;
				}
			}, "InstantUpload Thread");
			uploadThread.start();
		}
	}
	
	private void storeTimestamp(String timestampKey, long timestamp) {
		// commit writes at once and blocks the caller, here the upload thread.
		sharedPreferences.edit().putLong(timestampKey, timestamp).commit();
	}

	/**
	 * With no listener the event is dropped; listenerHandler is set together with the listener, so
	 * it is never used before that.
	 */
	private void postonNewMediaEvent(final Media media) {
		if (instantUploadListener != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					instantUploadListener.onNewMedia(media);
				}
			});
		}
	}
	
	private void postUploadCompleteEvent(final Media media) {
		if (instantUploadListener != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					instantUploadListener.onUploadComplete(media);
				}
			});
		}
	}

	private void postSuspendEvent() {
		if (instantUploadListener != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					// Reads the mask when the runnable runs, not when it was posted, so the
					// listener sees the latest value.
					instantUploadListener.onSuspendUpload(suspend);
				}
			});
		}
	}

	private void postResumeEvent() {
		if (instantUploadListener != null) {
			listenerHandler.post(new Runnable() {
				@Override
				public void run() {
					instantUploadListener.onResumeUpload();
				}
			});
		}
	}

	private void showEnqueueNotification(Media media) {
		showNotification(getString(R.string.notification_enqueue, media.title));
	}
	
	private void showDequeueNotification(Media media) {
		showNotification(getString(R.string.notification_dequeue, media.title));
	}

	private void showResumeNotification() {
		showNotification(getString(R.string.notification_resume));
	}

	private void showConnectionFailed() {
		// Shown with notify rather than startForeground, so it stays after the service leaves the
		// foreground; it shares the id that cancelNotifications clears.
		Notification notification = new Notification(R.drawable.icon, getString(R.string.notification_connection_failed), System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        notification.setLatestEventInfo(this, getString(R.string.notification_connection_failed), null, contentIntent);
        notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * With an empty queue the service leaves the foreground and drops its notification; otherwise
	 * it runs in the foreground with the queue size as count, opening MainActivity.
	 */
	private void showNotification(String tickerText) {
		if (uploadQueue.size() == 0) {
			stopForeground(true);
		} else {
			Notification notification = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
			notification.setLatestEventInfo(this, getString(R.string.notification_title), getString(R.string.notification_text, uploadQueue.size()), contentIntent);
			notification.number = uploadQueue.size();
			startForeground(NOTIFICATION_ID, notification);
		}
	}
	
	private void cancelNotifications() {
		stopForeground(true);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	private void storeSuspendState() {
		// Read back by onCreate after a restart.
		sharedPreferences.edit().putInt(getString(R.string.key_int_suspend_state), suspend).commit();
	}

	public class LocalBinder extends Binder {
		/**
		 * Clients in the same process get the service object itself and can call its public
		 * methods.
		 */
		public InstantUploadService getService() {
			return InstantUploadService.this;
		}
	}
	
	/**
	 * Callbacks run on the thread that set the listener; onSuspendUpload gets the whole mask, not
	 * one reason.
	 */
	public interface InstantUploadListener {
		public abstract void onNewMedia(Media media);
		public abstract void onUploadComplete(Media media);
		public abstract void onSuspendUpload(int reason);
		public abstract void onResumeUpload();
    }
}
