/*
 * Lets the player choose Wi-Fi or Bluetooth for a multiplayer game and opens the matching
 * connection activity. onCreate wires both buttons to this activity's onClick and asks PTSettings
 * for a new seed. A tapped button stays disabled until onStart runs again, which happens when the
 * player comes back to this screen. The options menu has a settings entry that opens the settings
 * activity.
 */
package dy.android.at.pighunter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import df.util.enjoyad.universal.EnjoyitUniversalMenu;
import df.util.enjoysrc.pighunter_tank.EnjoyitPighunterTankPro;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.connection.bluetooth.BluetoothActivity;
import dy.android.at.pighunter.network.connection.wifi.WiFiActivity;
import dy.android.at.pighunter.nfc.NfcEnabledActivity;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.settings.PTSettingsActivity;

/**
 * Menu for choosing how to connect for a multiplayer game.
 */
public class MPDataMenuActivity extends NfcEnabledActivity implements View.OnClickListener {

	private Button wifiStart, BTStart;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EnjoyitUniversalMenu.screenLightOn(this);
		
        setContentView(R.layout.multiplayermenu);
        
        EnjoyitPighunterTankPro.setGameButtonForMultipleStart(this, ProTanks.class);
        
        ImageView logo = (ImageView) findViewById(R.id.mp_logo);
        logo.setImageResource(LocalConfig.LOGO_ID_MUTLIPLAYER);
        
        
        BTStart = (Button) findViewById(R.id.start_bluetooth_btn);
        wifiStart = (Button) findViewById(R.id.start_wifi_btn);
		
        TextView infoText = (TextView) findViewById(R.id.mode_info_text);
        // charis is not declared in this class, so it is inherited from NfcEnabledActivity.
        infoText.setTypeface(charis);
        
        BTStart.setOnClickListener(this);
        wifiStart.setOnClickListener(this);

        
        // A new seed is generated each time this menu is created, so every visit starts from a
        // fresh value.
        PTSettings.generateNewSeed();
        
	}

	@Override
	public void onBackPressed() {
    	super.onBackPressed();
    	overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
	}
	
	@Override
	public void onResume() {
    	super.onResume();
	}
    
	@Override
	public void onClick(View v) {
    	Intent intent;
    	switch (v.getId()) {
    	case R.id.start_wifi_btn:
    		// Disabling the button before starting the activity stops a quick second tap from
    		// opening the connection screen twice. onStart re-enables it.
    		wifiStart.setEnabled(false);
    		intent = new Intent(this, WiFiActivity.class);
    		this.startActivity(intent);
    		overridePendingTransition(R.anim.transinright, R.anim.transoutright);
    		break;
    	case R.id.start_bluetooth_btn:
    		// Same guard as the Wi-Fi branch, applied to the Bluetooth button.
    		BTStart.setEnabled(false);
			intent = new Intent(this, BluetoothActivity.class);
    		this.startActivity(intent);
    		overridePendingTransition(R.anim.transinright, R.anim.transoutright);
    		break;
    	}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on first display and on every return from a connection screen, undoing the disable
		// done in onClick.
		BTStart.setEnabled(true);
		wifiStart.setEnabled(true);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.start_settings:
			Intent i = new Intent(this, PTSettingsActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.scale_in, R.anim.no_animation);
			result = true;
			break;
		default:
			// Any item other than the settings entry falls through to the default handling and its
			// return value.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
