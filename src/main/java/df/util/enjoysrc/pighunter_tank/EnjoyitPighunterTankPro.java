/*
 * Keeps the level chooser's progress and purchase state in a private preferences file of its own,
 * where a boolean per level id marks that level open. The chooser must hand over its level list
 * through setLevelList first, because every lookup walks that one shared static list.
 * isStartBuyLevel goes through DemoPayActivity, and a success answer opens every medium and hard
 * level at once. The sound setting is mirrored in a static so it can be read without a context.
 */
package df.util.enjoysrc.pighunter_tank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;

import df.util.android.ResourceUtil;
import df.util.enjoyad.dianxin_cmcc_liantong_pay.EPayStatus;
import df.util.enjoyad.dianxin_cmcc_liantong_pay.IPayCallback;
import df.util.enjoyad.dianxin_cmcc_liantong_pay.demo_pay.DemoPayActivity;

import dy.android.at.pighunter.SPLevelActivity;
import dy.android.at.pighunter.level.LevelLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The menus' extra buttons, the level locks, the one purchase of the medium and hard levels, and
 * the sound setting.
 */
public class EnjoyitPighunterTankPro {
	// A file of its own: PTSettings keeps the stars under the level names in its file.
	private static final String PREFS = "EnjoyitPighunterTankPro";
	/**
	 * Followed by the level id, e.g. "unlocked_level_12"; a missing key reads as locked.
	 */
	private static final String KEY_UNLOCKED = "unlocked_level_";
	private static final String KEY_SOUND = "sound_on";
	/**
	 * The charge code handed to DemoPayActivity.checkPayCmcc.
	 */
	private static final String PAY_CODE = "001";
	/**
	 * Same values as AiTank's DIFFICULTY_MEDIUM and DIFFICULTY_HARD; levels of these two
	 * difficulties are the paid ones.
	 */
	private static final int DIFFICULTY_MEDIUM = 257;
	private static final int DIFFICULTY_HARD = 666;

	// The chooser's levels, in the order the locks open them.
	private static List<LevelLoader.Level> mLevelList = new ArrayList<LevelLoader.Level>();
	// The last sound setting seen, for callers without a context.
	private static boolean mSoundOn = true;

	/**
	 * The main menu's settings button opens clazz.
	 */
	public static void setGameButtonForMain(final Activity activity, final Class clazz) {
		findButton(activity, "main_settings").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.startActivity(new Intent(activity, clazz));
			}
		});
	}

	/**
	 * The return buttons finish their screen, which goes back to clazz below it.
	 */
	public static void setGameButtonForSingleLevel(Activity activity, Class clazz) {
		setReturnButton(activity, "single_level_return");
	}

	public static void setGameButtonForSettings(Activity activity, Class clazz) {
		setReturnButton(activity, "settings_return");
	}

	public static void setGameButtonForMultipleStart(Activity activity, Class clazz) {
		setReturnButton(activity, "multiple_start_return");
	}

	private static void setReturnButton(final Activity activity, String name) {
		findButton(activity, name).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	private static ImageButton findButton(Activity activity, String name) {
		// Resolves the button by resource name, so the layouts must use exactly these id names.
		return (ImageButton) activity.findViewById(ResourceUtil.getIdResourceIdFromName(activity, name));
	}

	/**
	 * This build keeps multiplayer.
	 */
	public static boolean isDeleteMultiplePlayer(Activity activity) {
		return false;
	}

	/**
	 * The chooser calls this once for each of its levels, always with the same list.
	 */
	public static void setLevelList(List<LevelLoader.Level> levels, int levelId) {
		// Keeps the caller's list itself rather than a copy, so later changes to that list show
		// here.
		mLevelList = levels;
	}

	/**
	 * The first level, and any level outside the list, is open; a later one opens when the one
	 * before it is won.
	 */
	public static boolean isLocked(Context context, int levelId) {
		// Index 0 is the first level and -1 an unknown id; both count as open, and so does every
		// level while no list has been set.
		if (indexOf(levelId) <= 0)
			return false;
		// Example: with list ids [3, 5, 8], level 5 stays locked until key unlocked_level_5 is
		// true.
		return !prefs(context).getBoolean(KEY_UNLOCKED + levelId, false);
	}

	/**
	 * The level levelId was won: the next one in the list opens.
	 */
	public static void setNextLevelNoLock(Context context, int levelId) {
		// Winning 5 in [3, 5, 8] unlocks 8; winning the last level or an unknown id changes
		// nothing.
		int index = indexOf(levelId);
		if (index >= 0 && index + 1 < mLevelList.size())
			unlock(context, mLevelList.get(index + 1).getId());
	}

	/**
	 * Starts the purchase of the medium and hard levels when levelId is one of them and they are
	 * not paid yet; returns false when the level may be played.
	 */
	public static boolean isStartBuyLevel(final SPLevelActivity activity, int levelId) {
		int index = indexOf(levelId);
		// Free levels and ids outside the list never start a purchase.
		if (index < 0 || !isPayLevel(mLevelList.get(index)))
			return false;
		EPayStatus status = DemoPayActivity.checkPayCmcc(activity, PAY_CODE, false, new IPayCallback() {
			public void onSuccess(String payName) {
				// A success opens every medium and hard level in the list, not only the one
				// chosen, then has the chooser reload its level.
				for (LevelLoader.Level l : mLevelList) {
					if (isPayLevel(l))
						unlock(activity, l.getId());
				}
				activity.reloadLevel();
			}

			public void onFail(EPayStatus status, String payName) {
			}

			public void onCancel(String payName) {
			}

			public void onFinish(EPayStatus status, String payName) {
			}
		});
		// Any status but E_HAVE_PAID, a failure included, tells the chooser not to start the level
		// now.
		return EPayStatus.E_HAVE_PAID != status;
	}

	/**
	 * PTSettings.kill() leaves a null context: then the last setting seen is used.
	 */
	public static void setSound(Context context, boolean soundOn) {
		// The static is set first, so a later call with a null context still sees this value.
		mSoundOn = soundOn;
		if (context != null)
			prefs(context).edit().putBoolean(KEY_SOUND, soundOn).commit();
	}

	public static boolean getSound(Context context) {
		// With a context the cache is refreshed from the file, defaulting to on; without one the
		// cached value is returned.
		if (context != null)
			mSoundOn = prefs(context).getBoolean(KEY_SOUND, true);
		return mSoundOn;
	}

	private static boolean isPayLevel(LevelLoader.Level level) {
		return level.getDifficulty() == DIFFICULTY_MEDIUM || level.getDifficulty() == DIFFICULTY_HARD;
	}

	private static int indexOf(int levelId) {
		// Linear search; the first level with a matching id wins.
		for (int i = 0; i < mLevelList.size(); i++) {
			if (mLevelList.get(i).getId() == levelId)
				return i;
		}
		return -1;
	}

	private static void unlock(Context context, int levelId) {
		prefs(context).edit().putBoolean(KEY_UNLOCKED + levelId, true).commit();
	}

	private static SharedPreferences prefs(Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences(PREFS, 0);
	}
}
