/*
 * Plays feedback effects: a short vibration burst when a tank is hit and a sound when it fires,
 * each only if the user's settings allow it. clear releases the sound player, and firing is silent
 * after that.
 */
package dy.android.at.pighunter.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.settings.PTSettings;

public class PTEffects {
	/**
	 * Follows Android's Vibrator pattern format: no delay, then four 15 ms pulses with 5 ms pauses
	 * between them.
	 */
	private static final long[] TANK_HIT_VIB = { 0, 15, 5, 15, 5, 15, 5, 15, 5 }; 

	private Vibrator mVibrator;
	private MediaPlayer mPewPlayer;
	private PTSettings mSettings;

	public PTEffects(Context context) {
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mPewPlayer = MediaPlayer.create(context, R.raw.level_betong);
		mSettings = new PTSettings(context);
	}

	public void tankHitVib() {
		if (mSettings.vibrationIsEnabled()) {
			mVibrator.vibrate(TANK_HIT_VIB, -1);
		}
	}

	public void tankFireProjectile() {
		if (mSettings.soundIsEnabled() && mPewPlayer != null) {
			// A sound that is still playing is rewound to the start rather than started a second
			// time.
			if (mPewPlayer.isPlaying()) {
				mPewPlayer.seekTo(0);
			} else {
				mPewPlayer.start();
			}
		}
	}

	public void clear() {
		if (mPewPlayer != null) {
			mPewPlayer.release();
			mPewPlayer = null;
		}
	}
}
