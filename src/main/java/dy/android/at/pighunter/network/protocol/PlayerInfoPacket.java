/*
 * Packet tagged TYPE_PLAYER_INFO carrying player name, game version and seed; defaults are an
 * empty name, version -1 and seed 0.
 */
package dy.android.at.pighunter.network.protocol;

public class PlayerInfoPacket extends GamePacket {
	private static final long serialVersionUID = 3930372292232220332L;
	
	public PlayerInfoPacket() {
		type = TYPE_PLAYER_INFO;
	}

	public String playerName = "";
	public int gameVersion = -1;
	public int seed = 0;
}
