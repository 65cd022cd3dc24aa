/*
 * Runs a two-page first-run setup and saves the choices to the default shared preferences. The
 * first page picks whether existing photos are uploaded and whether albums default to public. Its
 * button saves those choices and calls nextStep, which flips the ViewFlipper to the second page
 * and wires the finish button there. The finish handler saves the sync and upload options, marks
 * setup as initialized and returns RESULT_OK to the caller.
 */
package net.cybelio.android.photosync;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ViewFlipper;

import java.util.LinkedList;

public class SetupActivity extends Activity {

	private static final String TAG = "SetupActivity";
	private SharedPreferences sharedPreference;
	/**
	 * Each manager makes one pair of radio buttons act as a single choice: index 0 holds the
	 * upload range and index 1 the album visibility.
	 */
	private RadioButtonManager[] radioButtonManagers = new RadioButtonManager[2];


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.setup);

		radioButtonManagers[0] = new RadioButtonManager();
		radioButtonManagers[0].add((RadioButton) findViewById(R.id.upload_all_existing_photos));
		radioButtonManagers[0].add((RadioButton) findViewById(R.id.upload_new_photos_only));

		radioButtonManagers[1] = new RadioButtonManager();
		radioButtonManagers[1].add((RadioButton) findViewById(R.id.album_default_private));
		radioButtonManagers[1].add((RadioButton) findViewById(R.id.album_default_public));

		findViewById(R.id.setup_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long timestamp = 0;

				// Storing 0 as the cutoff makes every existing item count as new; otherwise the
				// cutoff is now in seconds, e.g. 5000 ms becomes 5.
				if (((CompoundButton) findViewById(R.id.upload_all_existing_photos)).isChecked()) {
					// Unix timestamp: 0 means from the beginning,
					timestamp = 0;
				} else {
					// current time
					timestamp = System.currentTimeMillis() / 1000;
				}

				Log.v(TAG, "timestamp: " + timestamp);
				// Image and video cutoffs get the same value, and commit writes synchronously, so
				// the values are stored before the page flips.
				sharedPreference.edit()
                                                .putLong(getString(R.string.key_long_image_timestamp), timestamp)
						.putLong(getString(R.string.key_long_video_timestamp), timestamp)
                                                .putBoolean(getString(R.string.key_bool_album_public), ((CompoundButton) findViewById(R.id.album_default_public)).isChecked())
                                                .commit();
				radioButtonManagers = null;
				nextStep();
			}
		});
	}


	/**
	 * Slides the second page in and only then attaches the finish handler, after the first page's
	 * choices have been saved.
	 */
	private void nextStep() {
		ViewFlipper viewFlipper = ((ViewFlipper) findViewById(R.id.viewflipper));

		viewFlipper.setInAnimation(this, R.anim.slide_in_to_left);
		viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
		viewFlipper.showNext();


		findViewById(R.id.setup_finish).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The four toggles and the initialized flag are stored in one commit, so the flag
				// is never stored without the options.
				sharedPreference.edit()
					.putBoolean(
						getString(R.string.key_bool_sync_photos),
						((CompoundButton) findViewById(R.id.sync_photos)).isChecked())
					.putBoolean(
						getString(R.string.key_bool_sync_videos),
						((CompoundButton) findViewById(R.id.sync_video)).isChecked())
					.putBoolean(
						getString(R.string.key_bool_upload_only_wifi),
						((CompoundButton) findViewById(R.id.upload_only_on_wifi)).isChecked())
					.putBoolean(
						getString(R.string.key_bool_upload_resize),
						((CompoundButton) findViewById(R.id.upload_resize)).isChecked())
					.putBoolean(getString(R.string.key_bool_initialized), true)
					.commit();

				setResult(RESULT_OK);
				finish();
			}
		});		
	}
	
	

	/**
	 * Makes a group of plain RadioButtons behave as one choice, because checking any member
	 * unchecks every other member; adding a button replaces any checked-change listener it had.
	 */
	private class RadioButtonManager implements CompoundButton.OnCheckedChangeListener {
		private LinkedList<RadioButton> radioButtons = new LinkedList<RadioButton>();

		public void add(RadioButton view) {
			radioButtons.add(view);
			view.setOnCheckedChangeListener(this);
		}

		/**
		 * Acts only when a button becomes checked, so the setChecked(false) calls it makes come
		 * back here with isChecked false and stop at once.
		 */
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				for (RadioButton radioButton : radioButtons) {
					if (radioButton != buttonView) {
						radioButton.setChecked(false);
					}
				}
			}
		}
	}
}
