/*
 * Screen listing the devices held by ConnectionManager so the player can pick an opponent before a
 * multiplayer level; tapping a row calls connectToDevice with its position. onCreate loads fonts,
 * binds the list to an adapter backed by the shared DeviceList, and fills the Wi-Fi P2P intent
 * filter. onResume registers a fresh WiFiDirect receiver with that filter and onPause unregisters
 * it, so the two calls must stay paired. deviceListChanged redraws rows from the current
 * DeviceList, startGame launches MPLevelActivity at most once through mStartingGame, and
 * onCreateDialog builds the managed dialogs by id.
 */
package dy.android.at.pighunter.network.connection.wifi.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dy.android.at.pighunter.MPLevelActivity;
import dy.android.at.pighunter.R;
import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.connection.ConnectionManager;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.network.connection.DeviceList;
import dy.android.at.pighunter.util.FontLoader;

public class WiFiDirectActivity extends Activity {
	private Dialog mDialog				= null;
	
	private ListView mListView			= null;
	private ProgressBar mProgress		= null;
	private View  mProgressLayout;

	private WifiP2pManager manager;

	private Typeface thf;
	private Typeface charis;

	/**
	 * Managed dialog ids for onCreateDialog; the two version ids are the ones the
	 * RemoveTooLowVersion and RemoveOpponentTooLowVersion listeners remove.
	 */
	private static final int START_WIFI_QUESTION = 454545;
	private static final int SHOW_TOO_LOW_GAME_VERSION = 3434;
	private static final int SHOW_OPPONENT_TOO_LOW_GAME_VERSION = 5434;
	/**
	 * Shared list from ConnectionManager; the adapter reads its count and rows on every redraw, so
	 * it is assigned before the adapter is attached.
	 */
	private DeviceList mDeviceList = null;
	private DeviceListAdapter resultAdapter = null;

	/**
	 * Filled once in onCreate with four P2P actions and reused by each onResume registration.
	 */
	private final IntentFilter intentFilter = new IntentFilter();
	
	private WiFiDirect mWiFiDirect;
	/**
	 * Set by the first startGame call, so later calls do nothing and onDestroy skips its log.
	 */
	private boolean mStartingGame = false;
	private boolean mIsEmulator = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi);

		thf = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);

		TextView wifiHeader = (TextView) findViewById(R.id.wifi_header);
		wifiHeader.setTypeface(charis);

		// Get connections
		ConnectionManager.getInstance(getApplicationContext());
		mDeviceList = ConnectionManager.getDeviceList();
		
        // Devices in the connection manager...
        mListView = (ListView) findViewById(R.id.WifiSearchResult);					
        // The adapter reads mDeviceList, which is why that field is assigned just above before the
        // list view gets the adapter.
        resultAdapter = new DeviceListAdapter(getApplicationContext());
        mListView.setAdapter(resultAdapter);

		// Relies on row positions matching DeviceList indexes one to one, which holds because
		// getView fetches devices by the same position.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("On click: Connect to device");
				connectToDevice(position);
			}
		});
		
		mProgress = (ProgressBar) findViewById(R.id.wifi_progress_bar);
		mProgressLayout = findViewById(R.id.progress_layout);
		TextView progressText = (TextView) findViewById(R.id.wifi_progress_text);
		progressText.setTypeface(charis);

		manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		// Covers P2P state, peer, connection and this-device changes; onResume registers the
		// receiver with exactly this filter.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
		// Sets the left-slide transition after the back handling finishes this screen, the
		// counterpart of the right-slide used by startGame.
		this.overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
    }
    
	private boolean ensureWifiDirectOn() {
		return mIsEmulator;
	}

	private void connectToDevice(int pos) {
		// pos is the tapped row position, the same index the adapter used to draw that device.
		Device d = mDeviceList.getDevice(pos); 
		
		int remoteVersion = d.getGameVersion();
		int localVersion = LocalConfig.GAME_VERSION;
		
		d.getGameVersion();
		d.isConnected();
	}

	// Sends an intent to start the game
	private synchronized void startGame() {
		// The synchronized method plus this flag stop a second call from launching MPLevelActivity
		// twice.
		if (!mStartingGame) {
			log("Sending start game intent");
			mStartingGame = true;
			Intent intent = new Intent(this, MPLevelActivity.class);
			startActivity(intent);
			finish();
			// The transition is set after startActivity and finish, as Android requires for it to
			// apply.
			overridePendingTransition(R.anim.transinright, R.anim.transoutright);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the receiver from the matching onResume; unbalanced calls make
		// unregisterReceiver throw IllegalArgumentException.
		unregisterReceiver(mWiFiDirect);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Logs only when the screen closes without having started the game.
		if (!mStartingGame) {
			log("onDestroy()");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Register a listener for receiver events
		mWiFiDirect = new WiFiDirect(this);
		registerReceiver(mWiFiDirect, intentFilter);
	}
	
    // ---------------
	// List Management
    // ---------------
	
	public void deviceListChanged() {
		// Makes the list re-query getCount and getView, so additions and state changes in the
		// shared DeviceList appear.
		resultAdapter.notifyDataSetChanged();
	}
	
	// -------------
	// Dialog stuff
	// -------------
      
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids not handled by the switch return null.
		Dialog d = null;
		switch (id) {
		// All three ids share one builder, so they get the same message and buttons.
		case SHOW_TOO_LOW_GAME_VERSION:
		case SHOW_OPPONENT_TOO_LOW_GAME_VERSION:
		case START_WIFI_QUESTION:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(
					"您的手机无法连接到WIFI网络。请检查网络配置")
					.setPositiveButton("去网络配置界面", new DialogInterface.OnClickListener() {
						// Opens the system wireless settings screen.
						public void onClick(final DialogInterface dialog, final int id) {
							log("Wifi is off or not connected");
							startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
					})
					.setNegativeButton("返回", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							// cancel triggers the OnCancelListener set below before this handler
							// continues.
							dialog.cancel();
							onBackPressed();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Removing START_WIFI_QUESTION makes the next showDialog with that id
							// go through onCreateDialog again.
							if (dialog != null) {
								removeDialog(START_WIFI_QUESTION);
							}
							onBackPressed();
						}
					});
			
			d = builder.create();
			break;
		}
		return d;
	}

	/**
	 * Adapter exposing DeviceList rows by index; item and item id are both just the position, so
	 * callers fetch the Device by that position.
	 */
	private class DeviceListAdapter extends BaseAdapter {

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public DeviceListAdapter(Context context) {

		}

		@Override
		public int getCount() {
			// Read live from DeviceList each time, so notifyDataSetChanged alone reflects changes.
			return mDeviceList.getNbrOfDevices();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; the code below always resets text and background, so
			// nothing from a previous device persists.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem, null);
			}

			TextView device = (TextView) convertView.findViewById(R.id.device_name);
			device.setTypeface(thf);
			Device d = mDeviceList.getDevice(position);
			device.setText(" - " + d.getName());
			// Any mismatch, higher or lower, tints the row translucent red; for example remote 3
			// and local 4 gives red, while equal versions clear the tint.
			if (d.getGameVersion() != LocalConfig.GAME_VERSION) {
				convertView.setBackgroundColor(Color.parseColor("#50ff0000"));	
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			// Other states show only the name, for example " - Phone".
			if (d.getState() == Device.CONNECTED) {
				device.append(" (Connected)");
			} else if (d.getState() == Device.CONNECTING) {
				device.append(" (Connecting...)");
			}
			return convertView;
		}
	}
	
	// -------------------
	// Logging
	// -------------------

	private static void log(String log) {
	}
}
