package dy.android.at.pighunter.network.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import dy.android.at.pighunter.util.Log;

import java.io.IOException;

/**
 * Class used to listen for incoming Bluetooth connections
 * 
 */
public class ConnectionListener extends Thread {

	private static final boolean DEBUG = true;

	private Bluetooth mBluetooth;
	private BluetoothAdapter mAdapter;

	 private final BluetoothServerSocket mmServerSocket;

	private volatile boolean mListen = true;

	/**
	 * Creates a new ConnectionListener object
	 * 
	 * @param b
	 *            Bluetooth instance that is notified about new connections
	 */
	public ConnectionListener(Bluetooth b) {
		mBluetooth = b;

		BluetoothServerSocket tmp = null;

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Listen for incoming bluetooth connections
		try {
			// Secure RFCOMM under the name "PigHunter", with the same MY_UUID that Connector
			// connects to.
			tmp = mAdapter.listenUsingRfcommWithServiceRecord("PigHunter",
					Bluetooth.MY_UUID);
		} catch (IOException e) {
			log("listen() failed");
			// Without a server socket there is nothing to listen on
			mListen = false;
		}

		mmServerSocket = tmp;
	}

	@Override
	public void run() {
		BluetoothSocket socket = null;

		log("started listen for connections");

		// Keeps accepting after each connection, so every peer that connects before cancel or a
		// failed accept is handed to mBluetooth.
		while (mListen) {
			try {
				socket = mmServerSocket.accept();
			} catch (IOException e) {
				if (mListen) {
					log("accept() failed");
				}
				socket = null;
				// A server socket whose accept failed does not recover, so listening ends
				mListen = false;
			}

			if (socket != null) {
				log("Got connection");

				// Bluetooth connection was established, notify connection layer
				try {
					String name = socket.getRemoteDevice().getName();
					String address = socket.getRemoteDevice().getAddress();
					// A remote device name may be null; an empty string is passed instead.
					if (name == null) {
						name = "";
					}
					mBluetooth.connectionEstablished(socket.getInputStream(),socket.getOutputStream(), null,
							name, address);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}

		log("stopped listen for connections");
	}

	/**
	 * stops the thread and closes the listening socket
	 */
	public void cancel() {
		log("cancel " + this);
		// Cleared before closing the socket, so the accept that close interrupts is not logged as
		// a failure and the loop exits.
		mListen = false;
		try {
			if (mmServerSocket != null) {
				mmServerSocket.close();
			}
		} catch (IOException e) {
			log("close() of server failed");
		}
	}

	/**
	 * prints message to logcat when DEBUG=true
	 * 
	 * @param s
	 *            message to log
	 */
	private static void log(String s) {
		if (DEBUG)
			Log.v("BT listener: " + s);
	}

}
