/*
 * Plays PuzzleGame end to end under Robolectric. The game's own loop runs in real time while the
 * test pumps the main looper, where a Handler answers the game's messages. A show-levels message
 * loads the level, a ready message starts the game, and an ended message ends it and keeps the
 * GameResult. Entity positions are read under the game's lock, and touches go through the
 * GLSurfaceView then get recycled.
 */
package dy.android.at.pighunter.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import dy.android.at.pighunter.entities.AiTank;
import dy.android.at.pighunter.entities.Entity;
import dy.android.at.pighunter.entities.LocalTank;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.PTEffects;

import java.util.ConcurrentModificationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The practice level played from touches, the game driven through its handler the way
 * SPGameActivity drives it. The view is 854x480, so a touch at (x, 480 - y) lands on game point
 * (x, y).
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleGameTest {

	private PuzzleGame mGame;
	private LevelLoader.Level mLevel;
	private GLSurfaceView mView;
	private GameResult mResult;
	/**
	 * Counts ended messages, so a second end of the same game would show.
	 */
	private int mEndMessages;

	private void start() {
		Context context = RuntimeEnvironment.getApplication();
		mLevel = new LevelLoader(context).findCompatibleLevels(context, "singleplayer", "paid").get(0);
		mView = new GLSurfaceView(context);
		mView.layout(0, 0, 854, 480);
		// The handler runs on the main looper, so its messages arrive only when the test calls
		// idle().
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Game.GAME_SHOW_LEVELS_MSG:
					mGame.loadLevel(mLevel);
					break;
				case Game.GAME_READY_MSG:
					mGame.startGame();
					break;
				case Game.GAME_ENDED_MSG:
					mGame.endGame();
					mResult = (GameResult) msg.obj;
					mEndMessages++;
					break;
				}
			}
		};
		mGame = new PuzzleGame(mView, handler, new PTEffects(context), new PTSettings(context));
	}

	@Test
	public void practiceGamePlayedFromTouchesEndsWithResult() throws Exception {
		start();
		long start = System.currentTimeMillis();
		long next = 0;
		boolean drove = false;
		float[] aim = null;
		// The loop is capped at 120 s of wall time. Each pass pumps the looper, sleeps 20 ms and
		// acts once both tanks are placed and now has passed next. It drives once, waits 6 s, then
		// alternates aim and fire every 300 ms.
		while (mResult == null && System.currentTimeMillis() - start < 120000) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			float[] tank = position(LocalTank.class), ai = position(AiTank.class);
			if (tank == null || ai == null || now < next) {
				continue;
			}
			if (!drove) {
				// a drag from the tank drives it below the box in the middle, towards the AI
				drag(tank[0], tank[1], 600, 170);
				drove = true;
				next = now + 6000;
			} else if (aim == null) {
				// a tap on the field aims at the AI
				aim = ai;
				tap(aim[0], aim[1]);
				next = now + 300;
			} else {
				// a tap on the aim fires
				tap(aim[0], aim[1]);
				aim = null;
				next = now + 300;
			}
		}
		// A short wait and one more pump let any late message be counted before the game stops.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		mGame.onStop();

		assertNotNull("the game did not end", mResult);
		assertEquals(1, mEndMessages);
		int local = mResult.getScores().first, remote = mResult.getScores().second;
		// Exactly one side must have scored.
		assertTrue(local + "/" + remote, (local == 0) != (remote == 0));
		assertTrue(mResult.getNbrOfLocalShotsFired() > 0);
	}

	@Test
	public void dragDrivesTheTankThoughThePlatformRecyclesEachEvent() throws Exception {
		start();
		float[] from = null, at = null;
		for (int i = 0; i < 500 && from == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			from = position(LocalTank.class);
		}
		// the whole drag arrives before the loop reads any of it
		mGame.mLock.lock.lock();
		try {
			drag(from[0], from[1], from[0] + 150, from[1]);
		} finally {
			mGame.mLock.lock.unlock();
		}
		// Waits up to 150 passes of 20 ms until the tank's x changes.
		for (int i = 0; i < 150 && (at = position(LocalTank.class))[0] == from[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		mGame.onStop();
		assertTrue(at[0] > from[0]);
	}

	private float[] position(Class<? extends Entity> type) {
		// The loop thread's init adds the tanks before it first takes the lock: read again then.
		for (;;) {
			mGame.mLock.lock.lock();
			try {
				for (Entity e : mGame.mWorld.getWorldEntites()) {
					if (type.isInstance(e) && e.getShape() != null) {
						return new float[] { e.getX(), e.getY() };
					}
				}
				return null;
			} catch (ConcurrentModificationException stillAdding) {
			} finally {
				mGame.mLock.lock.unlock();
			}
		}
	}

	/**
	 * Dispatches a touch, then recycles it as the platform does.
	 */
	private void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The event's arguments are down time, event time, action, x, y and meta state, with y
		// flipped to view coordinates.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, 480 - y, 0);
		mView.dispatchTouchEvent(e);
		e.recycle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// Twenty moves at even steps, each i/20 of the way. A 150-pixel drag moves 7.5 per step.
		for (int i = 1; i <= 20; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 20, y1 + (y2 - y1) * i / 20);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
	}
}
