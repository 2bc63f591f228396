/*
 * Keeps the devices found or connected in the current session and reports each change to the UI
 * through Connection's static handler. Membership and lookup rely on Device.equals, which compares
 * addresses, so one address maps to at most one entry. It also remembers player names per address
 * through PTSettings, so a device known only by address can show a name saved earlier.
 */
package dy.android.at.pighunter.network.connection;

import android.content.Context;

import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class DeviceList {
	private final static boolean DEBUG = true;

	private ArrayList<Device> mDeviceList = null;
	
	private PTSettings mSettings;

	public DeviceList(Context c) {
		mDeviceList = new ArrayList<Device>();
		mSettings = new PTSettings(c);
	}

	public int getNbrOfDevices() {
		return mDeviceList.size();
	}

	/**
	 * A device whose address is already listed is ignored; its name is resolved before it is
	 * added.
	 */
	public void addDevice(Device d) {
		if (!mDeviceList.contains(d)) {
			updateName(d);
			mDeviceList.add(d);
			Connection.sendMessageToUi(Connection.DEVICE_LIST_UPDATED);
		}
	}
	
	/**
	 * An empty name is filled from the name saved for this address, or set to "Unknown"; a
	 * non-empty name is saved for that address.
	 */
	public void updateName(Device d) {
		if (d.getName().equals("")) {
			String address = d.getAdress();
			String storedName = mSettings.getRemotePlayerNameFromAddress(address);
			
			if (!storedName.equals("")) {
				d.setName(storedName);
			} else {
				d.setName("Unknown");
			}
		} else {
			mSettings.setRemotePlayerName(d.getName(), d.getAdress());
		}
	}

	/**
	 * Removal matches by address; the update is sent even when nothing was removed.
	 */
	public void removeDevice(Device d) {
		mDeviceList.remove(d);
		Connection.sendMessageToUi(Connection.DEVICE_LIST_UPDATED);
	}

	public Device getDevice(int pos) {
		return mDeviceList.get(pos);
	}

	/**
	 * Returns a new list, so callers can change the device list while looping over the result.
	 */
	public ArrayList<Device> getConnectedDevices() {
		ArrayList<Device> result = new ArrayList<Device>();

		for (Device d : mDeviceList) {
			if (d.isConnected()) {
				result.add(d);
			}
		}
		return result;
	}

	public Device findDeviceWithAddres(String adress) {
		log("Trying to find device: " + adress);
		Iterator<Device> iterator = mDeviceList.iterator();
		Device d;
		while (iterator.hasNext()) {
			d = iterator.next();
			log("Device: " + d.getAdress());
			// Returns the first device with an equal address, or null if none matches.
			if (d.getAdress().equals(adress)) {

				return d;
			}
		}
		return null;
	}

	/**
	 * Devices are not closed here, so Connection.closeConnection closes the connected ones before
	 * calling this.
	 */
	public void clearList() {
		log("Clering device list");
		mDeviceList.clear();
		Connection.sendMessageToUi(Connection.DEVICE_LIST_UPDATED);
	}

	public boolean anyDeviceConnected() {
		for (Device d : mDeviceList) {
			if (d.isConnected()) {
				return true;
			}
		}
		return false;
	}

	private static void log(String s) {
		if (DEBUG) {
			Log.v("DeviceList" + s);
		}
	}
}
