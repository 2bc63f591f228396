package dy.android.at.pighunter.network.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.network.connection.DeviceList;
import dy.android.at.pighunter.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth side of a Connection. It keeps found and paired devices in the DeviceList, runs the
 * listener and connector threads, and reports progress to the UI handler as numeric messages.
 */
public class Bluetooth implements Connection.NetworkConnection {
	
	private static final boolean DEBUG = true;
	
	// Name for the SDP record when creating server socket
    protected static final String NAME = "ProTanks";
    
	// Unique UUID for this application
    protected static final UUID MY_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

    // Connection thread
	private ConnectionListener mListener;
	// Connector thread
	private Connector mConnector;
	
	/** The UI handler */
	private static Handler mHandler;
	
	private Connection mConnection;
	
	/** This devices local Bluetooth adapter
     */
	private BluetoothAdapter mBtAdapter;
	
	/** The applications context - needed for registering Broadcast receivers
	 * and accessing system services */
	private Context mContext;
	
	/** All found devices are added to this list
	 */
	private DeviceList mDeviceList = null;
	
	/** Start search as soon as BT is on
	 */
	private boolean mStartSearch = false;
	private boolean mStartListen = false;
	/** Keep track of changes in scan mode.
	 */
	private int mBtScanMode = -2;

	/**
	 * Constructor. Prepares a new BT session.
	 * 
	 * @param c Application's context is needed for registering broadcast receivers
	 * @param deviceList The DeviceList where found devices is stored
	 * @param handler The Handler that will receive messages from the thread
	 * @param con
	 */
	public Bluetooth(Context c, DeviceList deviceList, Handler handler, Connection con) {
		mContext = c;
		mDeviceList = deviceList;
		// mHandler is static, so every Bluetooth instance shares it and the last handler set
		// receives all messages.
		mHandler = handler;
		mConnection = con;
        // Get local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Without a context no receivers are registered. A search asked for while Bluetooth is off
        // is then never resumed, and close() does nothing.
        if (mContext != null) {
			// Register for broadcasts when a device is discovered
			log("Registering receiver");
			// One receiver is registered with four filters. The single unregisterReceiver call in
			// close() removes all of them.
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			mContext.registerReceiver(mReceiver, filter);
			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mContext.registerReceiver(mReceiver, filter);
			// Register for broadcasts on BluetoothAdapter state change
			filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			mContext.registerReceiver(mReceiver, filter);
			// Register for broadcasts for Bluetooth scan mode change
			filter = new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
			mContext.registerReceiver(mReceiver, filter);
		}
        // Paired phones and desktops are listed straight away, before any search.
        getPairedDevices();
	}
	
	/**
	 * No context means no receivers, no initial paired device list, and close() does nothing.
	 */
	public Bluetooth(DeviceList deviceList, Handler handler, Connection con) {
		mDeviceList = deviceList;
		mHandler = handler;
		mConnection = con;
        // Get local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public void getPairedDevices() {
		if(mBtAdapter != null){
			Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
	        for(BluetoothDevice device: pairedDevices) {
	        	// Paired devices may be smartphones or desktops, while discovery results are
	        	// limited to smartphones.
	        	if(device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART
	    				|| device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP){
			        String name = device.getName();
			        // A device may report no name, so an empty string keeps the Device name
			        // non-null.
			        if (name == null)
						name = "";
					Device d = new Device("", name, device.getAddress(), Device.BLUETOOTH);
		        	// 12 is the value of BluetoothDevice.BOND_BONDED.
		        	if(device.getBondState() == BluetoothDevice.BOND_BONDED){
		        		d.setPaired(true);
		        	}
		        	mDeviceList.addDevice(d);
	        	}
	        }
		}
	}


	@Override
	public void setUI(Handler handler) {
		log("Changing UI handler");
		mHandler = handler;
	}

	@Override
	public boolean connectionAvailable() {
		return (mBtAdapter != null) && mBtAdapter.isEnabled();
	}

	@Override
	public void makeConnectionAvailable() {
	}
	
	
	protected void connectionEstablished(InputStream is, OutputStream os, Device device, String name, String address) {
		// Discovery is cancelled before the streams are handed over, because an active scan slows
		// a Bluetooth connection.
		if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
		
		mConnection.connectionEstablished(is, os, device,
				name, address, Connection.BLUETOOTH);
	}
	
	protected void searchStarted() {
		// BluetoothActivity shows its progress bar on 15 and hides the search button.
		mHandler.sendEmptyMessage(Connection.START_SEARCHING);
	}

	protected void stoppedSearching() {
		// BluetoothActivity hides its progress bar on 16 and shows the search button again.
		mHandler.sendEmptyMessage(Connection.STOPPED_SEARCHING);
	}
	
	protected void connectionFailed(Device d) {
		mHandler.sendEmptyMessage(Connection.CONNECTION_FAILED);
	}
	
	protected void connectionClosed() {
		mHandler.sendEmptyMessage(Connection.CONNECTION_CLOSED);
	}
	
	/**
	 * Called when the local device stops being discoverable.
	 */
	private void discoveryModeStopped() {
		// BluetoothActivity answers 130 by asking for the device to become discoverable again.
		mHandler.sendEmptyMessage(Connection.BT_NOT_DISCOVERABLE);
	}

	@Override
	public void close() {
		if (mContext != null) {
			log("Unregister receiver");
			mContext.unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void startListen() {
		// Any previous listener is cancelled so only one accepting thread runs.
		if (mListener != null) {
			mListener.cancel();
			mListener = null;
		}
		
		mListener = new ConnectionListener(this);
		mListener.start();
		mStartListen = false;
	}

	@Override
	public void stopListen() {
		if (mListener != null) {
			mListener.cancel();
			mListener = null;
		}
	}

	@Override
	public void searchForDevices() {
		if (mBtAdapter.isEnabled()) {
			// A running discovery is cancelled first so startDiscovery begins a fresh scan.
			if (mBtAdapter.isDiscovering()) {
				mBtAdapter.cancelDiscovery();
			}
			mBtAdapter.startDiscovery();
			searchStarted();
			mStartSearch = false;
			log("BT search started");
		} else {
			// The search is deferred. The ACTION_STATE_CHANGED receiver starts it once the adapter
			// is enabled.
			mStartSearch = true;
			log("search waiting for BT to turn on...");
		}
	}
	
	@Override
	public void stopSearch() {
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		// This is reported even when no discovery was running, so the UI always resets its search
		// controls.
		stoppedSearching();
	}

	
	@Override
	public void setupConnection(Device mDevice) {
		// Only one connector exists at a time, and an earlier attempt is cancelled.
		if (mConnector != null) {
			mConnector.cancel();
			mConnector = null;
		}
		
		//IMPORTANT: device has to be set before the connection thread is started
		mConnector = new Connector(this, mDevice);
		
		mConnector.start();
	}
	
	/**
	 * The BroadcastReceiver that listens for discovered devices, the end of
	 * discovery and changes of the adapter state and scan mode.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// A device has been found - save it
				BluetoothDevice bd = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				log("已发现对方设备" + bd.getName());
				// Only smartphones are added to the device list
				if(bd.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PHONE_SMART){
					String name = bd.getName();
					if (name == null)
						name = "";
					Device d = new Device("", name, bd.getAddress(), Device.BLUETOOTH);
					if(bd.getBondState() == BluetoothDevice.BOND_BONDED){
		        		d.setPaired(true);
		        	}
					mDeviceList.addDevice(d);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				log("搜索结束");
				stoppedSearching();
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				log("设备状态发生变化");
				// A pending search comes first. Otherwise, once the adapter is on, paired devices
				// are listed again.
				if (mStartSearch && mBtAdapter.isEnabled()) {
					searchForDevices();
				} else if(BluetoothAdapter.STATE_ON == BluetoothAdapter.getDefaultAdapter().getState()){
					getPairedDevices();
				}
			} else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
				log("蓝牙扫描模式发生变化");
				if (mStartListen && mBtAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					startListen();
				}
				// mBtScanMode starts at -2, which never equals SCAN_MODE_CONNECTABLE_DISCOVERABLE.
				// So the first event cannot report discoverability ending; only a change away from
				// that mode does.
				if (mBtScanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
						&& mBtAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
					discoveryModeStopped();
				}
				mBtScanMode = mBtAdapter.getScanMode();
			}
		}
	};
	
	private static void log(String msg) {
		Log.v("BT: " + msg);
	}
}
