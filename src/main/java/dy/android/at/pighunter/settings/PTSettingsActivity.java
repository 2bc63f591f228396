/*
 * Settings screen that shows the stored player name and the sound, vibration and multitouch
 * switches, writing each switch change straight through the settings object. The player name is
 * saved only when the screen stops, and a button leaves for the tutorial.
 */
package dy.android.at.pighunter.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import df.util.enjoysrc.pighunter_tank.EnjoyitPighunterTankPro;

import dy.android.at.pighunter.ProTanks;
import dy.android.at.pighunter.R;
import dy.android.at.pighunter.tutorial.TutorialActivity;
import dy.android.at.pighunter.util.FontLoader;

public class PTSettingsActivity extends Activity {

	private EditText mPlayername;
	private CheckBox mSoundEnabled;
	private CheckBox mVibrationEnabled;
	private CheckBox mMultitouchEnabled;
	
	/**
	 * Built on the application context, so it does not hold on to this activity.
	 */
	private PTSettings mSettings;
	private Typeface thf;
	private Typeface charis;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		EnjoyitPighunterTankPro.setGameButtonForSettings(this, ProTanks.class);
		
		mSettings = new PTSettings(getApplicationContext());
		
		thf = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);
		
		TextView playerTitle = (TextView)findViewById(R.id.settings_playername_title);
		playerTitle.setTypeface(charis);
		
		mPlayername = (EditText)findViewById(R.id.settings_playername);
		mPlayername.setTypeface(charis);
		
		TextView soundTitle = (TextView)findViewById(R.id.settings_sound_title);
		soundTitle.setTypeface(charis);
		
		TextView vibrationTitle = (TextView)findViewById(R.id.settings_vibration_title);
		vibrationTitle.setTypeface(charis);
		
		TextView email = (TextView)findViewById(R.id.settings_email);
		email.setTypeface(charis);
		
		mSoundEnabled = (CheckBox)findViewById(R.id.settings_sound_enabled);
		mVibrationEnabled = (CheckBox)findViewById(R.id.settings_vibration_enabled);
		mMultitouchEnabled = (CheckBox)findViewById(R.id.settings_new_touch_enabled);
		// Below API 8 the multitouch box is greyed out, and the stored value is forced off in any
		// case.
		if (Build.VERSION.SDK_INT < 8) {
			mMultitouchEnabled.setEnabled(false);
		}
		
		// Boxes are filled before their listeners are attached, so loading the current values
		// writes nothing back.
		mPlayername.setText(mSettings.getPlayerName());
		mSoundEnabled.setChecked(mSettings.soundIsEnabled());
		mVibrationEnabled.setChecked(mSettings.vibrationIsEnabled());
		mMultitouchEnabled.setChecked(mSettings.multitouchIsEnabled());

		mSoundEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each change is persisted at once, not deferred to onStop.
				mSettings.setSoundIsEnabled(isChecked);
			}
		});
		mVibrationEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSettings.setVibrationOn(isChecked);
			}
		});
		
		mMultitouchEnabled.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSettings.setMultitouchEnabled(isChecked);
			}
		});
		
	
		/**
		 * Start tutorial button
		 */
		TextView tutorialTitle = (TextView)findViewById(R.id.settings_start_tutorial_title);
		tutorialTitle.setTypeface(charis);
		
		Button startTutorial = (Button) findViewById(R.id.settings_start_tutorial);
		startTutorial.setTypeface(thf);
		startTutorial.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) { 
						Intent intent = new Intent(PTSettingsActivity.this, TutorialActivity.class);
						startActivity(intent);
						// The slide animation must follow startActivity to apply to this
						// transition; finish drops settings from the back stack, so Back from the
						// tutorial skips it.
						overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
						finish();
					}
			});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Example: "  Ace " is saved as "Ace"; a blank or all-space field saves nothing and keeps
		// the previous name.
		String name = mPlayername.getText().toString().trim();
		if (!name.equals("")) {
			mSettings.setPlayerName(name);
			// Sound is written again from the box, but only inside this branch, so with a blank
			// name it relies on the listener's earlier write.
			mSettings.setSoundIsEnabled(mSoundEnabled.isChecked());
		}
	}
}
