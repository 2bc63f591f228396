package dy.android.at.pighunter.network.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.util.Log;

import java.io.IOException;

/**
 * Class used to create Bluetooth connections to remote devices.
 * 
 */
public class Connector extends Thread {

	private static final boolean DEBUG = true;

	private BluetoothAdapter mAdapter;
	private Bluetooth mBluetooth;
	private Device mDevice;

	private final BluetoothSocket mmSocket;

	/**
	 * Creates a new Connector object
	 * 
	 * @param b
	 *            Bluetooth instance that is notified about the result
	 * @param device
	 *            the remote device to connect to
	 */
	public Connector(Bluetooth b, Device device) {
		mBluetooth = b;
		mDevice = device;
		// init bluetooth adapter
		mAdapter = BluetoothAdapter.getDefaultAdapter();

		// get a BluetoothDevice from the given MAC address
		BluetoothDevice BtDevice = mAdapter.getRemoteDevice(device.getAdress());

		BluetoothSocket tmp = null;
		try {
            // MY_UUID is the app's UUID string, also used by the server code
            tmp = BtDevice.createRfcommSocketToServiceRecord(Bluetooth.MY_UUID);
        } catch (IOException e) {
        	log("create() failed");
        }
		mmSocket = tmp;

		// cancel discovery to improve connection speed (according to bluetooth
		// API)
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
	}

	/**
	 * runs the Connector thread
	 */
	public void run() {
		log("trying to connect");
		// No socket could be made for the device, which counts as a failed connection
		if (mmSocket == null) {
			mBluetooth.connectionFailed(mDevice);
			return;
		}

		// try to connect to the other device
		try {
			// Blocks until connected or failed. On failure connectionFailed is reported and the
			// socket closed, so connectionEstablished is never called for that attempt.
			mmSocket.connect();
		} catch (IOException e) {
			// connection failed
			log("连接失败");
			mBluetooth.connectionFailed(mDevice);
			// close the socket
			try {
				mmSocket.close();
			} catch (IOException e1) {
				log("unable to close() socket during connection failure");
			}
			// return and terminate this thread
			return;
		}

		try {
			// connection established, notify connection layer
			mBluetooth.connectionEstablished(mmSocket.getInputStream(), mmSocket.getOutputStream(), mDevice, null, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * closes the connection
	 */
	public void cancel() {
		// Closing from another thread makes a pending connect throw, which then reports
		// connectionFailed.
		try {
			if (mmSocket != null) {
				mmSocket.close();
			}
		} catch (IOException e) {
			log("close() of connect socket failed");
		}
	}

	/**
	 * prints message to logcat (if DEBUG = true)
	 * 
	 * @param s
	 *            message to log
	 */
	private static void log(String s) {
		if (DEBUG)
			Log.v("BT connector: " + s);
	}

}
