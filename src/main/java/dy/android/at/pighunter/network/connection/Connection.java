/*
 * Picks and drives one transport (Wi-Fi, Bluetooth or direct Bluetooth) through the
 * NetworkConnection contract and binds incoming streams to Device objects. The transport, the
 * device list, the UI handler and the local player info are static, so Device threads can report
 * to the UI and remove themselves without holding a Connection. The transport calls
 * connectionEstablished with a socket's streams, which attaches them to an existing or new Device.
 * closeConnection undoes everything in order: it detaches from ConnectionManager, closes every
 * connected device, empties the list, stops listening and searching, then closes the transport.
 */
package dy.android.at.pighunter.network.connection;

import android.content.Context;
import android.os.Handler;

import dy.android.at.pighunter.network.connection.bluetooth.Bluetooth;
import dy.android.at.pighunter.network.connection.wifi.WiFi;
import dy.android.at.pighunter.network.protocol.MessagePacket;
import dy.android.at.pighunter.network.protocol.PlayerInfoPacket;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Connection {
	private final static boolean DEBUG = true;

	public final static int DEVICE_LIST_UPDATED = 10;
	public final static int DEVICE_CONNECTED = 11;
	public final static int GOT_CONNECTION = 12;
	public final static int START_GAME = 5;
	public final static int CONNECTION_LOST = 102;
	public final static int START_SEARCHING = 15;
	public final static int STOPPED_SEARCHING = 16;
	public final static int CONNECTION_TIMED_OUT = 17;
	public final static int CONNECTION_CLOSED = 14;
	public final static int CONNECTION_FAILED = 106;
	public final static int NETWORK_ERROR = 101;

	public final static int BT_NOT_DISCOVERABLE = 130;
	public final static int SW_VERSION_TO_LOW = 120;
	public final static int OPPONENT_SW_VERSION_TO_LOW = 121;

	public final static int WIFI = 1;
	public final static int BLUETOOTH = 0;
	public final static int BLUETOOTH_DIRECT = 2;

	/**
	 * Contract each transport fulfils; Connection only forwards to it, so search, listen and
	 * connect behaviour lives in the implementations.
	 */
	public interface NetworkConnection {
		public void searchForDevices();

		public void stopSearch();

		public void startListen();

		public void stopListen();

		public void setupConnection(Device d);

		public void close();

		public boolean connectionAvailable();

		public void makeConnectionAvailable();

		public void setUI(Handler h);
	}

	/**
	 * Shared by every Connection instance: a new instance replaces it and closeConnection sets it
	 * to null, after which the guarded methods do nothing.
	 */
	private static NetworkConnection sConnection = null;
	private static DeviceList sDeviceList = null;
	/**
	 * Only WIFI, BLUETOOTH and BLUETOOTH_DIRECT create a transport; any other value leaves
	 * sConnection as it was, possibly null.
	 */
	private int mMode = -1;
	private static Handler sHandler = null;
	private static PlayerInfoPacket sMyInfo;
	
	private ConnectionManager sConnectionManager;

	/**
	 * Overwrites the static list and handler and loads the local info packet that getMyInfo
	 * returns and Device sends after the "connected" handshake.
	 */
	public Connection(Context c, int type, DeviceList list, Handler ui) {
		mMode = type;
		sDeviceList = list;
		sHandler = ui;
		
		sConnectionManager = ConnectionManager.getInstance(c);
		
		PTSettings settings = new PTSettings(c);
		sMyInfo = settings.getMyInfoPacket();

		if (mMode == WIFI) {
			log("Creating wifi connection");
			sConnection = new WiFi(c, sDeviceList, ui, this);
		} else if (mMode == BLUETOOTH) {
			log("Creating BT connection");
			sConnection = new Bluetooth(c, sDeviceList, ui, this);
		} else if (mMode == BLUETOOTH_DIRECT) {
			log("Creating direct BT connection");
			sConnection = new Bluetooth(sDeviceList, ui, this);
		}
	}

	/**
	 * Replaces both the handler used by sendMessageToUi and the transport's own; sConnection is
	 * dereferenced without a check, so it must be set.
	 */
	public void setUI(Handler ui) {
		sHandler = ui;
		sConnection.setUI(ui);
		log("Connection: Updated UI handler");
	}

	/**
	 * With no handler the message is dropped, which is how closeConnection silences the updates
	 * sent while devices shut down.
	 */
	public static void sendMessageToUi(int what) {
		if (sHandler != null) {
			sHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Only a device in CONNECTED state is skipped; CONNECTING or NOT_CONNECTED devices are passed
	 * to the transport again.
	 */
	public void setupConnection(Device d) {
		if (!d.isConnected()) {
			sConnection.setupConnection(d);
		}
	}

	public void closeConnection() {
		if (sConnection != null) {
			// Cleared first, so list updates and CONNECTION_LOST messages sent during teardown
			// reach no UI.
			sHandler = null;
			
			// Lets ConnectionManager.createConnection build a fresh Connection next time instead
			// of returning this one.
			sConnectionManager.removeConnection();
			
			// getConnectedDevices returns a copy, so Device.closeConnection removing itself from
			// sDeviceList does not disturb this loop.
			ArrayList<Device> connectedDevices = sDeviceList
					.getConnectedDevices();
			for (Device d : connectedDevices) {
				d.closeConnection();
			}
			sDeviceList.clearList();

			// Runs before close while sConnection is still set; stopBroadcasting does nothing once
			// it is null.
			stopBroadcasting();

			sConnection.close();
			sConnection = null;
			log("Connection closed");
		}
	}

	/**
	 * One packet instance is queued to every device; each writer resets its stream, so sending it
	 * repeatedly writes it in full each time.
	 */
	private final MessagePacket start = new MessagePacket("start");

	public void sendStartGame() {
		ArrayList<Device> connectedDevices = sDeviceList.getConnectedDevices();
		for (Device d : connectedDevices) {
			log("sending start to " + d.toString());
			d.sendObject(start);
		}
	}

	public static PlayerInfoPacket getMyInfo() {
		return sMyInfo;
	}

	public void stopBroadcasting() {
		if (sConnection != null) {
			sConnection.stopListen();
			sConnection.stopSearch();
		}
	}

	public void startBroadcasting() {
		if (sConnection != null) {
			sConnection.searchForDevices();
		}
	}

	public void startListen() {
		if (sConnection != null) {
			sConnection.startListen();
		}
	}

	/**
	 * Called by Device.closeConnection through the static list, so it works even when the caller
	 * holds no Connection.
	 */
	public static void removeDevice(Device d) {
		sDeviceList.removeDevice(d);
		sendMessageToUi(CONNECTION_LOST);
	}

	/**
	 * Synchronized so two transport threads can't both miss the same address and add it twice. An
	 * outgoing connect passes its Device; an incoming one passes null and is matched by address or
	 * added as new.
	 */
	public synchronized void connectionEstablished(
			InputStream remoteInputStream, OutputStream remoteOutputStream,
			Device d, String deviceName, String address, int type) {
		log("public synchronized void connectionEstablished(Socket s, Device d) ");
		if (d != null) {
			d.gotConnection(remoteInputStream, remoteOutputStream);
		} else {
			Device dev = sDeviceList.findDeviceWithAddres(address);
			if (dev == null) {
				Device newDevice = null;
				if (type == BLUETOOTH) {

					// For Bluetooth the reported name is stored as the Bluetooth name; the empty
					// player name makes addDevice fill in a name saved for this address, or
					// "Unknown".
					newDevice = new Device("", deviceName, address, type);
				} else if (type == WIFI) {
					// For Wi-Fi the reported name becomes the player name, which addDevice saves
					// against the address.
					newDevice = new Device(deviceName, "", address, type);
				}
				sDeviceList.addDevice(newDevice);
				newDevice.gotConnection(remoteInputStream, remoteOutputStream);
			} else {
				// A device already in the list is reused; gotConnection ignores it unless it is
				// NOT_CONNECTED.
				dev.gotConnection(remoteInputStream, remoteOutputStream);
			}
		}
	}

	private static void log(String s) {
		Log.v(s);
	}
}
