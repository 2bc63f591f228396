package dy.android.at.pighunter.network.connection.bluetooth;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.Toast;

import dy.android.at.pighunter.MPLevelActivity;
import dy.android.at.pighunter.R;
import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.ConnectionManager;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.util.Log;

import java.io.IOException;

/**
 * Pairs two devices for a match. When opened from an NFC NDEF intent it connects as client to the
 * MAC address in the tag; on any other launch it listens as server. Both paths end in startGame
 * once the connection reports message 5.
 */
public class BluetoothNfcConnectActivity extends Activity {

	/**
	 * Server accept timeout in milliseconds: 12 * 1000 = 12000, so 12 seconds.
	 */
	private static final int TIMEOUT = 12 * 1000;
	private static final int REQ_BT_ENABLE = 42;
	/**
	 * These must stay equal to the literals 3434 and 5434 that the dialog listeners pass to
	 * removeDialog.
	 */
	private static final int SHOW_TOO_LOW_GAME_VERSION = 3434;
	private static final int SHOW_OPPONENT_TOO_LOW_GAME_VERSION = 5434;
	private BluetoothAdapter mAdapter;
	private String mMAC;
	private Connection mCon;
	private AsyncTask<Void, Void, BluetoothSocket> mTask;
	/**
	 * Guards startGame so the game activity is launched at most once, even if message 5 arrives
	 * twice.
	 */
	private boolean mStartingGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_progressbar);
        
        mAdapter = BluetoothAdapter.getDefaultAdapter(); // get a reference to the default Bluetooth adapter
        if (mAdapter != null) {
        	// action of the intent that started this activity
        	final String action = getIntent().getAction();
        	// if an NDEF message was discovered, it means we got called via NFC
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				// Only the first record of the first message is read. If it is missing or not a
				// MIME record, mTask stays null and nothing connects.
				NdefMessage[] msgs = null; // will contain an array of messages
				// get data from intent extra
				Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				// check if we really got a message
				if (rawMsgs != null) {
					msgs = new NdefMessage[rawMsgs.length];
					for (int i = 0; i < rawMsgs.length; i++) {
						msgs[i] = (NdefMessage) rawMsgs[i];
					}
				}
				// if there was fetched any data
				if (msgs != null && msgs.length > 0) {
					// get records of first message
					NdefRecord[] rcs = msgs[0].getRecords();
					// check if there are any records
					if (rcs != null && rcs.length > 0) {
						// get the first one
						NdefRecord rc = rcs[0];
						// see if it's a Mime record
						if (rc.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
							// get data from message
							byte[] mac = rc.getPayload();
							// convert to string, it's the MAC address
							mMAC = new String(mac);
							// as we received the MAC via NFC, we will work as a client
							mTask = new ClientTask();
						}
					}
				}
			} else {
				// we work as server, the service record is named after our own MAC
				mMAC = mAdapter.getAddress();
				// create new ServerTask
				mTask = new ServerTask();
			}
			// if a task was created
			if (mTask != null) {
				// if bluetooth adapter is not enabled
				if (!mAdapter.isEnabled()) {
					// ask the user to enable bluetooth
					Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The task is executed only after the user answers, in onActivityResult.
					// Running it here would start before the adapter is on.
					startActivityForResult(discoverableIntent, REQ_BT_ENABLE);
				} else {
					// it's enabled, directly start task
					mTask.execute();
				}
			}
        } else {
        	// looks like we don't have a bluetooth adapter, finish activity
        	finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == REQ_BT_ENABLE) {
			// A refusal, or no task to run, finishes the activity. An AsyncTask may be executed
			// only once, so this is its single start.
			if (resultCode == RESULT_OK && mTask != null) {
				// result is ok, we can execute task
				mTask.execute();
			} else {
				// finish activity as we can't do anything now
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
    
    @Override
	public void onBackPressed() {
		// here the user can cancel the connecting part
    	// so we have to cancel our task
		if (mTask != null) {
			// Interrupts the background thread. Clearing mTask makes a late onActivityResult
			// finish instead of executing a cancelled task.
			mTask.cancel(true);
			mTask = null;
		}
		// and finally call super back pressed
		super.onBackPressed();
	}
    
    /*==============================================================================================
	 * help methods
	 *=============================================================================================*/
	
	/**
	 * establish a connection with the given socket
	 * 
	 * @param bs
	 *            connected bluetooth socket
	 */
	protected void createConnection(BluetoothSocket bs) {
    	// check if we really got sth
		if (bs != null) {
			// bluetooth connection
			ConnectionManager.getInstance(this);
			// Runs on the task's background thread. The connection reports its events to mHandler,
			// which was created on the main thread. If the streams throw, mCon exists but was
			// never given them, and nothing is reported.
			mCon = ConnectionManager.createConnection(this, Connection.BLUETOOTH_DIRECT,
					mHandler);
			try {
				// hand the socket streams and the MAC over to the connection
				mCon.connectionEstablished(bs.getInputStream(),
						bs.getOutputStream(), null, null, mMAC, Connection.BLUETOOTH);
			} catch (IOException e) {
				// unable to create streams
			}
		}
    }

	/**
	 * Create dialog box for dialog with integer id
	 * 
	 * @param id
	 *            id of dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = new Dialog(this);
		switch (id) {

		}
		return d;
	}

    /*==============================================================================================
	 * private methods
	 *=============================================================================================*/

	private synchronized void startGame() {
		// The flag and synchronized together make a second call a no-op.
		if (!mStartingGame) {
			mStartingGame = true;
			Intent intent = new Intent(this, MPLevelActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/*==============================================================================================
	 * handler with messages
	 *=============================================================================================*/
	
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Errors only show a toast and leave the activity open. Message 11 answers with the
			// start signal; message 5 launches the game.
			switch (msg.what) {
			case Connection.DEVICE_CONNECTED:
				// game version (build version) is transmitted, a mismatch does not stop the game
				Device d = ConnectionManager.getRemoteConnection().getConnectedDevice();
				d.getGameVersion();
				mCon.sendStartGame();
				break;
			case Connection.CONNECTION_CLOSED:
				Toast.makeText(BluetoothNfcConnectActivity.this.getApplicationContext(),
						"Connection closed", Toast.LENGTH_SHORT).show();
				// connection closed
				break;
			case Connection.CONNECTION_FAILED:
				Toast.makeText(BluetoothNfcConnectActivity.this.getApplicationContext(),
						"连接失败!", Toast.LENGTH_SHORT).show();
				// connection failed
				break;
			case Connection.CONNECTION_LOST:
				Toast.makeText(BluetoothNfcConnectActivity.this.getApplicationContext(),
						"Connection lost", Toast.LENGTH_SHORT).show();
				// connection lost
				break;
			case Connection.CONNECTION_TIMED_OUT:
				Toast.makeText(BluetoothNfcConnectActivity.this.getApplicationContext(),
						"Connection timed out..", Toast.LENGTH_SHORT).show();
				// connection timeout
				break;
			case Connection.START_GAME:
				startGame();
				break;
			case Connection.NETWORK_ERROR:
				Toast.makeText(BluetoothNfcConnectActivity.this.getApplicationContext(),
						"Network error", Toast.LENGTH_SHORT).show();
				// network error
				break;

			default:
				break;
			}
		}

	};

	/*==============================================================================================
	 * private classes, asynchronous tasks
	 *=============================================================================================*/
    
    /**
     * Async task which creates a ServerSocket and waits for a connection.
     * The connection time out is set to TIMEOUT
     */
    private class ServerTask extends AsyncTask<Void, Void, BluetoothSocket> {

		@Override
		protected BluetoothSocket doInBackground(Void... params) {
			BluetoothSocket bs = null;
			// Insecure RFCOMM needs no pairing, and the client uses the same MY_UUID. accept
			// throws IOException once TIMEOUT passes, which leaves bs null so onPostExecute
			// finishes the activity.
			try {
				// cancel discovery before we create BluetoothServerSocket
				if (mAdapter.isDiscovering()) {
			        mAdapter.cancelDiscovery();
			    }
				// create new server socket
				BluetoothServerSocket socket = mAdapter.listenUsingInsecureRfcommWithServiceRecord(mMAC, Bluetooth.MY_UUID);
				// wait until we got a connection to server
				try {
					bs = socket.accept(TIMEOUT);
				} finally {
					// close socket, after a time-out too
					socket.close();
				}
				// check if we really got a socket
				if (bs != null && !isCancelled()) {
					// create connection
					createConnection(bs);
				}
			} catch (IOException e) {
				Log.d("Time-out or error when waiting for NFC-bluetooth");
			}
			return bs;
		}
		
		/**
		 * After a connection the activity stays open until message 5 starts the game.
		 */
		@Override
		protected void onPostExecute(BluetoothSocket result) {
			// no result (timeout) or cancelled, finish activity
			if (result == null || isCancelled()) {
				finish();
			}
		}
    	
    }
    
    /**
     * Async task which creates a socket and connects to a server
     * with the given MAC address.
     */
    private class ClientTask extends AsyncTask<Void, Void, BluetoothSocket> {

		@Override
		protected BluetoothSocket doInBackground(Void... params) {
			// cancel discovery before we connect
			if (mAdapter.isDiscovering()) {
		        mAdapter.cancelDiscovery();
		    }
			// get remote device with the mac
			BluetoothDevice remote = mAdapter.getRemoteDevice(mMAC);
			// prepare new BluetoothSocket
			BluetoothSocket bs = null;
			// connect blocks until connected or failed. On failure the socket is closed and null
			// is returned, so onPostExecute finishes the activity.
			try {
				// try to create and connect socket with MAC
				bs = remote.createInsecureRfcommSocketToServiceRecord(Bluetooth.MY_UUID);
				bs.connect();
				if (!isCancelled()) {
					// all good, create connection
					createConnection(bs);
				}
			} catch (IOException e) {
				Log.d("Error when connecting with NFC-bluetooth");
				// the socket is unusable, report no result
				if (bs != null) {
					try {
						bs.close();
					} catch (IOException e1) {
						// nothing more to do
					}
				}
				bs = null;
			}
			// return socket (if bs==null => error)
			return bs;
		}
		
		@Override
		protected void onPostExecute(BluetoothSocket result) {
			// no result (or error happend) or cancelled, finish activity
			if (result == null || isCancelled()) {
				finish();
			}
		}

		/**
		 * Receives the value doInBackground returned. A socket that connected after cancel skipped
		 * createConnection, so it is closed here.
		 */
		@Override
		protected void onCancelled(BluetoothSocket result) {
			// this method is called when we cancelled this task
			// close existing connection (if there is one)
			if (result != null) {
				try {
					result.close();
				} catch (IOException e) {
					// no good things to do now, give up
				}
			}
		}
    	
    }

}
