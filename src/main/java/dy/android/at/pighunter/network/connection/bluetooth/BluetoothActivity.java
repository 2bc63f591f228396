package dy.android.at.pighunter.network.connection.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dy.android.at.pighunter.MPLevelActivity;
import dy.android.at.pighunter.R;
import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.ConnectionManager;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.network.connection.DeviceList;
import dy.android.at.pighunter.util.FontLoader;
import dy.android.at.pighunter.util.Log;

/**
 * Lets the player find another phone over Bluetooth, connect to it and start a multiplayer game.
 * Network events arrive as numeric messages on mHandler.
 */
public class BluetoothActivity extends Activity {

	private BluetoothAdapter mBtAdapter;
	private static final String LOG_TAG = "ProTanksWifi";

	/**
	 * The dialog that is displayed while connecting to another player.
	 */
	private Dialog mDialog = null;

	/**
	 * The listview that displays the search results.
	 */
	private ListView mListView = null;

	private Button mSearchAgain = null;
	private View mProgressbar = null;

	/**
	 * The connection to the network.
	 */
	private Connection mCon = null;

	/**
	 * List that holds the devices found so far.
	 */
	private DeviceList mDeviceList = null;

	/**
	 * The search results from searching for other devices.
	 */
	private DeviceListAdapter resultAdapter = null;
	/**
	 * The selected device, that we want to connect to.
	 */
	private Device mDevice;

	/**
	 * The handler that is used to get callbacks from the network code.
	 */
	private Handler mHandler = null;
	
	private Typeface thf, charis;

	/**
	 * These ids share the search prompt in onCreateDialog. The separate listener classes remove
	 * them by their numeric value.
	 */
	private static final int SHOW_TOO_LOW_GAME_VERSION = 3434;
	private static final int SHOW_OPPONENT_TOO_LOW_GAME_VERSION = 5434;

	private static final int SEARCH_DIALOG = 9783;

	/**
	 * Used for handling calls to start activities.<br>
	 * <ul>
	 * <li>Request code for when making the local device discoverable</li>
	 * <li>Request code for when starting the BT on the local device</li>
	 * </ul>
	 */
	private static final int INTENT_RES_START_DISCOVERY = 1,
			INTENT_RES_START_BT = 2;
	
	private boolean mStartingGame = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth);

		thf = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);

		TextView wifiHeader = (TextView) findViewById(R.id.bt_header);
		wifiHeader.setTypeface(charis);

		Button searchAgain = (Button) findViewById(R.id.bt_search_again_btn);
		searchAgain.setTypeface(thf);

		log("Starting BT Activity");
		// Handle messages from network stuff
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				log("Wifi activity: Handle message " + msg.what);
				switch (msg.what) {
				// Go to start game once the connection is established
				case Connection.START_GAME:
					startGame();
					break;
				// Connected to another client, let's start a game
				// with that device
				case Connection.DEVICE_CONNECTED:
					if (mDialog != null)
						mDialog.dismiss();

					// Connection established
					mDevice = ConnectionManager.getRemoteConnection()
							.getConnectedDevice();
					
					// The game versions are read but do not change the flow
					if (mDevice.getGameVersion() < LocalConfig.GAME_VERSION) {
						// The other players game is older than ours
					}
					if (mDevice.getGameVersion() > LocalConfig.GAME_VERSION) {
						// Our game is older
					}
					mCon.sendStartGame();
					break;

				// Got a connection
				case Connection.GOT_CONNECTION:
					if (mDialog != null)
						mDialog.dismiss();
					log("Starting game: GOT_CONNECTION");
					break;

				// Connection failed
				case Connection.CONNECTION_FAILED:
					if (mDialog != null)
						mDialog.dismiss();
					Toast
							.makeText(getApplicationContext(),
									"连接失败!", Toast.LENGTH_SHORT)
							.show();
					break;

				// Connection timed out
				case Connection.CONNECTION_TIMED_OUT:
					if (mDialog != null)
						mDialog.dismiss();
					Toast.makeText(getApplicationContext(),
							"Connection timed out..", Toast.LENGTH_SHORT).show();
					break;

				// Connection lost
				case Connection.CONNECTION_LOST:
					Toast.makeText(getApplicationContext(),
							"Connection lost", Toast.LENGTH_SHORT).show();
					break;

				// Connection closed
				case Connection.CONNECTION_CLOSED:
					Toast.makeText(getApplicationContext(),
							"Connection closed", Toast.LENGTH_SHORT).show();
					break;

				// Server closed because of error
				case Connection.NETWORK_ERROR:
					if (mDialog != null)
						mDialog.dismiss();
					Toast.makeText(getApplicationContext(),
							"Network error", Toast.LENGTH_SHORT).show();
					break;

				// Search result from local device
				case Connection.DEVICE_LIST_UPDATED:
					deviceListChanged();
					break;

				// BT stuff
				case Connection.BT_NOT_DISCOVERABLE:
					// Bluetooth sends 130 when the local device stops being discoverable, so the
					// user is asked again.
					ensureDiscoverable();
					break;
				case Connection.START_SEARCHING:
					mProgressbar.setVisibility(View.VISIBLE);
					mSearchAgain.setVisibility(View.INVISIBLE); 
					break;
				case Connection.STOPPED_SEARCHING:
					mProgressbar.setVisibility(View.INVISIBLE);
					mSearchAgain.setVisibility(View.VISIBLE); 
					break;
				default:
					break;
				} // switch
			}
		};
		ConnectionManager.getInstance(getApplicationContext());
		mDeviceList = ConnectionManager.getDeviceList();
		mCon = ConnectionManager.createConnection(getApplicationContext(),
				Connection.BLUETOOTH, mHandler);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mListView = (ListView) findViewById(R.id.BtSearchResult);
		resultAdapter = new DeviceListAdapter();
		mListView.setAdapter(resultAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("On click: Connect to device");
				connectToDevice(position);
			}
		});
		
		mSearchAgain = (Button) findViewById(R.id.bt_search_again_btn);
		mSearchAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(SEARCH_DIALOG);
			}
		});
		
		mProgressbar = findViewById(R.id.simple_progressbar);
	}
	
	private void ensureBluetoothOn() {
        // Check that Bluetooth is enabled
        if (mBtAdapter.isEnabled()) {
        	// If Bluetooth is already on, listening starts now. Otherwise it starts in
        	// onActivityResult after the user agrees.
        	mCon.startListen();
        } else {
            // Attempt to enable Bluetooth
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(discoverableIntent, INTENT_RES_START_BT);
        }
    }
	
	private void ensureDiscoverable() {
        // If the device is already discoverable, broadcasting starts at once. Otherwise it starts
        // from onActivityResult.
        if(mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        	mCon.startBroadcasting();
        } else {
            // Ask to be discoverable for 5 minutes
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivityForResult(discoverableIntent, INTENT_RES_START_DISCOVERY);
        }
    }

	/**
	 * 
	 * @param pos
	 *            the position of the device that we want to connect to in the
	 *            ListView with the search results
	 */
	private void connectToDevice(int pos) {
		
		// The dialog is cancelable. The handler dismisses it on connect, failure, timeout or
		// network error, and onPause dismisses it too.
		mDialog = ProgressDialog.show(
				BluetoothActivity.this,
				"二战坦克英雄",
				"正在连接，请稍后……",
				true);
		mDialog.setCancelable(true);
		// Connect to the selected device unless it is already connected
		mDevice = mDeviceList.getDevice(pos);
		if (!mDevice.isConnected()) {
			mCon.setupConnection(mDevice);
		}
	}

	private synchronized void startGame(){
		// Make sure that we only enter the function once if we have several
		// messages to wake up too, which makes the function race with eachother
		if(!mStartingGame){
			mStartingGame=true;
			Intent mPigHunter = new Intent(this, MPLevelActivity.class);
			startActivity(mPigHunter);
			overridePendingTransition(R.anim.transinright, R.anim.transoutright);
			finish();
		}
	}
	
	/**
	 * Start things that needs to wait until the UI has come up
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The wait runs on its own thread so the UI thread is not blocked. An interrupt only
		// shortens it; ensureBluetoothOn still runs unless onDestroy has closed the connection.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mCon != null) {
					ensureBluetoothOn();
				}
			}
		});
		t.start();
	}

	/**
	 * Remember to dismiss any open dialogs.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (mDialog != null)
			mDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// If a game is starting, the connection stays open for the next activity and only
		// broadcasting stops.
		if (mStartingGame == false) {
			mCon.closeConnection();
			mCon = null;
		} else {
			mCon.stopBroadcasting();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.transinleft,
		        R.anim.transoutleft);
		
	}

	/**
	 * Create the dialog asking the user to make sure the other device is
	 * searching over Bluetooth.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = new Dialog(this);

		AlertDialog.Builder builder;
		switch (id) {
		// All three ids build the same search prompt.
		case SHOW_TOO_LOW_GAME_VERSION:
		case SHOW_OPPONENT_TOO_LOW_GAME_VERSION:
		case SEARCH_DIALOG:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"请确保对方手机处于蓝牙搜索模式")
					.setCancelable(true)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Clearing the list before becoming discoverable drops the
									// results of the previous search.
									mDeviceList.clearList();
									resultAdapter.notifyDataSetChanged();
									mSearchAgain.setVisibility(View.INVISIBLE);
									ensureDiscoverable();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The dialog is removed rather than dismissed, so
									// onCreateDialog builds it afresh next time.
									removeDialog(SEARCH_DIALOG);
								}
							});
			d = builder.create();
			break;
		// Unknown ids get an empty Dialog, never null.
		default:
			break;
		}
		return d;
	}

	/**
	 * This callback is called when an Intent is finished with its task and is
	 * returning a result. If the user declines turning on Bluetooth, leave
	 * this activity.
	 * 
	 * @param requestCode
	 *            the code that this activity used to start the Intent
	 * @param resultCode
	 *            result code from the called Intent
	 * @param data
	 *            The possible intent data to be used.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		switch (requestCode) {
		case INTENT_RES_START_DISCOVERY:
			log("Result from starting BT: " + resultCode);
			// For a discoverable request the result code is the granted duration, not RESULT_OK,
			// so only a refusal is excluded.
			if (resultCode != RESULT_CANCELED) {
				mCon.startBroadcasting();
			}
			break;
		case INTENT_RES_START_BT:
			if(resultCode == RESULT_OK){
				if(mCon != null){
					mCon.startListen();
					if(resultAdapter != null)
						resultAdapter.notifyDataSetChanged();
				} else {
					//This should not happen, but just in case I'll leave it be
					Log.e("BT connection is null after requesting BT to start.");
					onBackPressed();
				}
			} else {
				//User said disagree... 
				onBackPressed();
			}
			break;
		default:
			break;
		}

	}

	public void deviceListChanged() {
		resultAdapter.notifyDataSetChanged();
	}

	/**
	 * This class holds the data needed to display the devices that we have
	 * found for use to choose between.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		/**
		 * Initialize the LayoutInflater
		 * 
		 */
		public DeviceListAdapter() {
			inflater = (LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// This counts the live list, so notifyDataSetChanged must follow every change to it.
			return mDeviceList.getNbrOfDevices();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position, not the Device. connectToDevice looks the device up in
			// mDeviceList.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {

			if (v == null) {
				// Recycled views are reused, and only a missing one is inflated.
				v = inflater.inflate(R.layout.listitem, null);
			}

			Device d = mDeviceList.getDevice(pos);
			TextView tv = (TextView) v.findViewById(R.id.device_name);
			tv.setTypeface(thf);
			// An empty name shows only the Bluetooth name. Otherwise the row reads " - name
			// (Bluetooth name)".
			if (d.getName().equals("")) {
				tv.setText(d.getBluetoothName());
			} else {
				tv.setText(" - " + d.getName() + " (" + d.getBluetoothName() + ")");
			}

			return v;
		}
	}
	
	private static void log(String msg) {
		Log.v("BTActivity " + msg);
	}
}
