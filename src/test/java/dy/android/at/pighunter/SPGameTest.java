/*
 * Plays the single-player game screen under Robolectric while the game loop runs on its own
 * thread. `idle` sleeps in real time and then advances the main looper by the same amount, so both
 * clocks move together. Tanks are read out of the game's private world by reflection, holding the
 * game's `GameLock` so reads don't interleave with the loop's changes. Touches go through `touch`,
 * which turns test coordinates into screen coordinates. Each test opens level id 1, waits for its
 * tanks, acts, and ends with pause, stop and destroy.
 */
package dy.android.at.pighunter;

import static dy.android.at.pighunter.MenuTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dy.android.at.pighunter.entities.AiTank;
import dy.android.at.pighunter.entities.Entity;
import dy.android.at.pighunter.entities.LocalTank;
import dy.android.at.pighunter.entities.Tank;
import dy.android.at.pighunter.game.Game;
import dy.android.at.pighunter.game.GameResult;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.GameLock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ConcurrentModificationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The game screen as the chooser opens it. The surface is 854x480, so a touch at (x, 480 - y)
 * lands on game point (x, y). Practice level: id 1, start points (100,240) and (754,240).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp")
public class SPGameTest {
	/**
	 * Indexed by star count from 0 to 4, so `STARS[n]` is the drawable expected for n stars. A
	 * count above 4 would throw `ArrayIndexOutOfBoundsException` here and not fail an assertion.
	 */
	private static final int[] STARS = { R.drawable.stars_0, R.drawable.stars_1, R.drawable.stars_2,
			R.drawable.stars_3, R.drawable.stars_4 };
	/**
	 * Each test sets this, so the helpers `game`, `tank`, `answerReturn` and `end` act on the
	 * screen under test.
	 */
	private SPGameActivity mActivity;

	@Test
	public void chooserToGameOverWithStarsAndUnlock() throws Exception {
		// Goes through the real screens: the menu's start button, then the chooser built from the
		// intent `started()` returns, then a click on the first level's frame.
		ProTanks menu = Robolectric.setupActivity(ProTanks.class);
		menu.findViewById(R.id.start_gl_btn).performClick();
		ActivityController<SPLevelActivity> chooser = Robolectric.buildActivity(SPLevelActivity.class,
				started(menu, SPLevelActivity.class)).setup();
		frame(chooser.get(), 0).performClick();
		ActivityController<SPGameActivity> game = Robolectric.buildActivity(SPGameActivity.class,
				started(chooser.get(), SPGameActivity.class));
		// Pausing the chooser before the game is set up, and stopping it after, follows the order
		// Android uses when one activity opens over another.
		chooser.pause();
		mActivity = game.setup().get();
		chooser.stop();

		// the loop adds the AI, then the player's tank
		for (int i = 0; i < 250 && tank(LocalTank.class) == null; i++)
			idle(20);
		// Waiting only for `LocalTank` is enough because the AI is added first. The wait is at
		// most 250 × 20 ms = 5 s.
		Tank me = tank(LocalTank.class), ai = tank(AiTank.class);
		// The four coordinates are joined into one string, so a failure shows all of them at once.
		assertEquals("100.0,240.0 754.0,240.0", me.getX() + "," + me.getY() + " " + ai.getX() + "," + ai.getY());
		View cover = mActivity.findViewById(R.id.activity_background);
		// Waits up to 150 × 20 ms = 3 s for the background cover to go away before any touch is
		// sent.
		for (int i = 0; i < 150 && cover.getVisibility() != View.GONE; i++)
			idle(20);
		assertEquals(View.GONE, cover.getVisibility());

		// drive off the line the power-up blocks, then tap the AI to aim and tap again to fire
		View surface = mActivity.findViewById(R.id.game_surface);
		// Moves the player's tank from its start point to (350, 170) in the 20 steps `drag` sends.
		drag(surface, 100, 240, 350, 170);
		// Loops while the AI still has 6 lives, for at most 60 rounds of two taps 300 ms apart
		// (about 36 s).
		for (int i = 0; i < 60 && ai.getLife() == 6; i++) {
			// The AI's position is read once per round, so both taps hit the same point even if
			// the AI moves between them.
			float x = ai.getX(), y = ai.getY();
			tap(surface, x, y);
			idle(300);
			tap(surface, x, y);
			idle(300);
		}
		assertTrue(ai.getLife() < 6);
		// Shows that both tanks have left their start points, the player's by the drag and the
		// AI's on its own.
		assertTrue(me.getX() > 100 && (ai.getX() != 754 || ai.getY() != 240));
		// the rest of the AI's life goes at once; the game ends itself
		GameLock lock = (GameLock) field(game(), Game.class, "mLock");
		lock.lock.lock();
		ai.setLife(0);
		lock.lock.unlock();
		View over = mActivity.findViewById(R.id.game_over_screen);
		// Waits up to 100 × 20 ms = 2 s for the game-over screen. The extra second that follows
		// lets the main looper finish the screen before its title and stars are read.
		for (int i = 0; i < 100 && over.getVisibility() != View.VISIBLE; i++)
			idle(20);
		idle(1000);
		assertEquals("恭喜您获得胜利，顺利通关", ((TextView) mActivity.findViewById(R.id.game_over_title)).getText());
		// The stars are saved under the level's name. The game-over image must match whatever
		// count was stored, from 1 to 4.
		int stars = new PTSettings(mActivity).getLevelScore("Training Ground");
		assertTrue(stars >= 1);
		assertEquals(STARS[stars], stars(mActivity.findViewById(R.id.game_over_score_stars)));
		mActivity.findViewById(R.id.play_again_button).performClick();
		assertTrue(mActivity.isFinishing());
		game.pause().stop().destroy();

		// Bringing the chooser back makes it read the saved progress again. The second frame's tag
		// is now 2, the next level's id, and the first level's `level_score` shows the same stars.
		chooser.restart().resume();
		assertEquals(2, frame(chooser.get(), 1).getTag());
		assertEquals(STARS[stars], stars(((View) frame(chooser.get(), 0).getParent()).findViewById(R.id.level_score)));
	}

	@Test
	public void starsFollowLivesLeftAndShots() {
		// Opens the game straight from an intent with `level_id` 1, skipping the menu and chooser.
		ActivityController<SPGameActivity> game = Robolectric.buildActivity(SPGameActivity.class,
				new Intent().putExtra("level_id", 1)).setup();
		mActivity = game.get();
		// lives left, AI's lives, shots fired, stars
		int[][] results = { { 6, 0, 11, 4 }, { 6, 2, 12, 3 }, { 3, 1, 5, 2 }, { 2, 1, 5, 1 } };
		// Each row is sent through `end`, and the stars image must match the row's last column.
		for (int[] r : results) {
			end(new GameResult(r[0], r[1], r[2]));
			assertEquals(STARS[r[3]], stars(mActivity.findViewById(R.id.game_over_score_stars)));
		}
		// After results worth 4, 3, 2 and then 1 stars, the saved score is still 4: the highest is
		// kept, not the last.
		assertEquals(4, new PTSettings(mActivity).getLevelScore("Training Ground"));
		// One life left against the AI's 3 gives a failed-level title and not a star count.
		end(new GameResult(1, 3, 5));
		assertEquals("您没有通过本关卡！", ((TextView) mActivity.findViewById(R.id.game_over_title)).getText());
		game.pause().stop().destroy();
	}

	@Test
	public void pauseReturnAndOptions() throws Exception {
		ActivityController<SPGameActivity> game = Robolectric.buildActivity(SPGameActivity.class,
				new Intent().putExtra("level_id", 1)).setup();
		mActivity = game.get();
		// Up to 5 s for the tanks, since `aiMovesWithin` needs the AI to exist.
		for (int i = 0; i < 250 && tank(LocalTank.class) == null; i++)
			idle(20);
		View pause = mActivity.findViewById(dy.android.at.pighunter.hzlr.xudx.R.id.single_game_puse);
		pause.performClick();
		// The pause button's background names its next action, so after one click it shows the
		// resume drawable.
		assertEquals(dy.android.at.pighunter.hzlr.xudx.R.drawable.button_resume, shadowOf(pause.getBackground()).getCreatedFromResId());
		// While paused the AI must stay put for 2.5 s. After the second click it must move within
		// 10 s.
		assertFalse(aiMovesWithin(2500));
		pause.performClick();
		assertEquals(dy.android.at.pighunter.hzlr.xudx.R.drawable.button_pause, shadowOf(pause.getBackground()).getCreatedFromResId());
		assertTrue(aiMovesWithin(10000));

		// A true result means the game stood still while the return dialog was open. The negative
		// button keeps the screen open and lets the game run on.
		assertTrue(answerReturn(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(mActivity.isFinishing());
		assertTrue(aiMovesWithin(10000));

		Menu menu = new RoboMenu(mActivity);
		// Items 1 and 2 are the sound and vibration toggles. Their titles flip after each is
		// clicked once and the menu is prepared again.
		mActivity.onPrepareOptionsMenu(menu);
		assertEquals("关闭声音 关闭震动", menu.getItem(1).getTitle() + " " + menu.getItem(2).getTitle());
		shadowOf(mActivity).clickMenuItem(R.id.menu_sound);
		shadowOf(mActivity).clickMenuItem(R.id.menu_vibration);
		mActivity.onPrepareOptionsMenu(menu);
		assertEquals("开启声音 开启震动", menu.getItem(1).getTitle() + " " + menu.getItem(2).getTitle());

		// The positive answer finishes the screen with result code 200.
		answerReturn(DialogInterface.BUTTON_POSITIVE);
		assertTrue(mActivity.isFinishing());
		assertEquals(200, shadowOf(mActivity).getResultCode());
		game.pause().stop().destroy();
	}

	@Test
	public void leavingWhileTheLevelLoadsIsQuiet() throws Exception {
		ActivityController<SPGameActivity> game = Robolectric.buildActivity(SPGameActivity.class,
				new Intent().putExtra("level_id", 1)).setup();
		// Real time lets the loop thread start before the screen is paused and stopped.
		Thread.sleep(200);
		// the renderer's set-up message is still queued when the screen stops
		game.pause().stop();
		// Runs the message still queued after the stop. The test passes if that raises nothing and
		// the screen is finishing.
		idle(1000);
		assertTrue(game.get().isFinishing());
		game.destroy();
	}

	/** Taps return; while the dialog asks, the game stands still. Then answers it. */
	private boolean answerReturn(int button) throws Exception {
		// The AI's stillness is measured while the dialog is up and before it is answered. Idling
		// the main looper afterwards runs the button's handling.
		mActivity.findViewById(R.id.single_game_return).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出游戏？", shadowOf(dialog).getMessage());
		boolean stood = !aiMovesWithin(2500);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return stood;
	}

	private boolean aiMovesWithin(long ms) throws Exception {
		Tank ai = tank(AiTank.class);
		float x = ai.getX(), y = ai.getY();
		// Polls every 20 ms against the position at the call. For example, 2500 ms means at most
		// 125 checks, and it returns at the first change.
		for (long t = 0; t < ms; t += 20) {
			idle(20);
			if (ai.getX() != x || ai.getY() != y)
				return true;
		}
		return false;
	}

	private void end(GameResult result) {
		// Posts `GAME_ENDED_MSG` straight to the activity's handler and skips the game loop, so
		// any `GameResult` can be tried without playing.
		mActivity.mHandler.obtainMessage(Game.GAME_ENDED_MSG, result).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int stars(View v) {
		// The resource id that the `ImageView`'s drawable was made from, so it can be compared
		// with `STARS`.
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private static View frame(SPLevelActivity chooser, int index) {
		// The scroll view's first child holds one child per level, in order, and each has a
		// `level_frame`.
		ViewGroup row = (ViewGroup) ((ViewGroup) chooser.findViewById(R.id.level_scrollview)).getChildAt(0);
		return row.getChildAt(index).findViewById(R.id.level_frame);
	}

	private static Object field(Object o, Class<?> c, String name) throws Exception {
		// `getDeclaredField` finds only fields declared on `c` itself, which is why the declaring
		// class is passed apart from the object.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private Game game() throws Exception {
		return (Game) field(mActivity, SPGameActivity.class, "mGame");
	}

	private Tank tank(Class<? extends Tank> type) throws Exception {
		Game game = game();
		GameLock lock = (GameLock) field(game, Game.class, "mLock");
		// The loop thread's init adds the tanks before it first takes the lock: read again then.
		for (;;) {
			// Retries from the start whenever the entity list changes during iteration. It returns
			// the first entity of the type, or null if there is none yet.
			lock.lock.lock();
			try {
				for (Entity e : ((World) field(game, Game.class, "mWorld")).getWorldEntites())
					if (type.isInstance(e))
						return (Tank) e;
				return null;
			} catch (ConcurrentModificationException stillAdding) {
			} finally {
				lock.lock.unlock();
			}
		}
	}

	private static void idle(long ms) throws InterruptedException {
		// The sleep gives the loop thread real time. `idleFor` then moves the main looper's clock
		// by the same amount and runs what falls due.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Flips y against the 480-pixel height: a test point (100, 240) is sent at screen (100,
		// 240), and (350, 170) at (350, 310).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 480 - y, 0));
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	private static void drag(View v, float x1, float y1, float x2, float y2) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y1);
		// Step i lies i/20 of the way along. From (100, 240) to (350, 170), step 1 is (112.5,
		// 236.5) and step 20 is the end point itself.
		for (int i = 1; i <= 20; i++)
			touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 20, y1 + (y2 - y1) * i / 20);
		touch(v, MotionEvent.ACTION_UP, x2, y2);
	}
}
