package dy.android.at.pighunter.network.protocol;

import android.os.Handler;
import android.os.Message;

import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.util.FlipableList;
import dy.android.at.pighunter.util.GamePacketPool;

import java.util.ArrayList;
import java.util.List;

public class RemoteConnection {
	private final static String TAG = "RemoteConnection";
	
	// Represents a remote player in a game, while the Device class represents
	// any device that can be connected to this one. 
	
	private FlipableList<GamePacket> mEvents = null;
	private Handler mUI;
	private GamePacketPool mPool;
	
	private Device mDevice;
	
	public RemoteConnection() {
		mEvents = new FlipableList<GamePacket>();
		mEvents.setStatisticName("RecievedObjects");
		mPool = GamePacketPool.getInstance();
	}
	
	public void sendObject(GamePacket o) {
		// With no device attached, sends are dropped silently.
		if (mDevice != null) {
			mDevice.sendObject(o);	
		}
	}
	
	public void sendPath(List<TankPathPacket> packets) {
		if (mDevice != null) {
			for (GamePacket p : packets) {
				mDevice.sendObject(p);
			}
		}
	}
	
	/**
	 * Non-packet objects are ignored. A freed packet belongs to the shared pool and must not be
	 * used afterwards.
	 */
	public void freePacket(Object o) {
		if (o instanceof GamePacket) {
			mPool.freePacket((GamePacket) o);
		}
	}
	
	public Device getConnectedDevice() {
		return mDevice;
	}
	
	public void onReceive(GamePacket o) {
		// Received packets are queued until the next retrieval
		mEvents.add(o);
	}
	
	public ArrayList<GamePacket> getReceivedObjects() {
		// Returns the stored events once and cleans the internal collection
		return mEvents.flipAndRetrieve();
	}

	public void addConnectedDevice(Device d) {
		mDevice = d;
	}
	
	public void removeDevice(Device d) {
		// Clears the single held device whatever d is.
		mDevice = null;
	}
	
	public int getNbrOfConnections() {
		if (mDevice != null) {
			return 1;
		}
		return 0;
	}

	public void setUI(Handler ui) {
		mUI = ui;
	}
	
	public void onReceiveUiEvent(MessagePacket mp) {
		if (mUI != null) {
			// what and message map to Message.what and obj. With no UI handler set, the event is
			// dropped.
			Message m = new Message();
			m.what = mp.what;
			m.obj = mp.message;
			mUI.sendMessage(m);
		}
	}
	
	public PlayerInfoPacket getRemotePlayerInfo() {
		// Throws NullPointerException when no device is attached.
		return mDevice.getPlayerInfo();
	}

	public void clear() {
		// Empties the queue by retrieving the list and discarding it.
		mEvents.flipAndRetrieve();
	}
	
}
