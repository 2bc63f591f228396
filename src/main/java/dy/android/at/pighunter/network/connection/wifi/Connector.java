/*
 * Opens an outgoing TCP connection to a discovered device's address on port 4747, the port
 * ConnectionListener accepts on. The constructor prepares the socket and starts a thread. That
 * thread connects with a one-second timeout and hands the streams and Device to WiFi, or reports
 * the failure so WiFi removes the device from the list.
 */
package dy.android.at.pighunter.network.connection.wifi;

import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class Connector {
	
	private static final boolean DEBUG = true;
	private WiFi mWiFi = null;
	private Device mDevice = null;
	private Thread mConnect = null;
	private Socket mConnectSocket = null;
	private SocketAddress address = null;
	
	protected Connector(Device dev, WiFi wifi) {
		mDevice = dev;
		mWiFi = wifi;
		mConnect = new Thread(new ConnectThread());
		mConnect.start();
	}
	
	protected void stopConnect() {
		// Only the reference is dropped; the connect attempt runs to completion.
		mConnect = null;
	}
	
	private class ConnectThread implements Runnable {
		
		public ConnectThread() {
			try {
				// Built on the caller's thread when the Runnable is created; an exception here
				// leaves address null.
				mConnectSocket = new Socket();
				mConnectSocket.setReuseAddress(true);
				address = new InetSocketAddress(mDevice.getAdress(), 4747);
			} catch (Exception ie) {
				if (DEBUG) {
					ie.printStackTrace();
				}
			}
		}
	
		@Override
		public void run() {
			try {
				log("Trying to connect to device: " + address.toString());
				if (mConnectSocket.isConnected()) {
					log("ERROR: Already connected to a device.");
				}
				// Waits at most 1000 ms for the other side to accept.
				mConnectSocket.connect(address, 1000);
				if (mConnectSocket.isConnected()) {
					log("Connected to another device!!!");
					// Name and address are passed as null because the Device already identifies
					// the peer.
					mWiFi.connectionEstablished(mConnectSocket.getInputStream(), mConnectSocket.getOutputStream(), mDevice, null, null);
				}
			} catch (IOException e) {
				// While DEBUG is set, the socket is closed and WiFi is told, which also removes
				// the device from the list.
				if (DEBUG) {
					log("Unable to connect to " + mDevice.toString());
					try {
						mConnectSocket.close();
					} catch (IOException e1) {
					}
					mWiFi.connectionFailed(mDevice);
					e.printStackTrace();
				}
			}
		}
	}
	
	private static void log(String message) {
		if (DEBUG) {
			Log.v(message);
		}
	}
}
