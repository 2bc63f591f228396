/*
 * Finds other players on the local network by UDP multicast on port 4444. startBroadcasting
 * launches two threads. Searcher sends a "PigHunter:<name>:<version>" datagram to the discovery
 * group every second. Listener joins the same group, parses such datagrams from other addresses
 * and adds each sender to the shared DeviceList as a WiFi Device. Both loops run until
 * stopBroadcaster clears their flags, and the searcher reports its start and stop to WiFi, which
 * forwards them to the UI handler.
 */
package dy.android.at.pighunter.network.connection.wifi;

import android.text.format.Formatter;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.network.connection.DeviceList;
import dy.android.at.pighunter.network.protocol.PlayerInfoPacket;
import dy.android.at.pighunter.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

public class Broadcaster {

	private static final boolean DEBUG = false;	
	private Thread mSearcher = null;
	private Thread mListener = null;
	/**
	 * Loop flag read by the Searcher thread; stopBroadcaster clears it and the loop exits on its
	 * next check.
	 */
	private boolean mSearch = true;
	/**
	 * Loop flag read by the Listener thread; it is also cleared by any receive failure.
	 */
	private boolean mListen = true;
	/**
	 * Set by startBroadcasting and cleared by Searcher when its loop ends; while it is set, no new
	 * threads are created.
	 */
	private boolean mIsBroadcasting = false;
	private String myName = "";
	/**
	 * This device's own address in dotted form, compared with sender addresses so the listener
	 * skips its own announcements.
	 */
	private String mOwnIp = "";
	private WiFi mWiFi;
	private DeviceList mDeviceList;
	
	public Broadcaster(WiFi wifi, DeviceList devList, int ip) {
		mWiFi = wifi;
		mDeviceList = devList;
		// The int from WifiInfo is turned into a dotted string of the same form that
		// getHostAddress returns for incoming packets.
		mOwnIp = Formatter.formatIpAddress(ip);
		// The name is copied once here, so the announcement keeps this value for the life of the
		// broadcaster.
		PlayerInfoPacket me = Connection.getMyInfo();
		myName = me.playerName;
	}
	
	/*
	 * Start broadcasting
	 */
	protected void startBroadcasting() {
		log("Attempting to start wifi broadcaster...");
		mSearch = true;
		mListen = true;
		// A thread starts only if none is recorded and no broadcast is running.
		if (mSearcher == null && !mIsBroadcasting) {
			mSearcher = new Thread(new Searcher());
			mSearcher.start();
			log("Starting broadcast searcher thread...");
		}
		if (mListener == null && !mIsBroadcasting) {
			mListener= new Thread(new Listener());
			mListener.start();
			log("Starting broadcast listener thread...");
		}
		mIsBroadcasting = true;
	}
	
	/*
	 * Stop broadcasting
	 */
	protected void stopBroadcaster() {
		mSearch = false;
		mListen = false;
		// Only the references are dropped; each thread ends on its own once it sees its cleared
		// flag, Searcher within about a second.
		if (mSearcher != null) {
			mSearcher = null;
		}
		if (mListener != null) {
			mListener = null;
		}
	}
	
	private class Searcher implements Runnable {
		
		@Override
		public void run() {
			MulticastSocket ms = null;
			InetAddress group = null;
			DatagramPacket dp;
			
			try {
				ms = new MulticastSocket();
				ms.setReuseAddress(true);
				// The discovery address is a setting: runs on one machine point it at 127.0.0.1.
				group = InetAddress.getByName(System.getProperty("pighunter.discovery", "230.0.0.1"));
				log("Created smulticast socket for sending");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				// Listener relies on this layout: a 10-character "PigHunter:" prefix, then the
				// name, then the version after the last colon.
				String message = "PigHunter:" + myName + ":"
						+ LocalConfig.GAME_VERSION;
				byte[] sendData = message.getBytes();
				dp = new DatagramPacket(sendData, sendData.length, group, 4444);
				// Reported before the first send so the UI learns that the search began.
				mWiFi.searchStarted();
				while (mSearch) {
					ms.send(dp);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (!mSearch) {
					log("Stopped sending multicast packages");
					mWiFi.stoppedSearching();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				mWiFi.stoppedSearching();
			}
			
			// Clearing mIsBroadcasting after the close lets a later startBroadcasting create
			// threads again.
			ms.close();
			mIsBroadcasting = false;
		}
	}
	
	private class Listener implements Runnable {
		
		@Override
		public void run() {
			MulticastSocket ms = null;
			InetAddress ia = null;
			try {
				// Bound to the port the searcher sends to; the own-IP check below drops any of
				// this device's own announcements.
				ms = new MulticastSocket(4444);
				// receive waits at most 2000 ms, and a timeout throws.
				ms.setSoTimeout(2000);
				ms.setReuseAddress(true);
				log("Created socket for multicast listener");
			} catch (IOException e) {
				e.printStackTrace();
				// Without the port there is nothing to listen on
				return;
			}
			try {
				ia = InetAddress.getByName(System.getProperty("pighunter.discovery", "230.0.0.1"));
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			try {
				ms.joinGroup(ia);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			while (mListen) {
				// A fresh 256-byte buffer for each packet; longer datagrams are cut to this size.
				byte[] buffer = new byte[256];
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
				try {
					ms.receive(dp);
				} catch (IOException e) {
					// Any receive failure, including the 2-second timeout, ends listening.
					mListen = false;
				}
				
				// After a failed receive the new packet has no address, so this check skips it.
				if (dp != null && dp.getAddress() != null) {
					String packetIp = dp.getAddress().getHostAddress();
					log("ownIP: " + mOwnIp + " packetIP: " + packetIp);
					if (packetIp != null && !mOwnIp.equals(packetIp)) {
						String recievedMessage = new String(dp.getData(), 0, dp.getLength());
						if (recievedMessage.contains("PigHunter")) {
							// Length of the "PigHunter:" prefix. Example: "PigHunter:Bob:3" gives
							// nameEnd 13, name "Bob", gameStart 13 and version 3. With no colon
							// after the prefix, the name stays empty and the version stays -1.
							int offset = 10;
							String otherName = "";
							// The version follows the last colon, so a name may hold colons
							int nameEnd = recievedMessage.lastIndexOf(":");
							if (nameEnd >= offset) {
								otherName = recievedMessage.substring(offset, nameEnd);
							}
							// -1 marks a missing or non-numeric version.
							int gameVersion = -1;
							// Searching from nameEnd finds that same last colon, or -1 when there
							// is none.
							int gameStart = recievedMessage.indexOf(":", nameEnd);
							if (gameStart > 0) {
								String game = recievedMessage.substring(gameStart + 1, recievedMessage.length());
								try {
									gameVersion = Integer.parseInt(game.trim());
								} catch (NumberFormatException e) {
									gameVersion = -1;
								}
							}
							// Every valid announcement is added again; DeviceList handles a sender
							// that is already listed.
							Device dev = new Device(otherName, "",
									dp.getAddress().getHostAddress(),
									Device.WIFI);
							dev.setGameVersion(gameVersion);
							mDeviceList.addDevice(dev);
						}
					}
				}
			}
			if (!mListen) {
				log("Stopped listening for multicast packages");
			}
			ms.close();
		}
	}
	
	/**
	 * Writes output only when DEBUG is set.
	 */
	private static final void log(String msg) {
		if (DEBUG) {
			Log.v(msg);
		}
	}
}
