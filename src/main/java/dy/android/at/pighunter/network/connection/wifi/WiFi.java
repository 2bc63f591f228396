/*
 * Wi-Fi implementation of Connection.NetworkConnection that wires the discovery, listening and
 * connecting helpers to the shared Connection and UI handler. The constructor reads the device's
 * IP and builds the Broadcaster. Searching holds a multicast lock while broadcasting, and
 * startListen and setupConnection create a ConnectionListener and a Connector. Those helpers call
 * back here to forward established connections to Connection and status messages to the Handler.
 */
package dy.android.at.pighunter.network.connection.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.network.connection.DeviceList;
import dy.android.at.pighunter.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class WiFi implements Connection.NetworkConnection {
	private static final boolean DEBUG = true;
	private DeviceList mDeviceList = null;
	private Context mContext = null;
	/**
	 * Static, so every instance and helper thread posts to whichever handler was set last.
	 */
	public static Handler mHandler = null;
	private Broadcaster mBroadcaster;
	private WifiManager mWifiManager;
	private WifiManager.MulticastLock mMulticastLock;
	private ConnectionListener mConnectionListener;
	private Connection mConnection;
	
	public WiFi(Context c, DeviceList deviceL, Handler ha, Connection connection) {
		mContext = c;
		mDeviceList = deviceL;
		mHandler = ha;
		mConnection = connection;
		
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		// Android filters incoming multicast packets unless an app holds this lock, so the
		// listener needs it while searching.
		mMulticastLock = mWifiManager.createMulticastLock("PigHunter");
		// Searches may start more than once; one release in stopSearch frees the lock
		mMulticastLock.setReferenceCounted(false);
		
		// The broadcaster keeps the IP address read at this moment.
		mBroadcaster = new Broadcaster(this, deviceL, wifiInfo.getIpAddress());
	}

	@Override
	public void setUI(Handler ha) {
		if (DEBUG) {
			log("Changing UI handler");
		}
		mHandler = ha;
	}

	@Override
	public boolean connectionAvailable() {
		// Checks only that Wi-Fi is switched on, not that a network is joined.
		return mWifiManager.isWifiEnabled();
	}

	@Override
	public void makeConnectionAvailable() {
	}

	protected void connectionEstablished(InputStream in, OutputStream out, Device dev, String name, String address) {
		// Adds the WIFI type so Connection knows which transport produced the streams.
		mConnection.connectionEstablished(in, out, dev, name, address, Connection.WIFI);
	}
	
	@Override
	public void close() {
		
	}

	@Override
	public void startListen() {
		// At most one listener runs at a time; stopListen clears the field so a later call can
		// start a new one.
		if (mConnectionListener == null) {
			mConnectionListener = new ConnectionListener(this);
		}
	}

	@Override
	public void stopListen() {
		if (mConnectionListener != null) {
			mConnectionListener.stopListening();
			mConnectionListener = null;
		}
	}

	@Override
	public void searchForDevices() {
		// The lock is taken before the threads start, so the listener's first packets are not
		// filtered.
		mMulticastLock.acquire();
		mBroadcaster.startBroadcasting();
	}

	@Override
	public void stopSearch() {
		mBroadcaster.stopBroadcaster();
		// Released only while held, so a repeated stopSearch does nothing here.
		if (mMulticastLock.isHeld()) {
			mMulticastLock.release();
		}
	}

	@Override
	public void setupConnection(Device dev) {
		// Connector starts its own thread; the result arrives through connectionEstablished or
		// connectionFailed.
		new Connector(dev, this);
	}
	
	protected void searchStarted() {
		// Called from the Searcher thread; the Handler delivers the message on its own looper.
		mHandler.sendEmptyMessage(Connection.START_SEARCHING);
	}
	
	protected void stoppedSearching() {
		mHandler.sendEmptyMessage(Connection.STOPPED_SEARCHING);
	}
	
	protected void connectionFailed(Device dev) {
		mHandler.sendEmptyMessage(Connection.CONNECTION_FAILED);
		// The UI is told first, and then the unreachable device is removed from the list.
		mDeviceList.removeDevice(dev);
	}
	
	protected void connectionClosed() {
		mHandler.sendEmptyMessage(Connection.CONNECTION_CLOSED);
	}
	
	private static void log(String message) {
		if (DEBUG) {
			Log.v("Wifi:" + message);
		}
	}
}
