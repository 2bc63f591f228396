/*
 * Accepts incoming TCP game connections on port 4747 on a background thread that the constructor
 * starts. Each accepted socket's streams and remote address go to WiFi.connectionEstablished.
 * stopListening clears the loop flag and closes the server socket to end the thread.
 */
package dy.android.at.pighunter.network.connection.wifi;

import dy.android.at.pighunter.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class ConnectionListener {

	private static final boolean DEBUG = true;
	private Thread mListen = null;
	private ServerSocket mListenSocket = null;	
	/**
	 * volatile so the listen thread sees the change made by stopListening.
	 */
	private volatile boolean continiueListen = true;
	private WiFi mWiFi = null;
		
	protected ConnectionListener(WiFi wifi) {
		mWiFi = wifi;
		// ListenThread's constructor opens the server socket here, on the caller's thread, before
		// the thread starts.
		mListen = new Thread(new ListenThread(4747));
		mListen.start();
	}
	
	protected void stopListening() {
		log("Stoping listening for connections");
		continiueListen = false;
		if (mListenSocket != null) {
			try {
				// Closing makes a blocked accept throw, so the loop rechecks the flag at once
				// instead of waiting out the 5-second timeout.
				mListenSocket.close();
			} catch (IOException e) {
				if (DEBUG) {
					e.printStackTrace();		
				}
			}
		}
		mListen = null;
	}
	
	private class ListenThread implements Runnable {
		
		public ListenThread(int listen) {
			try {
				mListenSocket = new ServerSocket(listen);
				// accept gives up every 5000 ms so the loop can notice a cleared flag.
				mListenSocket.setSoTimeout(5000);
				mListenSocket.setReuseAddress(true);
			} catch (IOException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
			if (mListenSocket == null) {
				log("Error: Unable to create ServerSocket...");
			}
		}
		
		@Override
		public void run() {
			Socket socket = null;
			log("Start listening for connections");
			while (continiueListen) {
				// Accept timeouts land in the empty catch, and the loop simply tries again.
				try {
					// Without a server socket there is nothing to accept, so the loop ends.
					if (mListenSocket != null) {
						socket = mListenSocket.accept();
					} else {
						continiueListen = false;
						if (DEBUG) {
							log("mListenSocket is null, what happend?");
						}
					}
					if (socket != null && socket.isConnected()) {
						if (DEBUG) {
							log("Got socket connection from client!");
						}
						// No Device and an empty name are passed, so the caller is identified only
						// by its address.
						mWiFi.connectionEstablished(socket.getInputStream(), socket.getOutputStream(), null, "", socket.getInetAddress().getHostAddress());
					} else {
						continiueListen = false;
					}
				} catch (IOException e) {
				}
			}
			if (DEBUG) {
				log("Stopped listening for connections due to continiueListen == false");
			}
			// Closed here as well in case the loop ended without stopListening.
			if (mListenSocket != null)
				try {
					log("Closing listening socket");
					mListenSocket.close();
				} catch (IOException e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}
		}
	}
	
	private static void log(String message) {
		if (DEBUG) {
			Log.v("Wifi listener: " + message);
		}
	}
}
