/*
 * Main menu activity: creation lights the screen, loads the layout and logo, starts a license
 * check and wires the single-player and multiplayer buttons. Each of those buttons disables itself
 * before starting SPLevelActivity or MPDataMenuActivity, and onStart enables them again whenever
 * the menu returns to view, so a quick double tap cannot open two screens. The options menu opens
 * PTSettingsActivity. Dialog id DIALOG_TUTORIAL_QUESTION builds a tutorial prompt whose two
 * answers lead to settings or to level selection, and whose checkbox writes the show-tutorial
 * preference in PTSettings.
 */
package dy.android.at.pighunter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import df.util.enjoyad.universal.EnjoyitUniversalMenu;
import df.util.enjoysrc.pighunter_tank.EnjoyitPighunterTankPro;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.licensing.LicensingManager;
import dy.android.at.pighunter.nfc.NfcEnabledActivity;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.settings.PTSettingsActivity;

public class ProTanks extends NfcEnabledActivity {

	private static final int DIALOG_TUTORIAL_QUESTION = 0;
	private Button b_gl;
	private Button mpMenuStart;
	private PTSettings mSettings;
	private Button mBuy;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EnjoyitUniversalMenu.screenLightOn(this);
		setContentView(R.layout.main);
		
		EnjoyitPighunterTankPro.setGameButtonForMain(this, PTSettingsActivity.class);

		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setImageResource(LocalConfig.LOGO_ID);
		// The callback is registered before checkLicense runs so the license result has a
		// receiver; when it arrives it may replace the logo set just above.
		LicensingManager.getInstance().setCallback(new ProTanksLicenseCallback(this));
		LicensingManager.getInstance().checkLicense(this);

		// Created before the click listeners below, which read it and, in the dialog, write to it.
		mSettings = new PTSettings(getApplicationContext());

		b_gl = (Button) findViewById(R.id.start_gl_btn);
		mpMenuStart = (Button) findViewById(R.id.start_multiplayer_btn);
		TextView spInfo = (TextView) findViewById(R.id.singleplayer_info_txt);
		mBuy = (Button) findViewById(R.id.buy_btn);

		// Logs the free-version flag from LocalConfig under this file's name as tag.
		Log.d("ProTanks.java", String.valueOf(LocalConfig.isFreeVersion));
		
		/*****************************************
		 * Typeface
		 ******************************************/
		b_gl.setTypeface(thf);
		mpMenuStart.setTypeface(thf);

		spInfo.setTypeface(charis);

		/*****************************************
		 * onClick for Buttons
		 ******************************************/
		b_gl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mSettings.showTutorial();
				// the tutorial question dialog is never shown from here
				if (false) {
					showDialog(DIALOG_TUTORIAL_QUESTION);
				} else {
					b_gl.setEnabled(false);
					Intent intent = new Intent(ProTanks.this,
							SPLevelActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
				}
			}
		});
		mpMenuStart.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// When this check returns true the tap does nothing and the button stays enabled.
				if(EnjoyitPighunterTankPro.isDeleteMultiplePlayer(ProTanks.this))
		        {
		            return;
		        }
				mpMenuStart.setEnabled(false);
				Intent intent = new Intent(ProTanks.this,
						MPDataMenuActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.transinright, R.anim.transoutright);
			}
		});

		// Runs on each creation of this activity, after the button wiring.
		PTSettings.generateNewSeed();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs every time this activity comes back to the front, so buttons disabled by
		// their click handlers become usable again.
		b_gl.setEnabled(true);
		mpMenuStart.setEnabled(true);
		mBuy.setEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Only the settings item is handled here; any other id goes to the superclass, whose
		// return value is passed on.
		switch (item.getItemId()) {
		case R.id.start_settings:
			Intent i = new Intent(ProTanks.this, PTSettingsActivity.class);
			startActivity(i);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void unlockAllPayClick(View v) {

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TUTORIAL_QUESTION:
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
			.getSystemService(LAYOUT_INFLATER_SERVICE);

			View layout = inflater.inflate(R.layout.dialog_show_tut,
					(ViewGroup) findViewById(R.id.dialog_layout_root));

			TextView yes = (TextView) layout
					.findViewById(R.id.dialog_show_tut_yes);

			yes.setTypeface(thf);

			yes.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Each answer dismisses the dialog before starting the next activity, so the
					// prompt is not left open behind it.
					dismissDialog(DIALOG_TUTORIAL_QUESTION);
					Intent intent = new Intent(ProTanks.this,
							PTSettingsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);

				}
			});

			TextView no = (TextView) layout
					.findViewById(R.id.dialog_show_tut_no);

			no.setTypeface(thf);

			no.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dismissDialog(DIALOG_TUTORIAL_QUESTION);
					Intent intent = new Intent(ProTanks.this,
							SPLevelActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);

				}
			});

			TextView title = (TextView) layout
					.findViewById(R.id.dialog_title);

			title.setTypeface(charis);

			title.setText("\u65b0\u624b\u6307\u5f15?");

			CheckBox b = (CheckBox) layout.findViewById(R.id.dialog_show_tut_checkbox);

			b.setTypeface(charis);

			// Stores the inverse of the checkbox, so ticking it turns the tutorial off and
			// unticking it turns the tutorial back on.
			b.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mSettings.setShowTutorial(!isChecked);
				}
			});
			// Adds 50 dp of left padding converted to pixels with rounding: at density 1.5 that is
			// (int)(75 + 0.5) = 75 px, at 2.0 it is (int)(100 + 0.5) = 100 px.
			float scale = getResources().getDisplayMetrics().density;
			b.setPadding(b.getPaddingLeft() + (int)(50 * scale + 0.5f), b.getPaddingTop(), b.getPaddingRight(), b.getPaddingBottom());

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);

			dialog = builder.create();

			break;
		default:
			// Ids other than the tutorial question are left to the superclass.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
