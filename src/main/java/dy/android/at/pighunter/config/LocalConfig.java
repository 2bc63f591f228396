package dy.android.at.pighunter.config;

import dy.android.at.pighunter.R;

/**
 * Settings of this build (the Pro edition). The logos and showAds are switched by the licence
 * check (ProTanksLicenseCallback).
 */
public class LocalConfig {
	public static final boolean isFreeVersion = false;
	public static boolean showAds = false;
	public static int LOGO_ID = R.drawable.logo_pro;
	public static int LOGO_ID_MUTLIPLAYER = R.drawable.logo_pro_mp;
	public static final boolean debug = false;
	/**
	 * Sent to the other phone, which refuses to play against another version.
	 */
	public static final int GAME_VERSION = 1;
	public static final boolean canUsePowerUps = true;
	public static final int numberOfBullets = 5;
	/**
	 * Three hearts of two lives each.
	 */
	public static final int numberOfLifes = 6;
}
