/*
 * Shows the app's settings screen from a preferences resource, puts the stored username in the
 * logout entry's title, and asks for confirmation before logging out. While the screen is in the
 * foreground, it listens for changes to a fixed set of upload-related keys. For each such change
 * it has the upload service reload its settings. Logging out triggers the same reload by calling
 * the listener directly with a null key.
 */
package net.cybelio.android.photosync;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import net.cybelio.android.photosync.service.InstantUploadService;
import net.cybelio.android.photosync.utils.AlbumUploader;

public class AppPreferenceActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "AppPreferenceActivity";

	/**
	 * Keys whose changes make the upload service reload its settings. It is filled in onCreate,
	 * which runs before onResume registers the listener.
	 */
	private List<String> monitoredPrefKeys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		monitoredPrefKeys = Arrays.asList(
				getString(R.string.key_bool_auto_upload),
				getString(R.string.key_bool_sync_photos),
				getString(R.string.key_bool_sync_videos),
				getString(R.string.key_bool_sync_videos),
				getString(R.string.key_bool_upload_only_wifi),
				getString(R.string.key_bool_upload_battery_limit),
				getString(R.string.key_bool_upload_resize));

		addPreferencesFromResource(R.xml.preferences);

		// The saved username is the format argument of the logout entry's title, or an empty
		// string when none is stored.
		PreferenceScreen voidPreference = (PreferenceScreen) getPreferenceScreen()
				.findPreference(getString(R.string.key_void_logout));
		voidPreference.setTitle(getString(
				R.string.pref_logout,
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						getString(R.string.key_string_username), "")));
		voidPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						confirm(R.string.alert_confirm_logout_title,
								R.string.alert_confirm_logout_message,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AlbumUploader.getInstance(
												AppPreferenceActivity.this)
												.logout();
										// A null key passes the filter in
										// onSharedPreferenceChanged, so the service reloads after
										// logout even though no monitored key changed.
										onSharedPreferenceChanged(null, null);
										finish();
									}
								}).show();
						return true;
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This pairs with the registration in onResume, so changes made while the screen is paused
		// don't reach this listener.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreference,
			String key) {

		// A null key is the logout signal; any other key must be one of the monitored ones.
		if (key == null || monitoredPrefKeys.contains(key)) {
			Log.d(TAG, "onSharedPreferenceChanged: " + key);
			// BIND_AUTO_CREATE starts the service if it isn't running. Each change makes a fresh,
			// short-lived binding, on the application, so that it still connects after a logout
			// has finished this activity.
			getApplicationContext().bindService(new Intent(this, InstantUploadService.class),
					new ServiceConnection() {
						@Override
						public void onServiceConnected(ComponentName name,
								IBinder service) {
							((InstantUploadService.LocalBinder) service)
									.getService().loadPreferences();
							// The binding only exists to deliver this one reload, so it is
							// released as soon as the call returns.
							getApplicationContext().unbindService(this);
						}

						@Override
						public void onServiceDisconnected(ComponentName name) {
						}
					}, Context.BIND_AUTO_CREATE);

		}

	}

	/**
	 * Builds the dialog but doesn't show it; the caller calls show(). Cancel has no listener, so
	 * it only dismisses the dialog.
	 */
	private AlertDialog.Builder confirm(int title, int message,
			DialogInterface.OnClickListener positive) {
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(message).setPositiveButton(android.R.string.ok, positive)
				.setNegativeButton(android.R.string.cancel, null);
	}
}
