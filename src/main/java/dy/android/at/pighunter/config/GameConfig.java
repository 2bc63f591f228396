/*
 * Bundles lives and the power-up rule; fromLocalConfig copies this build's values into a new
 * instance, which Tank.setConfig applies.
 */
package dy.android.at.pighunter.config;

/**
 * The rules a tank plays a match by; in multiplayer the other phone sends its own.
 */
public class GameConfig {
	public int numberOfLifes;
	public boolean canUsePowerUps;

	public static GameConfig fromLocalConfig() {
		GameConfig config = new GameConfig();
		config.numberOfLifes = LocalConfig.numberOfLifes;
		config.canUsePowerUps = LocalConfig.canUsePowerUps;
		return config;
	}
}
