/*
 * Drives the single-player level chooser under Robolectric, with a fresh SPLevelActivity per test
 * and the level list read the way the chooser reads it, so list indices match its rows. Helpers
 * read a row's lock from its frame tag, record a win and reload, or run the pay screen the chooser
 * opened until it finishes itself. Tests cover locking, unlocking by a win and by payment, and the
 * checks on a pay request.
 */
package dy.android.at.pighunter;

import static dy.android.at.pighunter.MenuTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.emagsoftware.gamebilling.api.GameInterface;

import df.util.enjoyad.dianxin_cmcc_liantong_pay.EPayStatus;
import df.util.enjoyad.dianxin_cmcc_liantong_pay.IPayCallback;
import df.util.enjoyad.dianxin_cmcc_liantong_pay.demo_pay.DemoPayActivity;
import df.util.enjoysrc.pighunter_tank.EnjoyitPighunterTankPro;

import dy.android.at.pighunter.level.LevelLoader;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The shipped single-player levels are, in order: practice, easy, medium, hard.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelChooserTest {
	private SPLevelActivity mChooser;
	private List<LevelLoader.Level> mLevels;

	@Before
	public void setUp() {
		mChooser = Robolectric.setupActivity(SPLevelActivity.class);
		mLevels = new LevelLoader(mChooser).findCompatibleLevels(mChooser, "singleplayer", "paid");
	}

	private View frame(int index) {
		// The scroll view's first child is the row holding one item per level.
		ViewGroup row = (ViewGroup) ((ViewGroup) mChooser.findViewById(R.id.level_scrollview)).getChildAt(0);
		return row.getChildAt(index).findViewById(R.id.level_frame);
	}

	private boolean locked(int index) {
		// Any tag other than the string locked, or none, counts as open.
		return "locked".equals(frame(index).getTag());
	}

	private void win(int index) {
		// Passes that level's id and rebuilds the rows; as the tests show, win(1) opens level 2
		// while level 1 stays locked.
		EnjoyitPighunterTankPro.setNextLevelNoLock(mChooser, mLevels.get(index).getId());
		mChooser.reloadLevel();
	}

	/** Opens the pay screen the app asked for and lets the billing stand-in answer. */
	private void pay(Intent payScreen) {
		ActivityController<DemoPayActivity> c = Robolectric.buildActivity(DemoPayActivity.class, payScreen).setup();
		// Runs what the pay screen posted so it can answer and finish before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void chooserShowsLevelsFirstOpenLaterLocked() {
		ViewGroup row = (ViewGroup) ((ViewGroup) mChooser.findViewById(R.id.level_scrollview)).getChildAt(0);
		assertEquals(4, row.getChildCount());
		for (int i = 0; i < 4; i++)
			assertEquals(mLevels.get(i).getName(), ((TextView) row.getChildAt(i).findViewById(R.id.level_name)).getText());
		frame(1).performClick();
		// A locked level only shows this toast and starts nothing.
		assertEquals("请先完成前面关卡的挑战。祝你游戏愉快！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mChooser).getNextStartedActivity());
		frame(0).performClick();
		// An open level starts SPGameActivity with its id as extra level_id.
		assertEquals(mLevels.get(0).getId(), started(mChooser, SPGameActivity.class).getIntExtra("level_id", -1));
		mChooser.findViewById(R.id.single_level_return).performClick();
		assertTrue(mChooser.isFinishing());
	}

	@Test
	public void winningOpensOnlyTheNextLevel() {
		win(1);
		assertFalse(locked(0));
		assertTrue(locked(1));
		assertFalse(locked(2));
		assertTrue(locked(3));
	}

	@Test
	public void unpaidPurchaseUnlocksNothing() {
		win(1);
		frame(2).performClick();
		pay(started(mChooser, DemoPayActivity.class));
		assertTrue(locked(3));
		// A second click brings the pay screen back, so a refused purchase leaves nothing pending.
		frame(2).performClick();
		pay(started(mChooser, DemoPayActivity.class));
	}

	@Test
	public void paidPurchaseOpensMediumAndHardLevels() {
		win(1);
		frame(2).performClick();
		// Reset in finally so a failing step cannot leave later tests paid.
		GameInterface.setPaidForTest(true);
		try {
			pay(started(mChooser, DemoPayActivity.class));
		} finally {
			GameInterface.setPaidForTest(false);
		}
		// Paying from the medium row also unlocks hard, which then starts its game.
		assertFalse(locked(3));
		frame(3).performClick();
		assertEquals(mLevels.get(3).getId(), started(mChooser, SPGameActivity.class).getIntExtra("level_id", -1));
	}

	@Test
	public void purchaseRefusesBadArgumentsAndASecondPurchase() {
		final StringBuilder heard = new StringBuilder();
		IPayCallback callback = new IPayCallback() {
			public void onSuccess(String payName) {
				heard.append("success ");
			}

			public void onFail(EPayStatus status, String payName) {
				heard.append("fail ");
			}

			public void onCancel(String payName) {
				heard.append("cancel ");
			}

			public void onFinish(EPayStatus status, String payName) {
				heard.append("finish");
			}
		};
		// Each bad argument gives E_PARAME_ERROR; the check after the second request shows that
		// none of them opened a screen.
		assertEquals(EPayStatus.E_PARAME_ERROR, DemoPayActivity.checkPayCmcc(null, "009", false, callback));
		assertEquals(EPayStatus.E_PARAME_ERROR, DemoPayActivity.checkPayCmcc(mChooser, "", false, callback));
		assertEquals(EPayStatus.E_PARAME_ERROR, DemoPayActivity.checkPayCmcc(mChooser, "009", false, null));
		assertEquals(EPayStatus.E_PAYING, DemoPayActivity.checkPayCmcc(mChooser, "009", false, callback));
		Intent payScreen = started(mChooser, DemoPayActivity.class);
		// While the first screen is open, a second request also reports E_PAYING but starts
		// nothing.
		assertEquals(EPayStatus.E_PAYING, DemoPayActivity.checkPayCmcc(mChooser, "009", false, callback));
		assertNull(shadowOf(mChooser).getNextStartedActivity());
		pay(payScreen);
		// Unpaid, the callback hears onFail and then onFinish, and nothing else.
		assertEquals("fail finish", heard.toString());
	}
}
