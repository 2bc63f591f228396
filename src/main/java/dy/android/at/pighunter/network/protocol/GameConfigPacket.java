/*
 * Settings packet tagged TYPE_GAME_CONFIG carrying the number of lives and whether power-ups are
 * allowed.
 */
package dy.android.at.pighunter.network.protocol;

public class GameConfigPacket extends GamePacket {
	private static final long serialVersionUID = -3307369952943662959L;
	
	public GameConfigPacket() {
		type = TYPE_GAME_CONFIG;
	}
	
	public int numberOfLifes;
	public boolean canUsePowerUps;
}
