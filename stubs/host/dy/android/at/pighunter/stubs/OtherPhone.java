/*
 * Runs inside the test's own JVM, not on a second device: talk starts a writer draining mOut and a
 * reader passing each packet to handle, and each game adds a play thread; all of them share the
 * volatile turn, readiness and game flags.
 */
package dy.android.at.pighunter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import dy.android.at.pighunter.config.GameConfig;
import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.protocol.GameConfigPacket;
import dy.android.at.pighunter.network.protocol.GameEndedPacket;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.HitPacket;
import dy.android.at.pighunter.network.protocol.MessagePacket;
import dy.android.at.pighunter.network.protocol.PlayerInfoPacket;
import dy.android.at.pighunter.network.protocol.ProjectilePacket;
import dy.android.at.pighunter.network.protocol.TankAimPacket;
import dy.android.at.pighunter.network.protocol.TankHeartBeatPacket;
import dy.android.at.pighunter.network.protocol.TankPathPacket;
import dy.android.at.pighunter.network.protocol.TimeSyncPacket;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the other phone of a two-player game, a host this machine lacks. It speaks the
 * game's protocol with the project's packet classes and the Java serialization Device uses: over
 * loopback TCP port 4747 from 127.0.0.2 (the app is 127.0.0.1; one machine has one port 4747, so
 * it listens only while the app does not), or over the streams of Robolectric's Bluetooth
 * sockets. It announces itself as Broadcaster does, runs the handshake ("connected", its
 * PlayerInfoPacket, "start"), sends its level ids and "ready", chooses the first common level on
 * its turn, and in a game sends its config, answers time-sync offers, stops its tank 110 units in
 * front of the app's tank, aims and fires until the game-ended packet comes.
 */
public class OtherPhone {
	private static final String ADDRESS = "127.0.0.2";
	private static final String BT_ADDRESS = "00:11:22:33:44:55";

	// MPLevelActivity's message codes
	private static final int START_GAME = 20, LEVELS = 30, READY = 40;

	private final PlayerInfoPacket mInfo = new PlayerInfoPacket();
	private final String mLevels;
	private final LinkedBlockingQueue<GamePacket> mOut = new LinkedBlockingQueue<GamePacket>();
	private volatile Closeable mLink;
	private volatile boolean mClosed;

	/** Every packet it got, in order. */
	public final List<GamePacket> received = Collections.synchronizedList(new ArrayList<GamePacket>());
	public volatile PlayerInfoPacket appInfo;
	public volatile String appLevels;
	/** The level of the last game it started, -1 before one. */
	public volatile int levelId = -1;
	private volatile GameEndedPacket mEnded;

	private volatile boolean mMyTurn, mAppReady, mInGame;
	private volatile TankHeartBeatPacket mAppTank;
	private volatile int mLife;
	/** Whether it fires in a game; a test may hold its fire. */
	public volatile boolean fires = true;

	/**
	 * @param seed decides who chooses first: the higher seed (PTSettings.isMaster)
	 * @param levels its level ids as MPLevelActivity sends them, e.g. "101;102;"
	 */
	public OtherPhone(String name, int seed, String levels) {
		mInfo.playerName = name;
		mInfo.gameVersion = LocalConfig.GAME_VERSION;
		mInfo.seed = seed;
		mLevels = levels;
	}

	/** Sends "PigHunter:name:version" to the discovery address, port 4444, once a second. */
	public void announce() {
		new Thread("other phone: announce") {
			@Override
			public void run() {
				try {
					DatagramSocket s = new DatagramSocket(new InetSocketAddress(ADDRESS, 0));
					byte[] b = ("PigHunter:" + mInfo.playerName + ":" + mInfo.gameVersion).getBytes();
					InetAddress to = InetAddress.getByName(System.getProperty("pighunter.discovery", "127.0.0.1"));
					while (appInfo == null && !mClosed) {
						s.send(new DatagramPacket(b, b.length, to, 4444));
						Thread.sleep(1000);
					}
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** Takes one connection on its TCP port 4747. */
	public void listen() throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ADDRESS, 4747));
		mLink = server;
		new Thread("other phone: accept") {
			@Override
			public void run() {
				try {
					// Only the first connection is taken: the server socket closes right after
					// accept, so a later connect to its port 4747 is refused.
					Socket s = server.accept();
					server.close();
					mLink = s;
					talk(s.getInputStream(), s.getOutputStream());
				} catch (IOException e) {
				}
			}
		}.start();
	}

	/** Connects to the app's TCP port 4747. */
	public void connect() throws IOException {
		Socket s = new Socket();
		s.bind(new InetSocketAddress(ADDRESS, 0));
		s.connect(new InetSocketAddress("127.0.0.1", 4747), 1000);
		mLink = s;
		talk(s.getInputStream(), s.getOutputStream());
	}

	/** Its Bluetooth side as the app's radio sees it: a paired smartphone. */
	public BluetoothDevice bluetoothDevice() {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS);
		shadowOf(d).setName(mInfo.playerName);
		shadowOf(d).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.PHONE_SMART));
		shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		return d;
	}

	/** Takes the app's RFCOMM connection: the socket Robolectric gives every RFCOMM connect. */
	public void acceptBluetooth() throws IOException {
		BluetoothSocket s = bluetoothDevice().createRfcommSocketToServiceRecord(null);
		ShadowBluetoothSocket ss = shadowOf(s);
		mLink = ss.getInputStreamFeeder();
		talk(waiting(ss.getOutputStreamSink()), waiting(ss.getInputStreamFeeder()));
	}

	/** Connects to the RFCOMM server socket the app's Bluetooth listener holds, once it listens. */
	public void connectBluetooth() throws Exception {
		Object listener = null;
		for (int i = 0; i < 500 && listener == null; i++) {
			Thread.sleep(10);
			Object bluetooth = ReflectionHelpers.getStaticField(Connection.class, "sConnection");
			listener = ReflectionHelpers.getField(bluetooth, "mListener");
		}
		BluetoothServerSocket server = ReflectionHelpers.getField(listener, "mmServerSocket");
		ShadowBluetoothSocket ss = shadowOf(shadowOf(server).deviceConnected(bluetoothDevice()));
		mLink = ss.getInputStreamFeeder();
		talk(waiting(ss.getOutputStreamSink()), waiting(ss.getInputStreamFeeder()));
	}

	/*
	 * Robolectric's Bluetooth socket streams are pipes that fail while the thread last at their
	 * other end is gone, as between the app's connect thread and its reader or writer thread; a
	 * radio would wait. These try again for up to two seconds.
	 */
	private InputStream waiting(final InputStream in) {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				for (int i = 0;; i++) {
					try {
						return in.read(b, off, len);
					} catch (IOException e) {
						pause(i, e);
					}
				}
			}
		};
	}

	private OutputStream waiting(final OutputStream out) {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				for (int i = 0;; i++) {
					try {
						out.write(b, off, len);
						return;
					} catch (IOException e) {
						pause(i, e);
					}
				}
			}
		};
	}

	private void pause(int i, IOException e) throws IOException {
		if (mClosed || i == 200) {
			throw e;
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException x) {
		}
	}

	public void send(GamePacket p) {
		mOut.add(p);
	}

	/** The link goes down without a word, as when the phone leaves the network. */
	public void drop() throws IOException {
		mClosed = true;
		mInGame = false;
		if (mLink != null) {
			mLink.close();
		}
	}

	/** @return whether the game-ended packet gives it more life than the app */
	public boolean won() {
		// the sender's local life is the app's
		return mEnded.remoteLife > mEnded.localLife;
	}

	private void talk(final InputStream in, final OutputStream out) {
		send(new MessagePacket("connected"));
		new Thread("other phone: writer") {
			@Override
			public void run() {
				try {
					ObjectOutputStream o = new ObjectOutputStream(out);
					o.flush();
					while (!mClosed) {
						GamePacket p = mOut.take();
						// System.nanoTime here is the same clock the app's JVM reads, so unlike
						// two phones both sides share one clock and time sync has no offset to
						// find.
						p.timestamp = System.nanoTime() / 1000000;
						o.writeObject(p);
						o.flush();
						o.reset();
					}
				} catch (Exception e) {
				}
			}
		}.start();
		new Thread("other phone: reader") {
			@Override
			public void run() {
				try {
					ObjectInputStream o = new ObjectInputStream(in);
					while (!mClosed) {
						GamePacket p = (GamePacket) o.readObject();
						received.add(p);
						handle(p);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void handle(GamePacket p) {
		// Only these types change its state; the app's projectiles, paths and aims are just kept
		// in received, and it never sends a hit packet of its own.
		switch (p.type) {
		case GamePacket.TYPE_MESSAGE:
			MessagePacket m = (MessagePacket) p;
			if (m.message.equals("connected")) {
				send(mInfo);
			} else if (m.message.equals("start")) {
				send(new MessagePacket(mLevels, LEVELS));
				send(new MessagePacket(READY));
			} else if (m.what == LEVELS) {
				appLevels = m.message;
				choose();
			} else if (m.what == READY) {
				mAppReady = true;
				choose();
			} else if (m.what == START_GAME) {
				startGame(Integer.parseInt(m.message));
			}
			break;
		case GamePacket.TYPE_PLAYER_INFO:
			appInfo = (PlayerInfoPacket) p;
			mMyTurn = mInfo.seed > appInfo.seed;
			send(new MessagePacket("start"));
			break;
		case GamePacket.TYPE_TIMESYNC_REQ:
			((TimeSyncPacket) p).convertToReply();
			send(p);
			break;
		case GamePacket.TYPE_TANK_HEARTBEAT:
			mAppTank = (TankHeartBeatPacket) p;
			break;
		case GamePacket.TYPE_HIT:
			// localTank is seen from here: its own tank was hit
			if (((HitPacket) p).localTank) {
				// Life only counts down here: reaching zero ends nothing, since only the app's
				// game-ended packet clears mInGame and stops play.
				mLife -= ((HitPacket) p).powerProjectile ? 2 : 1;
			}
			break;
		case GamePacket.TYPE_GAME_ENDED:
			mEnded = (GameEndedPacket) p;
			mInGame = false;
			send(new MessagePacket(READY));
			break;
		}
	}

	private synchronized void choose() {
		if (mMyTurn && mAppReady && appLevels != null && !mInGame) {
			// Picks the first of the app's ids, in the app's order, that it also has: with its
			// "101;102;" and the app's "102;101;" it starts 102, and split drops the trailing
			// empty entry.
			List<String> mine = Arrays.asList(mLevels.split(";"));
			for (String id : appLevels.split(";")) {
				if (mine.contains(id)) {
					levelId = Integer.parseInt(id);
					send(new MessagePacket(id, START_GAME));
					startGame(levelId);
					return;
				}
			}
		}
	}

	private void startGame(int id) {
		levelId = id;
		mMyTurn = !mMyTurn;
		mAppReady = false;
		mAppTank = null;
		mInGame = true;
		GameConfig config = GameConfig.fromLocalConfig();
		GameConfigPacket c = new GameConfigPacket();
		c.numberOfLifes = config.numberOfLifes;
		c.canUsePowerUps = config.canUsePowerUps;
		mLife = config.numberOfLifes;
		send(c);
		new Thread("other phone: play") {
			@Override
			public void run() {
				play();
			}
		}.start();
	}

	/**
	 * Once the app's tank is known from its heartbeat: stops its own tank 110 units from it,
	 * towards the middle of the map, turns the turret to it and fires every half second.
	 */
	private void play() {
		float x = 0, y = 0, angle = 0;
		// the master's shots are even, the other side's odd (PTSettings.isMaster: the higher seed)
		int shot = mInfo.seed > appInfo.seed ? 0 : 1;
		boolean placed = false;
		while (mInGame) {
			TankHeartBeatPacket app = mAppTank;
			if (app != null && !placed) {
				placed = true;
				// Placed once from the first heartbeat and never moved: with the app's tank at x
				// 300 (left of 427) it stops at x 410 facing 90, and its shots start 45 units on,
				// at x 365.
				boolean left = app.x < 427;
				x = app.x + (left ? 110 : -110);
				y = app.y;
				// 0 points to +y, 90 to -x
				angle = left ? 90 : 270;
				TankPathPacket stop = new TankPathPacket();
				stop.empty = true;
				stop.x = x;
				stop.y = y;
				stop.angle = angle;
				send(stop);
				TankAimPacket aim = new TankAimPacket();
				aim.aimX = app.x;
				aim.aimY = app.y;
				send(aim);
			}
			if (app != null) {
				TankHeartBeatPacket beat = new TankHeartBeatPacket();
				beat.x = x;
				beat.y = y;
				beat.angle = beat.turretAngle = angle;
				beat.aimX = app.x;
				beat.aimY = app.y;
				beat.life = mLife;
				send(beat);
			}
			if (app != null && fires) {
				ProjectilePacket p = new ProjectilePacket();
				p.projectileId = shot += 2;
				p.angle = angle;
				p.x = x - 45 * (float) Math.sin(Math.PI * angle / 180);
				p.y = y + 45 * (float) Math.cos(Math.PI * angle / 180);
				send(p);
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}
}
