/*
 * Tests two-player play against an `OtherPhone` object that runs the far side of the link, over
 * loopback Wi-Fi TCP and over Robolectric's Bluetooth. The tests cover device lists, level choice,
 * whole games, leaving and the packet protocol. `ConnectionManager` holds static state that
 * outlives each test, so `tearDown` drops the phone, waits for the app's side to notice, detaches
 * the UI and closes the connection. Helpers chain the screens: `open` taps a multiplayer menu
 * button, `next` waits for the started intent, and `overWifi` and `chooseFirstLevel` build on
 * them. `overDevice` uses the connection layer without any screen. Waits poll in 10 ms real sleeps
 * with the main looper run in between.
 */
package dy.android.at.pighunter;

import static dy.android.at.pighunter.SPGameTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.ConnectionManager;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.network.connection.DeviceList;
import dy.android.at.pighunter.network.connection.bluetooth.BluetoothActivity;
import dy.android.at.pighunter.network.connection.wifi.WiFiActivity;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.MessagePacket;
import dy.android.at.pighunter.network.protocol.ProjectilePacket;
import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.network.protocol.TankPathPacket;
import dy.android.at.pighunter.network.protocol.TimeSyncPacket;
import dy.android.at.pighunter.stubs.OtherPhone;
import dy.android.at.pighunter.util.GamePacketPool;
import dy.android.at.pighunter.util.PTPoint;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Two-player games against the stand-in for the other phone (stubs/.../OtherPhone), over loopback
 * TCP and over Robolectric's Bluetooth sockets, then the protocol's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayerTest {

	/**
	 * The far side of the link. It stays null in tests that never create it, and `tearDown` skips
	 * it then.
	 */
	private OtherPhone mPhone;

	@After
	public void tearDown() throws Exception {
		if (mPhone != null)
			mPhone.drop();
		// the app's side of the link winds down on its own threads before the next test
		RemoteConnection remote = ConnectionManager.getRemoteConnection();
		// Waits up to 200 × 10 ms = 2 s for the app's remote connection to lose its connected
		// device after the drop.
		for (int i = 0; i < 200 && remote != null && remote.getConnectedDevice() != null; i++)
			Thread.sleep(10);
		// Detaches the UI handler and closes the shared connection, so the next test starts from a
		// closed link.
		if (remote != null)
			remote.setUI(null);
		Connection c = ConnectionManager.getConnection();
		if (c != null)
			c.closeConnection();
	}

	@Test
	public void wifiListsTheOtherPhoneAndConnectsToIt() throws Exception {
		wifiOn();
		// Name, seed and the semicolon-separated level ids this phone reports having.
		mPhone = new OtherPhone("Bob", 0, "101;102;");
		// this machine has one port 4747: the phone takes it first, and the app's listener fails
		mPhone.listen();
		mPhone.announce();
		WiFiActivity wifi = Robolectric.buildActivity(WiFiActivity.class, open(R.id.start_wifi_btn, WiFiActivity.class)).setup().get();
		ListView list = (ListView) wifi.findViewById(R.id.WifiSearchResult);
		// Up to 5 s for the phone's announcement to put a row in the search result.
		for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++)
			idle();
		// Row 0 of the adapter is rendered and its `device_name` text compared.
		assertEquals(" - Bob", row(list));
		list.performItemClick(null, 0, 0);
		next(wifi, MPLevelActivity.class);
		// After the click each side holds the other's player info: the phone got the app's name,
		// and the app got "Bob".
		assertEquals(Connection.getMyInfo().playerName, mPhone.appInfo.playerName);
		assertEquals("Bob", ConnectionManager.getRemoteConnection().getRemotePlayerInfo().playerName);
	}

	@Test
	public void bluetoothListsThePairedPhoneAndConnectsToIt() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;102;");
		bluetoothOn();
		// The phone accepts before the screen opens, so the app's connection attempt finds it
		// waiting.
		mPhone.acceptBluetooth();
		BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class, open(R.id.start_bluetooth_btn, BluetoothActivity.class)).setup().get();
		ListView list = (ListView) bt.findViewById(R.id.BtSearchResult);
		// Compared with `contains` because the row text holds more than the name.
		assertTrue(row(list).contains("Bob"));
		list.performItemClick(null, 0, 0);
		next(bt, MPLevelActivity.class);
		assertEquals(Connection.getMyInfo().playerName, mPhone.appInfo.playerName);
		assertEquals("Bob", ConnectionManager.getRemoteConnection().getRemotePlayerInfo().playerName);
	}

	@Test
	public void aRecycledWifiRowOfAMatchingDeviceLosesTheMismatchMarking() throws Exception {
		wifiOn();
		WiFiActivity wifi = Robolectric.buildActivity(WiFiActivity.class, open(R.id.start_wifi_btn, WiFiActivity.class)).setup().get();
		DeviceList devices = ConnectionManager.getDeviceList();
		// "Old" is one game version behind and is listed first, so row 0 carries the mismatch
		// background, alpha 0x50 (80 of 255).
		Device old = new Device("Old", "", "127.0.0.3", Device.WIFI);
		old.setGameVersion(LocalConfig.GAME_VERSION - 1);
		devices.addDevice(old);
		Device bob = new Device("Bob", "", "127.0.0.2", Device.WIFI);
		bob.setGameVersion(LocalConfig.GAME_VERSION);
		devices.addDevice(bob);
		ListView list = (ListView) wifi.findViewById(R.id.WifiSearchResult);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(0x50, ((ColorDrawable) row.getBackground()).getAlpha());
		// Row 0's view is passed back as the recycled view for "Bob". A matching device must set
		// the alpha back to 0 and not keep the old marking.
		assertEquals(0, ((ColorDrawable) list.getAdapter().getView(1, row, list).getBackground()).getAlpha());
	}

	@Test
	public void confirmingANewBluetoothSearchEmptiesTheListViewAtOnce() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;");
		bluetoothOn();
		BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class, open(R.id.start_bluetooth_btn, BluetoothActivity.class)).setup().get();
		ListView list = (ListView) bt.findViewById(R.id.BtSearchResult);
		// The one paired device is listed as soon as the screen is set up.
		assertEquals(1, list.getCount());
		bt.findViewById(R.id.bt_search_again_btn).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the button's own message runs the listener; the list view must not wait for later ones
		shadowOf(Looper.getMainLooper()).runOneTask();
		// `runOneTask` runs only the click's own message, so the list must already be empty
		// without idling further.
		assertEquals(0, list.getCount());
	}

	@Test
	public void leavingTheBluetoothScreenAtOnceCrashesNoThread() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;");
		bluetoothOn();
		final Intent intent = open(R.id.start_bluetooth_btn, BluetoothActivity.class);
		assertEquals(Collections.emptyList(), crashes(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// The screen is torn down at once. The following sleep outlasts its half-second
				// delay, so any thread it left behind would run and be caught.
				Robolectric.buildActivity(BluetoothActivity.class, intent).setup().pause().stop().destroy();
				// the screen waits half a second before it listens
				Thread.sleep(1000);
				return null;
			}
		}));
	}

	@Test
	public void theWifiScreenCrashesNoThreadWhenTheDiscoveryPortIsTaken() throws Exception {
		wifiOn();
		final Intent intent = open(R.id.start_wifi_btn, WiFiActivity.class);
		// another program holds the port; the listeners of earlier tests let it go within seconds
		final DatagramSocket taken = new DatagramSocket(null);
		taken.setReuseAddress(false);
		// Retries every 10 ms and rethrows the `SocketException` on the 501st failure, about 5 s
		// in.
		for (int i = 0; !taken.isBound(); i++) {
			try {
				taken.bind(new InetSocketAddress(4444));
			} catch (SocketException e) {
				if (i == 500)
					throw e;
				Thread.sleep(10);
			}
		}
		try {
			assertEquals(Collections.emptyList(), crashes(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					Robolectric.buildActivity(WiFiActivity.class, intent).setup();
					Thread.sleep(500);
					return null;
				}
			}));
		} finally {
			// Closed in `finally`, so the port is let go even when the assertion fails.
			taken.close();
		}
	}

	@Test
	public void theOtherPhoneChoosesALevelAndBothOpenTheGame() throws Exception {
		// the higher seed chooses first
		mPhone = new OtherPhone("Bob", Integer.MAX_VALUE, "102;101;");
		MPLevelActivity level = Robolectric.buildActivity(MPLevelActivity.class, overWifi()).setup().get();
		// With the phone choosing first, the app shows the waiting-for-other screen.
		assertEquals(View.VISIBLE, level.findViewById(R.id.multi_chooser_other_screen).getVisibility());
		Intent game = next(level, MPGameActivity.class);
		// `appLevels` is the list the app sent, in its own order, and the phone chose from it.
		assertEquals("101;102;", mPhone.appLevels);
		// the first of the app's levels that it has too
		assertEquals(101, mPhone.levelId);
		assertEquals(101, game.getIntExtra("level_id", -1));
		// The phone made the choice, so the app's game starts with `master` false.
		assertFalse(game.getBooleanExtra("master", true));
	}

	@Test
	public void aGameEndsForBothWithOneResultAndPlayAgainGoesBackToTheChoice() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;102;");
		bluetoothOn();
		BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class, open(R.id.start_bluetooth_btn, BluetoothActivity.class)).setup().get();
		// The phone connects only after the screen is set up, so the screen handles the connection
		// when it comes.
		mPhone.connectBluetooth();
		ActivityController<MPLevelActivity> levelC = Robolectric.buildActivity(MPLevelActivity.class, next(bt, MPLevelActivity.class)).setup();
		MPLevelActivity level = levelC.get();
		Intent gameIntent = chooseFirstLevel(level);
		// The app chose the level, so it is master for this game.
		assertTrue(gameIntent.getBooleanExtra("master", false));
		levelC.pause().stop();
		ActivityController<MPGameActivity> gameC = Robolectric.buildActivity(MPGameActivity.class, gameIntent).setup();
		MPGameActivity game = gameC.get();
		View over = game.findViewById(R.id.game_over_screen);
		// Up to 3000 × 10 ms = 30 s for the phone to win the game.
		for (int i = 0; i < 3000 && over.getVisibility() != View.VISIBLE; i++)
			idle();
		// the phone shot the app's tank to the end
		assertEquals("很遗憾，您战败了！", ((TextView) game.findViewById(R.id.game_over_title)).getText().toString());
		// The score reads with the app's lives first: the app kept 0, the phone 6.
		assertEquals("0 - 6", ((TextView) game.findViewById(R.id.game_over_score)).getText().toString());
		assertTrue(mPhone.won());
		// One looper second passes before Play Again is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		game.findViewById(R.id.play_again_button).performClick();
		assertTrue(game.isFinishing());
		gameC.pause().stop().destroy();
		levelC.restart();
		// The game's result code is handed back to the level screen by hand before it resumes, and
		// the loss count is taken from it.
		shadowOf(level).receiveResult(gameIntent, shadowOf(game).getResultCode(), null);
		levelC.resume();
		// the loss is counted, and now the phone chooses
		assertEquals(View.VISIBLE, level.findViewById(R.id.multi_chooser_other_screen).getVisibility());
		// Checks only the end of the stats text, where the loss count of 1 appears.
		assertTrue(((TextView) level.findViewById(R.id.multilevel_otherscreen_stats)).getText().toString().endsWith("失败: 1"));
		Intent again = next(level, MPGameActivity.class);
		assertEquals(101, again.getIntExtra("level_id", -1));
		// quitting the next game asks first, then tells the phone
		levelC.pause().stop();
		gameC = Robolectric.buildActivity(MPGameActivity.class, again).setup();
		gameC.get().findViewById(dy.android.at.pighunter.hzlr.xudx.R.id.multiple_game_return).performClick();
		// The return button alone leaves the game open. Only the dialog's positive button leads to
		// leaving.
		assertFalse(gameC.get().isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		gameC.pause().stop().destroy();
		// Up to 5 s for the phone's received text to show "bye".
		for (int i = 0; i < 500 && !mPhone.received.toString().contains("bye"); i++)
			idle();
		assertTrue(mPhone.received.toString().contains("bye"));
	}

	@Test
	@Config(qualifiers = "w854dp-h480dp")
	public void theAppShootsTheOtherPhonesTankDownWhereItStandsAndWins() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;");
		// With firing off, only the app's shots decide the game.
		mPhone.fires = false;
		Intent gameIntent = chooseFirstLevel(Robolectric.buildActivity(MPLevelActivity.class, overWifi()).setup().get());
		assertTrue(gameIntent.getBooleanExtra("master", false));
		MPGameActivity game = Robolectric.buildActivity(MPGameActivity.class, gameIntent).setup().get();
		View surface = game.findViewById(R.id.game_surface);
		View over = game.findViewById(R.id.game_over_screen);
		// the phone stops its tank at (200, 240), 110 units in front of the app's: tap to aim, tap again to fire
		for (int i = 0; i < 60 && over.getVisibility() != View.VISIBLE; i++) {
			// Each round is one tap and 20 idles, about 200 ms of real time. Up to 60 rounds run
			// until the game-over screen shows.
			tap(surface, 200, 240);
			for (int j = 0; j < 20; j++)
				idle();
		}
		assertEquals("恭喜您获得胜利", ((TextView) game.findViewById(R.id.game_over_title)).getText().toString());
		// The app kept all 6 lives and the phone's tank has none left.
		assertEquals("6 - 0", ((TextView) game.findViewById(R.id.game_over_score)).getText().toString());
	}

	@Test
	public void theOtherPhoneLeavingAsTheGameOpensEndsBothScreens() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;");
		MPLevelActivity level = Robolectric.buildActivity(MPLevelActivity.class, overWifi()).setup().get();
		Intent game = chooseFirstLevel(level);
		// Dropped after the level was chosen but before the game screen is built.
		mPhone.drop();
		for (int i = 0; i < 500 && !level.isFinishing(); i++)
			idle();
		assertEquals("对方已退出游戏", ShadowToast.getTextOfLatestToast());
		// Built with `create` only: the screen finishes in creation and returns result code 1001
		// because the link is already gone.
		MPGameActivity gameActivity = Robolectric.buildActivity(MPGameActivity.class, game).create().get();
		assertTrue(gameActivity.isFinishing());
		assertEquals(1001, shadowOf(gameActivity).getResultCode());
	}

	@Test
	public void packetsSurviveTheStreamBothWays() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;");
		RemoteConnection remote = overDevice();
		TankPathPacket path = new TankPathPacket();
		path.startPoint = new PTPoint(10, 20);
		path.pointList.add(new PTPoint(30, 40, true));
		// Sets the flags that are checked on the far side, so booleans as well as coordinates are
		// shown to cross the stream.
		path.delta = true;
		TimeSyncPacket offer = new TimeSyncPacket();
		offer.initialTimestamp = 1234;
		remote.sendObject(path);
		remote.sendObject(offer);
		List<GamePacket> got = new ArrayList<GamePacket>();
		// Collects whatever arrives within 5 s. The first packet back must be the phone's reply
		// carrying the offer's timestamp.
		for (int i = 0; i < 500 && got.isEmpty(); i++) {
			idle();
			got.addAll(remote.getReceivedObjects());
		}
		// the phone turned the offer into its reply
		assertEquals(GamePacket.TYPE_TIMESYNC_REPLY, got.get(0).type);
		assertEquals(1234, ((TimeSyncPacket) got.get(0)).initialTimestamp);
		// The phone's copy of the path keeps its start point, point flag and delta flag, and
		// `empty` is false.
		TankPathPacket sent = (TankPathPacket) received(GamePacket.TYPE_TANK_PATH).get(0);
		assertEquals(10f, sent.startPoint.x, 0);
		assertEquals(40f, sent.pointList.get(0).y, 0);
		assertTrue(sent.pointList.get(0).startPoint && sent.delta && !sent.empty);
	}

	@Test
	public void aWrittenPacketGoesBackToThePoolAndIsSentAgainWithItsNewValues() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;");
		RemoteConnection remote = overDevice();
		GamePacketPool pool = GamePacketPool.getInstance();
		ProjectilePacket shot = (ProjectilePacket) pool.obtainPacket(GamePacket.TYPE_PROJECTILE);
		shot.projectileId = 2;
		shot.angle = 90;
		shot.powerProjectile = true;
		remote.sendObject(shot);
		// Sent after the shot on the same stream, so seeing "mark" on the phone means the shot was
		// written before it.
		remote.sendObject(new MessagePacket("mark"));
		for (int i = 0; i < 500 && !mPhone.received.toString().contains("mark"); i++)
			idle();
		ProjectilePacket again = (ProjectilePacket) pool.obtainPacket(GamePacket.TYPE_PROJECTILE);
		// The pool hands back the very same object once it has been written, with its fields reset
		// to 0 and false.
		assertSame(shot, again);
		assertEquals(0, again.projectileId);
		assertFalse(again.powerProjectile);
		again.projectileId = 4;
		again.angle = 270;
		remote.sendObject(again);
		// Waits up to 5 s for the second projectile packet. It must carry the new values, not the
		// ones first sent.
		for (int i = 0; i < 500 && received(GamePacket.TYPE_PROJECTILE).size() < 2; i++)
			idle();
		ProjectilePacket second = (ProjectilePacket) received(GamePacket.TYPE_PROJECTILE).get(1);
		assertEquals(4, second.projectileId);
		assertEquals(270f, second.angle, 0);
	}

	@Test
	public void aLevelTheOtherPhoneLacksCannotBeChosen() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;");
		MPLevelActivity level = Robolectric.buildActivity(MPLevelActivity.class, overWifi()).setup().get();
		// The level screen is checked as a whole first, using `MenuTest`'s check.
		MenuTest.assertLevelsWhole(level);
		awaitReady();
		View frame102 = frame(level, 1);
		// The second frame's tag is level id 102, which this phone's list ("101;") does not
		// include.
		assertEquals(102, frame102.getTag());
		frame102.performClick();
		// DIALOG_LEVEL_MISSING_AT_OPPONENT
		assertEquals(3, (int) shadowOf(level).getLastShownDialogId());
		// The click shows dialog 3 and starts no activity.
		assertNull(shadowOf(level).getNextStartedActivity());
		// Level 101 can still be chosen afterwards, and the app sent both of its levels to the
		// phone.
		assertEquals(101, chooseFirstLevel(level).getIntExtra("level_id", -1));
		assertEquals("101;102;", mPhone.appLevels);
	}

	@Test
	public void theConnectionLostMidGameIsReportedOnceAndItsLastPacketHandledOnce() throws Exception {
		mPhone = new OtherPhone("Bob", 0, "101;");
		// Synchronized, because the handler adds to it while the test reads it.
		final List<Integer> ui = Collections.synchronizedList(new ArrayList<Integer>());
		RemoteConnection remote = overDevice(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				ui.add(msg.what);
			}
		});
		ProjectilePacket shot = new ProjectilePacket();
		shot.projectileId = 2;
		mPhone.send(shot);
		// The pause gives the shot time to arrive before the link is dropped.
		Thread.sleep(100);
		mPhone.drop();
		// Up to 5 s for the lost-connection message.
		for (int i = 0; i < 500 && !ui.contains(Connection.CONNECTION_LOST); i++)
			idle();
		// Exactly one lost-connection report and one received packet, and no device is left marked
		// as connected.
		assertEquals(1, Collections.frequency(ui, Connection.CONNECTION_LOST));
		assertEquals(1, remote.getReceivedObjects().size());
		assertFalse(ConnectionManager.getDeviceList().anyDeviceConnected());
	}

	// --- helpers

	/** The exceptions that ended any thread while the steps ran. */
	private static List<Throwable> crashes(Callable<?> steps) throws Exception {
		// Replaces the default uncaught-exception handler, which covers threads without a handler
		// of their own. The `finally` puts back the earlier handler even if the steps throw.
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				crashes.add(e);
			}
		});
		try {
			steps.call();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		return crashes;
	}

	private static void idle() throws InterruptedException {
		// Real time for the app's threads, then `idle` runs every main-looper task due now without
		// moving its clock, unlike `SPGameTest`'s `idleFor`.
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the given one started, waiting for it up to 10 s. */
	private static Intent next(Activity from, Class<?> expected) throws InterruptedException {
		Intent intent = null;
		// Polls up to 1000 × 10 ms = 10 s, then checks the intent's target class.
		for (int i = 0; i < 1000 && (intent = shadowOf(from).getNextStartedActivity()) == null; i++)
			idle();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The intent the multiplayer menu sends for one of its buttons. */
	private static Intent open(int button, Class<?> expected) throws InterruptedException {
		// A fresh menu is built for each call, so every test starts from the menu's own button.
		MPDataMenuActivity menu = Robolectric.setupActivity(MPDataMenuActivity.class);
		menu.findViewById(button).performClick();
		return next(menu, expected);
	}

	private static String row(ListView list) {
		// Row 0 is built with no view to recycle, so the text comes from a new view.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.device_name)).getText().toString();
	}

	private List<GamePacket> received(int type) {
		List<GamePacket> result = new ArrayList<GamePacket>();
		// The list is copied under its own lock, so iterating it doesn't overlap changes made
		// under that lock.
		synchronized (mPhone.received) {
			for (GamePacket p : mPhone.received)
				if (p.type == type)
					result.add(p);
		}
		return result;
	}

	private static View frame(MPLevelActivity level, int i) {
		// One child per level under the scroll view's first child, in level order.
		ViewGroup levels = (ViewGroup) ((ViewGroup) level.findViewById(R.id.level_scrollview)).getChildAt(0);
		return levels.getChildAt(i).findViewById(R.id.level_frame);
	}

	/** Waits for the other phone's level ids and "ready". */
	private static void awaitReady() throws InterruptedException {
		// Up to 5 s for the connected device to report ready. One more idle lets the main looper
		// handle what arrived with it.
		for (int i = 0; i < 500 && !ConnectionManager.getRemoteConnection().getConnectedDevice().playerIsReady(); i++)
			idle();
		idle();
	}

	/** Taps the first level once the other phone is ready. */
	private Intent chooseFirstLevel(MPLevelActivity level) throws InterruptedException {
		// Level frames are clicked only after `awaitReady`.
		awaitReady();
		frame(level, 0).performClick();
		Intent game = next(level, MPGameActivity.class);
		// `levelId` stays -1 until the phone learns the choice. Up to 5 s are allowed, then the
		// phone's level must match the intent's.
		for (int i = 0; i < 500 && mPhone.levelId == -1; i++)
			idle();
		assertEquals(mPhone.levelId, game.getIntExtra("level_id", -1));
		return game;
	}

	/** This machine's Wi-Fi: 127.0.0.1, connected; discovery goes to it. */
	private static void wifiOn() throws Exception {
		System.setProperty("pighunter.discovery", "127.0.0.1");
		Context c = RuntimeEnvironment.getApplication();
		// The active network is set as a connected Wi-Fi network, and the Wi-Fi address as
		// 127.0.0.1.
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** The radio: on, with the other phone paired. */
	private void bluetoothOn() {
		// Needs `mPhone` already made, since its Bluetooth device is the only bonded one. Tests
		// build the phone before calling this.
		BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
		shadowOf(a).setEnabled(true);
		shadowOf(a).setBondedDevices(Collections.singleton(mPhone.bluetoothDevice()));
	}

	/** The Wi-Fi screen, the phone connecting to it: the level choice's intent. */
	private Intent overWifi() throws Exception {
		wifiOn();
		WiFiActivity wifi = Robolectric.buildActivity(WiFiActivity.class, open(R.id.start_wifi_btn, WiFiActivity.class)).setup().get();
		// The phone connects once the Wi-Fi screen is set up. The returned intent is the one that
		// screen starts.
		mPhone.connect();
		return next(wifi, MPLevelActivity.class);
	}

	private RemoteConnection overDevice() throws Exception {
		return overDevice(new Handler(Looper.getMainLooper()));
	}

	/** The app's connection layer alone, listening on Wi-Fi, the phone connecting to it. */
	private RemoteConnection overDevice(Handler ui) throws Exception {
		wifiOn();
		Context c = RuntimeEnvironment.getApplication();
		ConnectionManager.getInstance(c);
		ConnectionManager.createConnection(c, Connection.WIFI, ui).startListen();
		RemoteConnection remote = ConnectionManager.getRemoteConnection();
		remote.clear();
		mPhone.connect();
		// Up to 5 s until the phone has the app's info, the app has a connected device, and the
		// remote player's name is "Bob".
		for (int i = 0; i < 500 && (mPhone.appInfo == null || remote.getConnectedDevice() == null
				|| !remote.getRemotePlayerInfo().playerName.equals("Bob")); i++)
			idle();
		return remote;
	}
}
