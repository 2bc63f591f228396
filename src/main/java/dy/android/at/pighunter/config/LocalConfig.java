/*
 * Holds build-wide constants and three mutable statics. showAds and the two logo ids are plain
 * public fields that other code may overwrite at run time; the rest are final.
 */
package dy.android.at.pighunter.config;

import dy.android.at.pighunter.R;

/**
 * Settings of this build (the Pro edition). The logos and showAds start as the licence check's
 * refusal has them; only its positive answer (ProTanksLicenseCallback) switches to the pro state.
 */
public class LocalConfig {
	public static final boolean isFreeVersion = false;
	public static boolean showAds = true;
	public static int LOGO_ID = R.drawable.logo_pirate;
	public static int LOGO_ID_MUTLIPLAYER = R.drawable.logo_pirate_mp;
	public static final boolean debug = false;
	/**
	 * Sent to the other phone, which refuses to play against another version.
	 */
	public static final int GAME_VERSION = 1;
	public static final boolean canUsePowerUps = true;
	/**
	 * The opponent starts with this many shots; Tank.projectileRemovedFromWorld gives one back for
	 * each projectile gone.
	 */
	public static final int numberOfBullets = 5;
	/**
	 * Three hearts of two lives each.
	 */
	public static final int numberOfLifes = 6;
}
