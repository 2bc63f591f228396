/*
 * Lazily created singleton that holds one RemoteConnection, one DeviceList and at most one
 * Connection, all static. getInstance must run before the other static methods, because it creates
 * the device list they use. createConnection always empties the list but reuses the current
 * Connection until removeConnection clears it.
 */
package dy.android.at.pighunter.network.connection;

import android.content.Context;
import android.os.Handler;

import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.util.Log;

public class ConnectionManager {
	private final static boolean DEBUG = true;

	private static ConnectionManager sINSTANCE = null;
	
	private static Connection sConnection;
	private static RemoteConnection sRemoteConnection = null;
	private static DeviceList sDeviceList = null;
	
	private ConnectionManager() {	
		sRemoteConnection = new RemoteConnection();
	}

	/**
	 * The Context is used only on the first call, when the device list is created.
	 */
	public static ConnectionManager getInstance(Context c) {
		
		if (sINSTANCE == null) {
			sINSTANCE = new ConnectionManager();
			sDeviceList = new DeviceList(c);
		}
		return sINSTANCE;
	}
	
	/**
	 * When a Connection already exists, the type and handler are ignored and the existing one is
	 * returned.
	 */
	public static Connection createConnection(Context c, int type, Handler h) {
		sDeviceList.clearList();
		if (sConnection == null) {
			sConnection = new Connection(c, type, sDeviceList, h);
		}
		return sConnection;
	}
	
	
	public void removeConnection() {
		sConnection = null;
	}
	
	
	public static Connection getConnection() {
		return sConnection;
	}
	
	
	public static RemoteConnection getRemoteConnection() {
		return sRemoteConnection;
	}
	
	
	public static DeviceList getDeviceList() {
		return sDeviceList;
	}
	
	
	public static void updateDeviceName(Device d) {
		sDeviceList.updateName(d);
	}
	
	
	private static void log(String s) {
		Log.v(s);
	}

}
