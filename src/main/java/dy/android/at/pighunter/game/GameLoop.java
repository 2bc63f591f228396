/*
 * Runs the game simulation on its own thread, aiming for one step every TARGET_FRAME_TIME
 * milliseconds. It holds the shared GameLock for each step, so level loading and debug changes do
 * not touch the world mid-update. Touches are queued on the UI thread and consumed by the input
 * handler at the start of each step. In a networked game it drains received packets into the
 * remote tank and world, then sends the local path, aim, heartbeats and time-sync offers. Every
 * renderable is processed, and the end of the game is reported once to the UI handler as a
 * GameResult. setUIHandler must be called before an opponent config arrives or the game ends.
 */
package dy.android.at.pighunter.game;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import dy.android.at.pighunter.collision.CollisionChecker;
import dy.android.at.pighunter.config.GameConfig;
import dy.android.at.pighunter.entities.AiTank;
import dy.android.at.pighunter.entities.Aim;
import dy.android.at.pighunter.entities.HUD;
import dy.android.at.pighunter.entities.LocalTank;
import dy.android.at.pighunter.entities.MapEdge;
import dy.android.at.pighunter.entities.PowerProjectile;
import dy.android.at.pighunter.entities.Projectile;
import dy.android.at.pighunter.entities.RemoteTank;
import dy.android.at.pighunter.entities.Tank;
import dy.android.at.pighunter.entities.TouchZone;
import dy.android.at.pighunter.game.input.InputTouch;
import dy.android.at.pighunter.game.input.MultiTouch;
import dy.android.at.pighunter.game.input.SingleTouch;
import dy.android.at.pighunter.model.DirectedSmokeExplosion;
import dy.android.at.pighunter.model.Interactable;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.network.protocol.GameConfigPacket;
import dy.android.at.pighunter.network.protocol.GameEndedPacket;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.HitPacket;
import dy.android.at.pighunter.network.protocol.LifeUpdatePacket;
import dy.android.at.pighunter.network.protocol.ObjectRemovedPacket;
import dy.android.at.pighunter.network.protocol.ProjectilePacket;
import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.network.protocol.TankAimPacket;
import dy.android.at.pighunter.network.protocol.TankHeartBeatPacket;
import dy.android.at.pighunter.network.protocol.TankPathPacket;
import dy.android.at.pighunter.network.protocol.TimeSyncPacket;
import dy.android.at.pighunter.util.FlipableList;
import dy.android.at.pighunter.util.Fpser;
import dy.android.at.pighunter.util.GameLock;
import dy.android.at.pighunter.util.GamePacketPool;
import dy.android.at.pighunter.util.TimeKeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

public class GameLoop implements View.OnTouchListener, Runnable {

	private Thread mThread;


	/**
	 * Model to keep track of...
	 */
	private World mWorld;

	/**
	 * Number of milliseconds per frame
	 */

	public static long TARGET_FRAME_TIME = 20;


	/**
	 * Width of graphics canvas
	 */
	private int mWidth;
	/**
	 * Height of graphics canvas
	 */
	private int mHeight;

	/**
	 * Width of view
	 */
	private int mRealWidth;
	/**
	 * Height of view
	 */
	private int mRealHeight;


	/**
	 * Handler to send messages to the UI
	 */
	private Handler mUiHandler;

	/**
	 * Collision checking
	 */
	private CollisionChecker mCollisionChecker = new CollisionChecker();


	/**
	 * run keeps looping while this is true; start sets it and stop clears it.
	 */
	private boolean mActive;

	/**
	 * Timekeeping of the game
	 */
	private TimeKeeper mTimeKeeper;

	/**
	 * Input method
	 */
	private InputTouch mInput;

	/**
	 * Event queue
	 */
	private FlipableList<MotionEvent> mEvents = new FlipableList<MotionEvent>();

	/**
	 * Game flags
	 */
	private boolean mEnded = false;
	/**
	 * When set and not paused, the world is processed with dt 0, so nothing advances.
	 */
	private boolean mDebugging;
	/**
	 * When set, only the world's pausable renderables are processed, even while debugging.
	 */
	private boolean mPaused;

	/**
	 * Packet Pool
	 */
	private GamePacketPool mPool;
	/**
	 * Clone of the last heartbeat sent, used so an unchanged heartbeat is not sent again.
	 */
	private TankHeartBeatPacket mLastHeartBeat;
	/**
	 * Reused buffer that the local tank fills with path packets; it is cleared after each send.
	 */
	private List<TankPathPacket> mPathPackets;
	
	/**
	 * Local tank
	 */
	private LocalTank mLocalTank;
	/**
	 * Remote tank
	 */
	private RemoteTank mRemoteTank;
	/**
	 * AI tank
	 */
	private AiTank mAiTank;

	/**
	 * AI
	 */
	private boolean mAiOn = true;
	
	/**
	 * Game state
	 */
	private GameEndedPacket mGameEndedPacket;
	
	/**
	 * Time keeping
	 */
	private long mBeatTarget,mTime,mSyncTarget;
	
	/**
	 * Synchronisation count
	 */
	private int mSyncCount;

	/**
	 * Shared with the renderer and the Game subclasses, which take it while loading a level.
	 */
	private GameLock mLock;
	
	
	public GameLoop(GameLock lock, World world) {
		mEvents.setStatisticName("MotionEvents");
		mPathPackets = new ArrayList<TankPathPacket>();
		mWorld = world;
		mLock = lock;
	}


	/**
	 * Only the lock, world, UI handler and canvas size are copied. Real view size, thread, tanks,
	 * input and timers start fresh and are rebuilt in init.
	 */
	public GameLoop(GameLoop gameLoop) {
		this(gameLoop.mLock, gameLoop.mWorld);
		mUiHandler = gameLoop.mUiHandler;
		mWidth = gameLoop.mWidth;
		mHeight = gameLoop.mHeight;
	}


	/**
	 * Activates the main loop thread
	 */
	public void start() {
		// A new thread is made on each start, so a loop can be started again after stop.
		mThread = new Thread(this, "Processer");
		mActive = true;
		mThread.start();
	}

	/**
	 * Stops the loop and shutdowns down all threads
	 */
	public void stop() {
		mActive = false;
		mPaused = false;
		if (mThread != null) {
			// Clearing mActive ends the loop after the current step. The interrupt cuts the frame
			// sleep short, so join returns soon after run has finished cleanUp.
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Resumes the game
	 */
	public void gameContinue() {
		mPaused = false;
	}

	/**
	 * Pause the game
	 */
	public void pause() {
		mPaused = true;
	}

	/**
	 * Sets the UI handler
	 * 
	 * @param handler
	 *            The thread's handler to be used in communication to UI
	 */
	public void setUIHandler(Handler handler) {
		mUiHandler = handler;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the event, so the rest of the gesture is also delivered here.
		// The platform recycles the event once this returns, so a copy is queued; the input
		// recycles it after use.
		mEvents.add(MotionEvent.obtain(event));
		return true;
	}

	/**
	 * Should be called when the viewport is changed since the game needs to be
	 * redrawn.
	 * 
	 * @param w
	 *            the view width (assumed virtual canvas width as well)
	 * @param h
	 *            view height
	 * @param realWidth
	 *            actual width of view
	 * @param realHeight
	 *            actual height of view
	 */
	public void viewportUpdated(int w, int h, int realWidth, int realHeight) {
		// This can arrive before init has created mInput on the loop thread; init then applies the
		// stored sizes.
		mWidth = w;
		mHeight = h;
		mRealWidth = realWidth;
		mRealHeight = realHeight;
		if (mInput != null)
			mInput.setOffsetWidths(w, h, realWidth, realHeight);
	}




	@Override
	public void run() {
		// Tanks, input and world objects are built on the loop thread before the first step.
		init();
		Fpser fps = new Fpser();
		fps.setStatisticName("Processer");

		// TARGET_FRAME_TIME is read once here, so a change to it takes effect only on the next
		// start.
		long timeToSleep, dt, frameTime = TARGET_FRAME_TIME;

		long now, then = System.nanoTime();
		long time = then;
		while (mActive) {
			try {
				// The lock is held for the whole step, including bin emptying.
				mLock.lock.lock();
				now = System.nanoTime();
				// Nanoseconds are converted to whole milliseconds; for example, 25,400,000 ns
				// gives dt = 25.
				dt = (now - then) / 1000000;
				then = now;

				// Pause wins over debugging. Paused runs processWhenPaused with the real dt.
				// Debugging alone adds the debuggables once and processes with 0. Otherwise the
				// step is normal.
				if (mDebugging || mPaused) {
					if (!mPaused) {
						if (!mWorld.isDebugging()) {
							mWorld.addDebuggableObjects(mCollisionChecker);
						}
						// The tree is rebuilt from the canvas size before processing, so this step
						// works from the current positions.
						mWorld.rebuildTree(mWidth, mHeight);
						process(0);
					} else {
						processWhenPaused(dt);
					}
				} else {
					mWorld.rebuildTree(mWidth, mHeight);
					process(dt);
				}


				// Emptied after all processing, outside any iteration over the renderables.
				if (mWorld.isBinFilled()) {
					mWorld.emptyBin();
				}
			} finally {
				mLock.lock.unlock();
			}
			fps.tick();

			// Timekeeping and sleep
			time = System.nanoTime();
			// Only the step's own work is timed, from the lock's acquisition. For example, 6 ms of
			// work sleeps 14 ms, while 25 ms of work skips the sleep.
			dt = (time - now) / 1000000;
			timeToSleep = frameTime - dt;

			if (dt < frameTime) {

				try {
					// An interrupt from stop ends the sleep early, and the loop then rechecks
					// mActive.
					Thread.sleep(timeToSleep);
				} catch (InterruptedException e) {
				}
			}

		}
		cleanUp();
	}


	/**
	 * Release all resources in the loop
	 */
	public void destroy() {
		cleanUp();
	}


	/**
	 * Runs both when the thread exits and from destroy, so it can run twice for one loop.
	 */
	private void cleanUp() {
		Projectile.releaseItems();
		
	}


	/**
	 * Initializes the game components and sets player's tank to move when
	 * presses are received
	 */
	private void init() {
		// The input type is chosen from the settings each time the loop thread starts.
		if (mWorld.getSettings().multitouchIsEnabled())
			mInput = new MultiTouch();
		else
			mInput = new SingleTouch();
		mInput.setOffsetWidths(mWidth, mHeight, mRealWidth, mRealHeight);
		mPool = GamePacketPool.getInstance();
		// The packet pool is shared and cleared at the start of every game.
		mPool.clear();
		mTimeKeeper = mWorld.getTimeKeeper();
		TouchZone zone = new TouchZone();
		Aim aim = new Aim();
		
		List<PointF> points = mWorld.getStartPoints();
		
		
		Tank local = null, remote = null;

		GameConfig config = GameConfig.fromLocalConfig();
		RemoteConnection connection = mWorld.getConnection();
		// A networked game needs a connection and at least two start points. The master takes
		// point 0 and the other device takes point 1, so each side places both tanks at the same
		// positions.
		if (connection != null && points.size() > 1) {
			PointF localPos = null, remotePos = null;
			if (mWorld.isMaster()) {
				localPos = points.get(0);
				remotePos = points.get(1);
			} else {
				localPos = points.get(1);
				remotePos = points.get(0);
			}
			mRemoteTank = new RemoteTank(mWorld, remotePos.x, remotePos.y, 1);
			mRemoteTank.setEntityId(mWorld.getNextEntityId());
			mWorld.addRemoteTank(mRemoteTank);
			mLocalTank = new LocalTank(mWorld, localPos.x, localPos.y, 1);
			mLocalTank.setEntityId(mWorld.getNextEntityId());
			mWorld.addLocalTank(mLocalTank);
			local = mLocalTank;
			remote = mRemoteTank;

			// The local config goes to the opponent, whose own config arrives later as
			// TYPE_GAME_CONFIG in process.
			GameConfigPacket p = (GameConfigPacket) mPool.obtainPacket(GamePacket.TYPE_GAME_CONFIG);
			p.canUsePowerUps = config.canUsePowerUps;
			p.numberOfLifes = config.numberOfLifes;
			connection.sendObject(p);
			local.setConfig(config);
		} else {
			if (points.size() > 0) {
				PointF pos = points.get(0);
				mLocalTank = new LocalTank(mWorld, pos.x, pos.y, 1);
				mLocalTank.setEntityId(mWorld.getNextEntityId());

				if (mAiOn) {

					// The AI tank takes the second start point.
					PointF pos2 = points.get(1);
					mAiTank = new AiTank(mWorld, pos2.x, pos2.y, 1, mWorld.getLevelDifficulty());
					mAiTank.setEntityId(mWorld.getNextEntityId());
					mWorld.addObject(mAiTank);
					remote = mAiTank;
					remote.setConfig(config);
				}
				mWorld.addLocalTank(mLocalTank);
				local = mLocalTank;
				local.setConfig(config);
			}
		}
		// The aim listens to the touch zone and aims the local tank.
		aim.setAimer(mLocalTank);
		zone.addListener(aim);
		mWorld.addObject(aim);
		mWorld.addObject(zone);


		HUD hud = new HUD();
		// The second tank is the remote tank, the AI tank, or null when neither exists.
		hud.setTanks(local, remote);

		mWorld.addObject(hud);
		// The four edges form a closed rectangle with corners (-10,-10) and (864,490), 10 units
		// outside a 854 by 480 area at the origin.
		mWorld.addObject(new MapEdge(-10, -10, -10, 490));
		mWorld.addObject(new MapEdge(-10, -10, 864, -10));
		mWorld.addObject(new MapEdge(-10, 490, 864, 490));
		mWorld.addObject(new MapEdge(864, -10, 864, 490));



	}



	private void process(long dt) {

		Iterable<Renderable> renderables = mWorld.getRenderables();
		List<Interactable> interactables = mWorld.getInteractables();

		TimeKeeper keeper = mTimeKeeper;
		RemoteConnection connection = mWorld.getConnection();

		// Queued touches are handled first, so they affect this same step.
		mInput.processEvents(mEvents, interactables);

		if (connection != null && mRemoteTank != null) {

			ArrayList<GamePacket> objs = connection.getReceivedObjects();
			for (GamePacket pack : objs) {
				switch (pack.type) {
				case GamePacket.TYPE_TANK_HEARTBEAT: // heartbeat
					float latency = keeper.getPacketLatency(pack);
					// A heartbeat whose latency is above the average is dropped; for example, with
					// an average of 80, a latency of 120 is ignored.
					if(latency <= keeper.getAverageLatency())
						mRemoteTank.update((TankHeartBeatPacket) pack, latency);
					break;
				case GamePacket.TYPE_TANK_PATH: // path
					mRemoteTank.setPath((TankPathPacket) pack);
					break;
				case GamePacket.TYPE_TANK_AIM: // aim
					mRemoteTank.aim((TankAimPacket) pack);
					break;
				case GamePacket.TYPE_PROJECTILE: // projectile

					ProjectilePacket pp = (ProjectilePacket) pack;

					Projectile pr;
					if(pp.powerProjectile) {
						// The opponent's shot is rebuilt locally from its position, angle and
						// measured latency.
						pr = new PowerProjectile(pp.x, pp.y, pp.angle, keeper.getPacketLatency(pp), mWorld, pp.projectileId);
					} else {
						pr = new Projectile(pp.x, pp.y, pp.angle, keeper.getPacketLatency(pp), mWorld, pp.projectileId);
					}
					mWorld.addObject(pr);

					// Smoke at the shot's origin, pointing along its angle.
					DirectedSmokeExplosion ex = new DirectedSmokeExplosion(mWorld);
					ex.setSpeed(110, 130);
					ex.setDispersalAngle(15);
					ex.initiate(pp.x, pp.y, pp.angle, 3);
					ex.explode();

					break;
				case GamePacket.TYPE_TIMESYNC_REQ: // time sync offer

					TimeSyncPacket sp = (TimeSyncPacket) pack;
					// The same packet is turned into a reply and sent back, so the requester can
					// measure the round trip.
					sp.convertToReply();
					connection.sendObject(sp);

					break;
				case GamePacket.TYPE_TIMESYNC_REPLY: // time sync reply

					TimeSyncPacket sync = (TimeSyncPacket) pack;
					// Replies to our own offers update the time keeper.
					keeper.updateTime(sync);

					break;
				case GamePacket.TYPE_HIT: // hit
					HitPacket hp = (HitPacket)pack;
					mWorld.registerHit(hp);
					break;
				case GamePacket.TYPE_LIFE: // life update
					LifeUpdatePacket lp = (LifeUpdatePacket)pack;
					mRemoteTank.setLife(lp.newLife);
					break;
				case GamePacket.TYPE_OBJECT_REMOVED: // object removed
					ObjectRemovedPacket op = (ObjectRemovedPacket)pack;
					mWorld.removeObject(op.entityId);
					break;
				case GamePacket.TYPE_GAME_CONFIG: // config
					GameConfigPacket cp = (GameConfigPacket)pack;
					GameConfig config = new GameConfig();
					config.numberOfLifes= cp.numberOfLifes;
					config.canUsePowerUps = cp.canUsePowerUps;
					mRemoteTank.setConfig(config);
					mUiHandler.sendEmptyMessage(Game.GAME_OPPONENT_READY_MSG);
					break;
				case GamePacket.TYPE_GAME_ENDED: // game ended
					GameEndedPacket ep = (GameEndedPacket)pack;
					// Stored only; hasGameEnded treats any stored packet as the end of the game.
					mGameEndedPacket = ep;
					break;
				}

			}

			if (mLocalTank.hasPathChanged()) {
				mLocalTank.getPathPackets(mPathPackets);
				connection.sendPath(mPathPackets);
				mPathPackets.clear();
			}
			if (mLocalTank.hasAimChanged())
				connection.sendObject(mLocalTank.getAimPacket());

			// mTime advances only in networked steps, and by 0 while debugging.
			mTime += dt;
			// Heartbeats go out at most once per second. An identical beat is freed instead of
			// sent, and otherwise the previous copy is freed and a clone is kept.
			if (mTime > mBeatTarget) {
				TankHeartBeatPacket beat = mLocalTank.getHeartBeat();

				if(mLastHeartBeat != null && mLastHeartBeat.isSame(beat)) {
					mPool.freePacket(beat);
				} else {
					// Send to the opponent
					connection.sendObject(beat);
					if (mLastHeartBeat != null)
						mPool.freePacket(mLastHeartBeat);
					mLastHeartBeat = beat.clone();
				}

				mBeatTarget = mTime + 1000;


			}

			// mSyncCount starts at 0, so the first four offers are followed by 2 s gaps and every
			// offer from the fifth on by 10 s gaps.
			if (mTime > mSyncTarget) {
				TimeSyncPacket offer = (TimeSyncPacket) mPool
						.obtainPacket(GamePacket.TYPE_TIMESYNC_REQ);
				offer.initialTimestamp = System.nanoTime() / 1000000;
				connection.sendObject(offer);

				if (mSyncCount < 5)
					mSyncCount++;

				mSyncTarget = mTime + (mSyncCount < 5 ? 2000 : 10000);
			}

		}
		// Every renderable is processed, in single-player games as well.
		for (Renderable r : renderables) {
			r.process(dt);
		}

		// mEnded makes the end of the game reported only once.
		if(hasGameEnded() && !mEnded) {
			mEnded = true;
			Message msg = mUiHandler.obtainMessage(Game.GAME_ENDED_MSG);
			Tank winner = null;
			if(mRemoteTank != null) {
				if(mGameEndedPacket != null) {
					// The opponent's packet holds lives from its own side, so local and remote are
					// swapped here.
					mRemoteTank.setLife(mGameEndedPacket.localLife);
					mLocalTank.setLife(mGameEndedPacket.remoteLife);
				}
				msg.obj = new GameResult(mLocalTank.getLife(), mRemoteTank.getLife(), mLocalTank.getNbrOfProjectilesFired());
				winner = mRemoteTank;
			} else if(mAiTank != null) {
				msg.obj = new GameResult(mLocalTank.getLife(), mAiTank.getLife(), mLocalTank.getNbrOfProjectilesFired());
				winner = mAiTank;
			} else {
				msg.obj = new GameResult(mLocalTank.getLife());
			}
			// The opponent starts firing if its life is no higher than the local tank's, ties
			// included; otherwise the local tank does. For example, a local life of 2 against 0
			// makes the opponent start.
			if(winner != null &&
					winner.getLife() <= mLocalTank.getLife())
				winner.startFire();
			else
				mLocalTank.startFire();

			// Only the side that detected the end first sends the lives; an end caused by the
			// opponent's packet is not echoed back.
			if(mWorld.isMultiPlayer() && mGameEndedPacket == null) {
				GameEndedPacket ep = (GameEndedPacket)mPool.obtainPacket(GamePacket.TYPE_GAME_ENDED);
				ep.localLife = mLocalTank.getLife();
				ep.remoteLife = mRemoteTank.getLife();
				mWorld.sendObject(ep);
			}
			mUiHandler.sendMessage(msg);
		}

	}


	private void processWhenPaused(long dt) {
		List<Renderable> renderables = mWorld.getPausableRenderables();

		int i = 0, size;

		// The size is re-read each pass. When a call changes the list's size, the same index runs
		// again, so an element that removed itself is followed by the one that slid into its
		// place.
		while (i < renderables.size()) {
			size = renderables.size();
			Renderable r = renderables.get(i);
			r.process(dt);
			if (size == renderables.size())
				i++;
		}
	}

	/**
	 * Ends on a received end packet, when either tank's life is 0 or below, or, with no opponent,
	 * when the local tank's life reaches 0.
	 */
	private boolean hasGameEnded() {
		boolean result = true;
		if(mGameEndedPacket == null) {
			if(mRemoteTank != null) {
				if(mRemoteTank.getLife() > 0 &&
						mLocalTank.getLife() > 0)
					result = false;
			} else if(mAiTank != null) {
				if(mAiTank.getLife() > 0 &&
						mLocalTank.getLife() > 0)
					result = false;
			} else if(mLocalTank.getLife() > 0)
				result = false;
		}

		return result;
	}


	/**
	 * Enters debugging mode - the game loop adds the debuggable objects and
	 * processes the world without advancing time
	 */
	public void enterDebug() {
		// No lock is taken; the loop adds the debuggables on its next step.
		mDebugging = true;
	}

	/**
	 * Leave debugging mode
	 */
	public void leaveDebug() {
		Lock lock = mLock.lock;
		try {
			// This waits for the current step to finish, so debuggables are not removed mid-step.
			lock.lockInterruptibly();
			mWorld.removeDebuggableObjects();
			mDebugging = false;
		} catch (InterruptedException e) {
		} finally {
			lock.unlock();
		}
	}


	/**
	 * Enters the toolbar debugging mode
	 */
	public void showToolbar() {
		mWorld.getDebugSurface().showShapes(mWorld.getRenderables());
		mWorld.getDebugSurface().showLocalTankTouch(mWorld.getRenderables());
	}


}
