/*
 * Shows a photo upload service's status: a login screen while no account is logged in, otherwise a
 * grid of queued media with a progress bar and pause and resume controls. onCreate, or a
 * successful login result, registers this activity for per-file byte progress, builds the main
 * layout and starts and binds the upload service. On connection, the service either still needs
 * setup, which opens the setup screen, or its queue is copied here and this activity becomes its
 * listener. From then on onNewMedia and onUploadComplete keep the copied queue, the progress bar
 * and layoutMode in step.
 */
package net.cybelio.android.photosync;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.cybelio.android.photosync.service.InstantUploadService;
import net.cybelio.android.photosync.service.MediaStoreObserver;
import net.cybelio.android.photosync.utils.AlbumUploader;

public class MainActivity extends Activity implements InstantUploadService.InstantUploadListener, AlbumUploader.UploadingProgressListener {
	private final String TAG = "MainActivity";
	
	/**
	 * Which screen is shown; uploadingLayout and waitingLayout do nothing in LAYOUT_NOT_LOGGED_IN,
	 * because the authorize layout has replaced the main one.
	 */
	private enum LayoutModes {
		LAYOUT_NOT_LOGGED_IN,
		LAYOUT_WAITING,
		LAYOUT_UPLOADING
	}
	private ProgressBar progressBar;
	private TextView progressMessage;
	
	/**
	 * Passed to each new ImageGridAdapter as its starting percentage; the code here only resets it
	 * to 0 after each completed upload.
	 */
	private double currentUploadedPercentage = 0;
	/**
	 * Uploads finished in the current batch; it becomes 0 when a batch ends or when media arrives
	 * for an empty queue.
	 */
	private int progress = 0;
	
	//MediaStoreObserver.Media in upload Queue
	private List<MediaStoreObserver.Media> uploadQueue;
	private GridView gridView = null;
	private ImageGridAdapter imageGridAdapter = null;
	
	/**
	 * The long-lived binding from doBindService; null when not bound, which is how ensureLogin and
	 * doUnbindService tell whether to unbind.
	 */
	private ServiceConnection serviceConnection;
	
	/**
	 * Created with the activity on the main thread, so posted runnables run there even when
	 * progress is reported from another thread.
	 */
	private Handler updateGridViewHandler = new Handler();
	
	private LayoutModes layoutMode = LayoutModes.LAYOUT_WAITING;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "onCreate");
			
		// Replaced by the service's queue copy once it connects; the empty list here keeps
		// callbacks and size checks from meeting null before then.
		uploadQueue = Collections.synchronizedList(new LinkedList<MediaStoreObserver.Media>());
		
		// When not logged in, ensureLogin has already shown the login screen, and setup waits for
		// the login result (request code 1).
		if(ensureLogin() == true) {
			registerProgressListener();
			prepareLayout();		
			doBindService(false);
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// re-check whether the user is still logged in
		ensureLogin();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "requestCode: " + requestCode + "; resultCode: " + resultCode);
		
		switch(requestCode) {
			// Result of the login web view started from ensureLogin.
			case 1: {
				if(resultCode == RESULT_OK) {
					registerProgressListener();					
					prepareLayout();
					// true makes the service reload its preferences once connected.
					doBindService(true);
				}
			} break;
			
			// Result of SetupActivity, started when the service reports its configuration is not
			// ready.
			case 2: {
				if(resultCode == RESULT_OK) {
					reloadSetupConfig();
					doBindService(true);
				} else {
					//Setup was not completed, finalize this activity.
					finish();
				}
			} break;
		}
	}
		
	
	/*
	 * UI Flows
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is only offered once logged in; otherwise the default handling runs.
		if(AlbumUploader.getInstance(this).isLogined() == false) {
			return super.onCreateOptionsMenu(menu);
		}
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.perferences: {
				this.startActivity(new Intent(this, AppPreferenceActivity.class));
				return true;
			}
				
			case R.id.send_mail: {
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@photosync.example")), null));
				return true;
			}			
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	
	/**
	 * Returns true when logged in. Otherwise it drops any service binding, shows the authorize
	 * layout and wires its button, returning false so callers skip building the main screen.
	 */
	private boolean ensureLogin() {
		if(AlbumUploader.getInstance(this).isLogined() == true) {
			return true;
		}
		
		if(serviceConnection != null) {
			doUnbindService();
		}

		layoutMode = LayoutModes.LAYOUT_NOT_LOGGED_IN;
		setContentView(R.layout.authorize);

		findViewById(R.id.button01).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
					Bundle bd = new Bundle();
					bd.putString("url", AlbumUploader.getInstance(MainActivity.this).getAuthUrl());
					intent.putExtras(bd);
					// Request code 1 routes the result to the login branch of onActivityResult.
					startActivityForResult(intent, 1);
				} catch (AlbumUploader.ConnectionException e) {
					Toast.makeText(MainActivity.this,
							getString(R.string.toast_failed_to_connect),
							Toast.LENGTH_LONG).show();
				} catch (AlbumUploader.UnknownException e) {
					e.printStackTrace();
					Toast.makeText(MainActivity.this,
							e.getMessage(),
							Toast.LENGTH_LONG).show();
				} catch (AlbumUploader.ClientErrorException e) {
					Toast.makeText(MainActivity.this,
							e.getMessage(),
							Toast.LENGTH_LONG).show();
				}
			}
		});	
		
		return false;
	}
	
	
	private void registerProgressListener() {
		AlbumUploader.getInstance(this).registerUploadingProgressListener(this);
	}
	/**
	 * Failures are only logged, so the caller binds the service anyway.
	 */
	private void reloadSetupConfig() {
		try {
			AlbumUploader.getInstance(this).reloadUserInfo();
		} catch (AlbumUploader.ConnectionException e) {
			Log.e(TAG, "Connection error when try to check album/account info");
		} catch (AlbumUploader.ClientErrorException e) {
			Log.e(TAG, "Client error when try to check album/account info");
		} catch (AlbumUploader.UnknownException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets layoutMode to waiting, because setContentView discards views from any earlier layout,
	 * and wires the setting, pause and resume buttons.
	 */
	private void prepareLayout() {
		layoutMode = LayoutModes.LAYOUT_WAITING;
		setContentView(R.layout.main);

		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressMessage = (TextView) findViewById(R.id.textview_progress_message);
		gridView = (GridView) findViewById(R.id.gridview);
		
		
		
		findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View arg0) {
				MainActivity.this.startActivity(new Intent(MainActivity.this, AppPreferenceActivity.class));
			}
		});
		
		
		//init pause / resume button		
		findViewById(R.id.pause_button).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				// A short-lived binding used for a single call: BIND_AUTO_CREATE creates the
				// service if needed, and the connection unbinds itself right after pausing,
				// leaving serviceConnection untouched.
				bindService (new Intent(MainActivity.this, InstantUploadService.class), new ServiceConnection ()
				{
					@Override
					public void onServiceConnected(ComponentName name, IBinder service)
					{
						InstantUploadService.LocalBinder localBinder = (InstantUploadService.LocalBinder) service;						
						InstantUploadService serviceContext = localBinder.getService();
						
						serviceContext.pause();
						
						unbindService(this);
					}
					
					@Override
					public void onServiceDisconnected(ComponentName name)
					{
					}
				}, Context.BIND_AUTO_CREATE);
			}
		});
		
		
		findViewById(R.id.resume_button).setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View v) {			
				// Same single-call binding as the pause button, here resuming uploads.
				bindService (new Intent(MainActivity.this, InstantUploadService.class), new ServiceConnection ()
				{
					@Override
					public void onServiceConnected(ComponentName name, IBinder service)
					{
						InstantUploadService.LocalBinder localBinder = (InstantUploadService.LocalBinder) service;						
						InstantUploadService serviceContext = localBinder.getService();
						serviceContext.resume();
						
						unbindService(this);
					}
					
					@Override
					public void onServiceDisconnected(ComponentName name)
					{
					}
				}, Context.BIND_AUTO_CREATE);
			}
		});	
	}
	
	/**
	 * Shows the progress panel, grid and pause button and hides the empty-queue text.
	 */
	private void uploadingLayout() {
		if(layoutMode == LayoutModes.LAYOUT_NOT_LOGGED_IN) {
			return ;
		}
				
		//Show the progress panel
		findViewById(R.id.linearlayout_progress_panel).setVisibility(View.VISIBLE);

		//init pause / resume button
		findViewById(R.id.pause_button).setVisibility(View.VISIBLE);
		

		gridView.setVisibility(View.VISIBLE);
		
		findViewById(R.id.textview_queue_empty).setVisibility(View.GONE);
		
		
		layoutMode = LayoutModes.LAYOUT_UPLOADING;
	}
	
	/**
	 * The reverse of uploadingLayout: hides the progress panel, grid and pause button and shows
	 * the empty-queue text.
	 */
	private void waitingLayout() {
		if(layoutMode == LayoutModes.LAYOUT_NOT_LOGGED_IN) {
			return ;
		}
		
		findViewById(R.id.linearlayout_progress_panel).setVisibility(View.GONE);

		//init pause / resume button
		findViewById(R.id.pause_button).setVisibility(View.GONE);
		
		gridView.setVisibility(View.GONE);
		
		findViewById(R.id.textview_queue_empty).setVisibility(View.VISIBLE);
		
		layoutMode = LayoutModes.LAYOUT_WAITING;
	}
	
	
	private void doBindService(final boolean reloadPreference) {
		Intent serviceIntent = new Intent(MainActivity.this, InstantUploadService.class);
		
		// Starting the service makes it outlive this binding; the binding below uses flags 0, so
		// it does not create the service itself.
		startService(serviceIntent);
		startService(serviceIntent);
		
		bindService(serviceIntent, serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the handle is cleared; the service is not re-bound here.
				serviceConnection = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				InstantUploadService.LocalBinder localBinder = (InstantUploadService.LocalBinder) service;
				final InstantUploadService serviceContext = localBinder.getService();
				
				if(reloadPreference == true) {
					serviceContext.loadPreferences();
				}
				
				if(serviceContext.isConfigReady() == false) {
					//Start SetupActivity to finish pre-configure step, wait until user configured everything.
					startActivityForResult(new Intent(MainActivity.this, SetupActivity.class), 2);
					// This binding is released while setup runs; a RESULT_OK from SetupActivity
					// binds again with reloaded preferences.
					unbindService(this);
					serviceConnection = null;
				} else {
					//Detach the listener while copying the service's queue, then attach this activity again
					serviceContext.setInstantUploadListener(null);
					// The clone is a separate list, so later changes to the service's queue reach
					// this one only through onNewMedia and onUploadComplete. The service's upload
					// thread changes its queue under the queue's lock.
					synchronized (serviceContext.getUploadQueue()) {
						// The cast requires the service's queue to be a LinkedList; the copy is
						// wrapped as a synchronized list like the one from onCreate.
						uploadQueue = Collections.synchronizedList((LinkedList<MediaStoreObserver.Media>) serviceContext.getUploadQueue().clone());
					}
					serviceContext.setInstantUploadListener(MainActivity.this);
					
					// An adapter made before holds the list and the grid that this replaces. With
					// an empty queue no adapter is made here; updateGridView creates it on the
					// first new media.
					imageGridAdapter = null;
					if(getUploadQueue().size() > 0) {
						// Switches to the uploading panel only from waiting, so an already
						// uploading screen is not set up again.
						if(layoutMode == LayoutModes.LAYOUT_WAITING) {
							uploadingLayout();
						}
						
						// progress is still from any earlier batch here, so the bar maximum is the
						// copied queue length plus that count.
						enlargeProgressBar();
						imageGridAdapter = new ImageGridAdapter(uploadQueue, MainActivity.this, currentUploadedPercentage);
						gridView.setAdapter(imageGridAdapter);
					}
				}
			}
			
		}, 0);
	}
	/**
	 * Releases the long-lived binding; calling it with no binding does nothing.
	 */
	private void doUnbindService() {
		if(serviceConnection != null) {
			// A second binding clears the service's listener, so the service stops calling back
			// into this activity. It is made on the application, so that it still connects, and
			// is released, after this activity is destroyed.
			getApplicationContext().bindService (new Intent(MainActivity.this, InstantUploadService.class), new ServiceConnection ()
			{
				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					InstantUploadService.LocalBinder localBinder = (InstantUploadService.LocalBinder) service;						
					InstantUploadService serviceContext = localBinder.getService();
					
					serviceContext.setInstantUploadListener(null);
					getApplicationContext().unbindService(this);
				}
				
				@Override
				public void onServiceDisconnected(ComponentName name)
				{
				}
			}, 0);
			
			// Unbinding here alone would leave the listener set in onServiceConnected in place,
			// which is why the extra binding above clears it.
			unbindService(serviceConnection);
			serviceConnection = null;
		}
	}
	
	@Override
	protected void onDestroy() { 
		super.onDestroy();
		// Releases the binding and detaches this activity as the service's listener.
		doUnbindService();
	}

	/*
	 * Getter
	 */	
	public List<MediaStoreObserver.Media> getUploadQueue() {
		return uploadQueue;
	}
	

	
	
	/*
	 * Callbacks for InstantUploadListener
	 */	
	@Override
	public void onNewMedia(MediaStoreObserver.Media media) {
		// An empty queue means a new batch: the counter and bar restart and the uploading panel
		// appears.
		if(uploadQueue.size() == 0) {
			progress = 0;
			progressBar.setProgress(progress);
			uploadingLayout();
		}
		uploadQueue.add(media);
		// Run after the add, so the new item is counted in the maximum, for example 2 queued plus
		// 1 done gives a maximum of 3.
		enlargeProgressBar();	
		updateGridView();
	}

	@Override
	public void onUploadComplete(MediaStoreObserver.Media media) {
		//delete the upload completed media
		for(int i = 0; i < uploadQueue.size(); i++) {
			if(uploadQueue.get(i).data == media.data) {
				uploadQueue.remove(i);
				break;
			}
		}
		
		progressBar.setProgress(++progress);
		// The batch ends when completions reach the maximum; with a maximum of 3, the third
		// completion hides the grid and shows the waiting layout.
		if(progress == progressBar.getMax()) {
			progress = 0;
			gridView.setVisibility(View.GONE);
			waitingLayout();
		} else {
			// The next file starts from zero percent before the grid redraws.
			currentUploadedPercentage = 0.0;
			updateGridView();
		}
	}
	
	/**
	 * Prepare to render the progress bar and message about upload media.
	 */
	private void enlargeProgressBar() {
		// The bar maximum is the queue length at the time of the call plus the files completed in
		// this batch, so each new media raises it and the batch ends with the last file.
		int queuedJobs = uploadQueue.size();
		// onUploadComplete does not call this, so completions leave the maximum unchanged while
		// progress rises toward it.
		progressBar.setMax(queuedJobs + progress);
		
		// The message counts only files still queued, not those finished in the batch.
		progressMessage.setText(String.format(getString(R.string.upload), queuedJobs));
	}
	
	/**
	 * Refresh the grid of queued media and the count of media not shown in it.
	 */
	private void updateGridView() {
		Log.d(TAG, "updateGridView()");
		// A null adapter, after a reconnect with an empty queue or before any media arrived, is
		// built on the first call; later calls only refresh the existing one.
		if (imageGridAdapter == null) {
			imageGridAdapter = new ImageGridAdapter(uploadQueue, this, currentUploadedPercentage);
			gridView.setAdapter(imageGridAdapter);
		} else {
			imageGridAdapter.notifyDataSetChanged();
		}
		
		// Only the count beyond MAX_THUMBNAILS is shown; for example, 50 queued gives 2.
		if (uploadQueue.size() > ImageGridAdapter.MAX_THUMBNAILS) {
			((TextView) findViewById(R.id.morepics)).setText(String.format(getString(R.string.upload_more), uploadQueue.size() - ImageGridAdapter.MAX_THUMBNAILS));
			findViewById(R.id.morepics).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.morepics).setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onResumeUpload() {
		// Swaps the pause message for the progress message and bar, and the resume button for the
		// pause button, undoing onSuspendUpload.
		findViewById(R.id.textview_pause_message).setVisibility(View.GONE);
		findViewById(R.id.textview_progress_message).setVisibility(View.VISIBLE);
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		
		//init pause / resume button
		findViewById(R.id.resume_button).setVisibility(View.GONE);
		findViewById(R.id.pause_button).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onSuspendUpload(int reason) {
		
		findViewById(R.id.textview_progress_message).setVisibility(View.GONE);
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		findViewById(R.id.textview_pause_message).setVisibility(View.VISIBLE);
		
		//init pause / resume button
		findViewById(R.id.pause_button).setVisibility(View.GONE);
		findViewById(R.id.resume_button).setVisibility(View.VISIBLE);
		
		// With every label starting with ", ", deleting the first character drops the leading
		// comma.
		StringBuffer stringBuffer = new StringBuffer();
		
		// The reason is a bit mask, and each set bit adds ", " plus its label;
		// SUSPEND_REASON_NOT_LOGED_IN adds nothing.
		if((reason & InstantUploadService.SUSPEND_REASON_WIFI) != 0) {
			stringBuffer.append(", " + getString(R.string.upload_pause_reason_wifi));
		}
		
		if((reason & InstantUploadService.SUSPEND_REASON_BATT) != 0) {
			stringBuffer.append(", " + getString(R.string.upload_pause_reason_batt));
		}
		
		if((reason & InstantUploadService.SUSPEND_REASON_USER) != 0) {
			stringBuffer.append(", " + getString(R.string.upload_pause_reason_user));
		}
		
		if((reason & InstantUploadService.SUSPEND_REASON_NO_AUTO_UPLOAD) != 0) {
			stringBuffer.append(", " + getString(R.string.upload_pause_reason_no_auto_upload));
		}
		
		if((reason & InstantUploadService.SUSPEND_REASON_CONNECTION_FAILED) != 0) {
			stringBuffer.append(", " + getString(R.string.upload_pause_reason_no_connection));
		}
		
		if((reason & InstantUploadService.SUSPEND_REASON_SERVER_REJECT) != 0) {
			stringBuffer.append(", " + getString(R.string.upload_pause_reason_server_reject));
		}

		// With no labels the buffer is empty, and delete(0, 1) clamps its end to the length, so
		// this is a no-op, not an exception.
		stringBuffer.delete(0, 1);

		((TextView) findViewById(R.id.textview_pause_message)).setText(getString(R.string.upload_pause, stringBuffer.toString()));
	}

	/**
	 * Render the dynamic status of uploading.
	 */
	@Override
	public void onFileUploadingProgressChanged(long bytes, long totalBytes) {
		// Floating-point division: a positive byte count over a totalBytes of 0 gives infinity,
		// which the check below clamps to 1.
		double percentage = (double) bytes / totalBytes;
		
		if(percentage < 0) {
			percentage = 0;
		} else if(percentage > 1) {
			percentage = 1;
		}
		
		final double clampedPercentage = percentage;
		
		// The adapter is only touched on the main thread through the handler; a null adapter, when
		// no grid has been built yet, drops the update.
		updateGridViewHandler.post(new Runnable() {
			@Override
			public void run() {
				if(imageGridAdapter != null) {
					imageGridAdapter.updatePercentage(clampedPercentage);
				}
			}
		});
	}
	
}
