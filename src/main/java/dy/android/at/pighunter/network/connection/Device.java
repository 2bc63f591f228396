/*
 * Represents one remote player and its link, moving from NOT_CONNECTED to CONNECTING in
 * gotConnection and to CONNECTED when the peer's "connected" message arrives. A reader thread
 * deserializes incoming packets and dispatches them: control messages are handled here, player
 * info updates this device, and everything else goes to the shared RemoteConnection. A writer
 * thread drains a priority queue into an ObjectOutputStream and can drop stale path packets.
 * notConnected stops both threads and unregisters the device, and is reached from closing, read
 * errors and write errors alike. Equality is by address, which is how DeviceList finds and removes
 * devices.
 */
package dy.android.at.pighunter.network.connection;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.MessagePacket;
import dy.android.at.pighunter.network.protocol.PlayerInfoPacket;
import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.network.protocol.TankPathPacket;
import dy.android.at.pighunter.util.GamePacketComparator;
import dy.android.at.pighunter.util.Log;
import dy.android.at.pighunter.util.PTPoint;
import dy.android.at.pighunter.util.Statistic;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class Device {
	private final static boolean DEBUG = LocalConfig.debug;

	public final static int CONNECTED = 11;
	public final static int CONNECTING = 12;
	public final static int NOT_CONNECTED = 13;
	public final static int ERROR = 14;
	public final static int NOT_COMPATIBLE = 15;
	public final static int BLUETOOTH = 0;
	public final static int WIFI = 1;

	private int mState = NOT_CONNECTED;
	private String mName = "";
	private String mAddress = "";
	private String mBluetoothName = "";
	private int mType = -1;

	private boolean mPaired = false;

	private DataWriter mDataWriter = null;
	private DataReader mDataReader = null;
	private RemoteConnection mRemoteConnection = null;
	/**
	 * The same instance is queued by closeConnection and by DataWriter.cancel.
	 */
	private final MessagePacket bye = new MessagePacket("bye");
	private MessagePacket connected = new MessagePacket("connected");

	/**
	 * Starts as an empty packet so getGameVersion works before the peer's info arrives;
	 * setPlayerInfo replaces it.
	 */
	private PlayerInfoPacket playerInfo;
	/**
	 * Null until a level-list message arrives.
	 */
	private String[] mLevels;
	
	private boolean mIamReady = false;

	private boolean mMyTimeToChoose = false;


	public Device(String name, String bluetoothName, String addres, int type) {
		mName = name;
		mBluetoothName = bluetoothName;
		mAddress = addres;
		mType = type;
		mState = NOT_CONNECTED;
		playerInfo = new PlayerInfoPacket();
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setBluetoothName(String mBluetoothName) {
		this.mBluetoothName = mBluetoothName;
	}

	public String getBluetoothName() {
		return mBluetoothName;
	}

	public void setAddres(String addres) {
		mAddress = addres;
	}

	public String getAdress() {
		return mAddress;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}

	public int getGameVersion() {
		return playerInfo.gameVersion;
	}

	public void setGameVersion(int gameVersion) {
		playerInfo.gameVersion = gameVersion;
	}

	/**
	 * CONNECTING counts as not connected.
	 */
	public boolean isConnected() {
		return (mState == CONNECTED) ? true : false;
	}

	public void setPaired(boolean paired) {
		mPaired = paired;
	}

	public boolean isPaired() {
		return mPaired;
	}

	public int getState() {
		return mState;
	}

	private void setState(int state) {
		this.mState = state;
	}

	public PlayerInfoPacket getPlayerInfo() {
		return playerInfo;
	}

	/**
	 * A positive gameVersion known locally overrides the received one: with 3 stored and 5
	 * received, the kept packet says 3. Runs on the reader thread, and the name it sets is saved
	 * by address through ConnectionManager.
	 */
	private void setPlayerInfo(PlayerInfoPacket info) {
		if (playerInfo.gameVersion > 0) {
			info.gameVersion = playerInfo.gameVersion;
		}
		playerInfo = info;
		this.setName(info.playerName);
		ConnectionManager.updateDeviceName(this);
		sendMessageToUI(Connection.DEVICE_LIST_UPDATED);
		sendMessageToUI(Connection.DEVICE_CONNECTED);
	}

	/**
	 * With "a;b;c" this gives three names; String.split drops trailing empty strings, so "a;b;"
	 * gives two.
	 */
	private void setPlayerLevels(String levels) {
		mLevels = levels.split(";");
	}

	public String[] getPlayerLevels() {
		return mLevels;
	}
	
	public boolean playerIsReady() {
		return mIamReady;
	}
	
	public void setPlayerIsReady(boolean ready) {
		mIamReady = ready;
	}
	
	public void setIsDeviceTurnToChooseLevel(boolean yesOrNo) {
		mMyTimeToChoose = yesOrNo;
	}
	
	public boolean getIsDeviceTurnToChooseLevel() {
		return mMyTimeToChoose;
	}
	
	public void toggleTurnToChooseLevel() {
		mMyTimeToChoose = !mMyTimeToChoose;
	}
	

	/**
	 * Only a NOT_CONNECTED device starts threads; repeated calls while connecting or connected are
	 * ignored.
	 */
	public void gotConnection(InputStream in, OutputStream out) {
		if (getState() == NOT_CONNECTED) {
			setState(CONNECTING);

			mDataWriter = new DataWriter(out);
			// A writer without its stream has already run notConnected, so nothing is started
			if (getState() != CONNECTING) {
				mDataWriter = null;
				return;
			}
			Thread t2 = new Thread(mDataWriter, "DataWriterThread");
			t2.start();
			// Queued before the reader starts, so "connected" goes out ahead of the player info
			// that answers the other side's "connected".
			if (DEBUG) {
				log("Device: sending connected");
			}
			sendSetupObject(connected);
			// ObjectInputStream reads the peer's stream header while it is being constructed, so
			// it blocks here; the writer was created first, so this side's header has already gone
			// out and both ends can proceed.
			mDataReader = new DataReader(in);
			Thread t = new Thread(mDataReader, "DataReaderThread");
			t.start();
			
			sendMessageToUI(Connection.DEVICE_LIST_UPDATED);
		}
	}

	public void closeConnection() {
		if (DEBUG) {
			log("Closing connection");
		}
		// Queued while the writer still exists; notConnected clears mDataWriter, after which
		// sendObject drops packets.
		sendObject(bye);

		Connection.removeDevice(this);
		notConnected();
	}

	/**
	 * Synchronized because the reader, the writer and closeConnection can all reach it; the null
	 * checks make repeated calls harmless. Cancelling the reader only clears its flag, so a
	 * blocked read ends when the stream fails or closes.
	 */
	private synchronized void notConnected() {
		if (DEBUG) {
			log("notConnected()");
		}

		setState(NOT_CONNECTED);

		if (mDataReader != null) {
			mDataReader.cancel();
			mDataReader = null;
		}

		if (mDataWriter != null) {
			mDataWriter.cancel();
			mDataWriter = null;
		}

		if (mRemoteConnection != null) {
			mRemoteConnection.removeDevice(this);
		}

		if (DEBUG) {
			log("Device disconnected: " + toString());
		}
	}
	
	
	private void sendMessageToUI(int what) {
		Connection.sendMessageToUi(what);
	}

	/**
	 * Unlike sendObject, it skips the empty-path check and queues the packet as is.
	 */
	private void sendSetupObject(GamePacket o) {
		if (mDataWriter != null) {
			mDataWriter.addObject(o);
		}
	}

	/**
	 * An empty TankPathPacket tells the writer to discard queued non-empty path packets until it
	 * reaches this empty one. Without a writer the packet is dropped silently.
	 */
	public void sendObject(GamePacket o) {
		if (mDataWriter != null) {
			if (o instanceof TankPathPacket) {
				if (((TankPathPacket) o).empty) {
					mDataWriter.removeAllPathPackets();
				}
			}
			mDataWriter.addObject(o);
		}
	}

	public String toString() {
		StringBuffer info = new StringBuffer(mName + " " + mAddress);
		if (mType == WIFI) {
			info.append(" WIFI");
		} else if (mType == BLUETOOTH) {
			info.append(" Bluetooth");
		}
		return info.toString();
	}

	/**
	 * A non-Device argument is logged and compared as unequal.
	 */
	public boolean equals(Object o) {
		Device d = null;
		if (o instanceof Device) {
			d = (Device) o;
		} else {
			log("ERROR: Device.equals() failed!!!");
		}
		return (d != null && d.getAdress().equals(this.mAddress) ? true : false);
	}


	/**
	 * Reply to the peer's "connected": the device becomes CONNECTED, registers with the shared
	 * RemoteConnection and sends the local player info.
	 */
	private void connected(MessagePacket packet) {
		setState(CONNECTED);

		mRemoteConnection = ConnectionManager.getRemoteConnection();
		mRemoteConnection.addConnectedDevice(this);
		sendObject(Connection.getMyInfo());
		sendMessageToUI(Connection.DEVICE_LIST_UPDATED);
	}

	/**
	 * mRemoteConnection is set only in connected, so game packets are handled only after the
	 * handshake.
	 */
	private void objectReceieved(GamePacket p) {
		mRemoteConnection.onReceive(p);
	}

	private void uIobjectReceieved(MessagePacket mp) {
		// 30: the remote player's level list, 40: the remote player is ready
		if (mp.what == 30) {
			setPlayerLevels(mp.message);
		} else if (mp.what == 40) {
			setPlayerIsReady(true);
		}
		
		// Every other message, including the two handled above, is also passed on.
		mRemoteConnection.onReceiveUiEvent(mp);
	}


	private class DataReader implements Runnable {
		private ObjectInputStream mObjectInStream = null;
		private boolean doRead = true;

		public DataReader(InputStream in) {
			try {
				mObjectInStream = new ObjectInputStream(in) {
					// Only the packet classes and what they hold are read from the other side
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// The class is resolved first, so an unknown class still fails with
						// ClassNotFoundException before the check.
						Class<?> c = super.resolveClass(desc);
						if (!GamePacket.class.isAssignableFrom(c) && c != PTPoint.class && c != ArrayList.class) {
							throw new InvalidClassException(desc.getName(), "not a game packet");
						}
						return c;
					}
				};
			} catch (StreamCorruptedException e) {
				// Runs on the thread calling gotConnection; the thread started afterwards exits at
				// once because doRead is false.
				notConnected();
				doRead = false;
				e.printStackTrace();
			} catch (IOException e) {
				doRead = false;
				notConnected();
				e.printStackTrace();
			}
		}

		public void cancel() {
			doRead = false;
		}

		@Override
		public void run() {
			log("Trying to read from socket");
			GamePacket packet = null;

			while (doRead) {

				try {
					// An allowed class that is not a GamePacket, such as a bare PTPoint, fails
					// this cast and is handled below as a lost connection.
					packet = (GamePacket) mObjectInStream.readObject();
				} catch (Exception e) {
					doRead = false;
					packet = null;
					log("Error when reading object from ObjectInstream");
					sendMessageToUI(Connection.CONNECTION_LOST);
					notConnected();
				}
				if (packet != null) {
					// packet type 1: message packet, 8: player info packet
					if (packet.type == GamePacket.TYPE_MESSAGE) {
						MessagePacket mp = (MessagePacket) packet;
						String message = mp.message;
						if (message.equals("bye")) {
							log("Received bye");
							// Answers with its own bye; notConnected cancels this reader, so the
							// loop ends after this packet.
							closeConnection();
						} else if (message.equals("connected")) {
							log("Received connected!");
							connected(mp);
						} else if (message.equals("start")) {
							log("Received start!");
							sendMessageToUI(Connection.START_GAME);
						} else {
							uIobjectReceieved(mp);
						}
					} else if (packet.type == GamePacket.TYPE_PLAYER_INFO) {
						setPlayerInfo((PlayerInfoPacket) packet);
					} else {
						log("objectReceieved " + packet.toString());
						objectReceieved(packet);
					}
				}
			}
		}
	}

	/**
	 * Writes queued packets from its own thread in the order GamePacketComparator gives, and keeps
	 * debug timings for getStats.
	 */
	private class DataWriter extends Statistic implements Runnable {
		private ObjectOutputStream mOutstream;
		private PriorityBlockingQueue<GamePacket> mPackages;
		private boolean mSend = true;
		private int mSumSize = 0;
		private int mPeakSize = 0;
		private int mObjectsSent = 0;
		private long mAverageWriteTime = 0;
		private long mPeakWriteTime = 0;
		private long mPeakPutTime = 0;
		private String mPeakObject = "";
		/**
		 * False while stale path packets are being discarded.
		 */
		private AtomicBoolean mSendPath = new AtomicBoolean(true);

		public DataWriter(OutputStream out) {
			try {
				mOutstream = new ObjectOutputStream(out);
			} catch (IOException e) {
				log("Error when creating ObjectOutputStream");
				e.printStackTrace();
				notConnected();
			}
			Comparator<GamePacket> comparator = new GamePacketComparator();
			mPackages = new PriorityBlockingQueue<GamePacket>(15, comparator);
		}

		/**
		 * After cancel, new packets are ignored. Locking mPackages means cancel's flag change and
		 * bye cannot interleave with a put. The timestamp is in milliseconds: nanoTime
		 * 5,000,000,000 gives 5000.
		 */
		public void addObject(GamePacket packet) {
			if (mSend) {
				synchronized (mPackages) {
					log("sendObject " + packet.toString());
					long putTime = System.nanoTime();

					packet.timestamp = putTime / (1000 * 1000);
					mPackages.put(packet);

					if (DEBUG) {
						putTime = (System.nanoTime() - putTime) / (1000 * 1000);
						if (putTime > mPeakPutTime) {
							mPeakPutTime = putTime;
						}
					}

				}
			}
		}

		public void removeAllPathPackets() {
			mSendPath.set(false);
		}

		/**
		 * Queuing bye also wakes a take blocked in run, so the loop can see mSend is false.
		 */
		public void cancel() {
			synchronized (mPackages) {
				mSend = false;
				mPackages.put(bye);
			}
		}

		@Override
		public void run() {
			GamePacket o;
			while (mSend) {
				try {
					// Sampled before take so the statistics record the queue load at the time this
					// packet was taken.
					int size = mPackages.size();

					o = mPackages.take();

					// Queued path packets are dropped until the next empty one arrives
					if (!mSendPath.get()) {
						if (o instanceof TankPathPacket) {
							if (!((TankPathPacket) o).empty) {
								Log.v("throwing away path packet!");
								continue;
							} else {
								mSendPath.set(true);
							}
						}
					}

					long measure = System.nanoTime();

					mOutstream.writeObject(o);
					mOutstream.flush();
					// reset clears the stream's record of objects already written, so reused
					// packets such as start or bye are sent with their current fields rather than
					// as references to earlier copies.
					mOutstream.reset();

					if (DEBUG) {
						measure = (System.nanoTime() - measure) / (1000 * 1000);
						mAverageWriteTime += measure;
						if (measure > mPeakWriteTime) {
							mPeakWriteTime = measure;
							mPeakObject = o.toString();
						}
						mSumSize += size;
						if (size > mPeakSize) {
							mPeakSize = size;
						}
						mObjectsSent++;
					}

					// Handed back to the RemoteConnection only after it has been written.
					if (mRemoteConnection != null) {
						mRemoteConnection.freePacket(o);
					}
				} catch (InterruptedException e) {
					log("InterruptedException in DataWriter run()");
					e.printStackTrace();
				} catch (IOException e) {
					mSend = false;
					log("Error when sending object in DataWriter.");
					notConnected();
					e.printStackTrace();
				}
			}

			// After cancel, whatever is still queued, including bye, is written without the path
			// filter. Write errors are ignored, and close flushes the stream.
			while ((o = mPackages.poll()) != null) {
				try {
					mOutstream.writeObject(o);
					mOutstream.reset();
					if (mRemoteConnection != null) {
						mRemoteConnection.freePacket(o);
					}
				} catch (IOException e) {
				}
			}

			try {
				mPackages.clear();
				mOutstream.close();
				mOutstream = null;
			} catch (IOException e) {
			}
		}

		@Override
		public String getStats() {
			String ret = "No data from data writer";

			if (mObjectsSent > 0 && DEBUG) {
				ret = "[Device data writer, " + mPeakSize + " max load, "
						+ (mSumSize / mObjectsSent) + " average load, ("
						+ mObjectsSent + " objects sent), \n"
						+ (String.format("(%.2f)", ((float) mAverageWriteTime)
								/ mObjectsSent))
						+ " average object write time, " + mPeakWriteTime
						+ " peak object write time, \npeak object:"
						+ mPeakObject + "\n" + mPeakPutTime
						+ " peak time to put a GamePackage in write queue.]";
			}

			return ret;
		}

	}

	private static void log(String s) {
		if (DEBUG) {
			Log.v("device:" + s);
		}
	}

}
