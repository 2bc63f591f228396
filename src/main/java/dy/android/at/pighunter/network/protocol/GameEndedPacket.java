/*
 * End-of-game packet tagged TYPE_GAME_ENDED carrying both sides' life totals, which toString
 * prints local first, then remote.
 */
package dy.android.at.pighunter.network.protocol;

public class GameEndedPacket extends GamePacket {
	private static final long serialVersionUID = 2490782215387707600L;

	public GameEndedPacket() {
		type = TYPE_GAME_ENDED;
	}
	
	public int localLife;
	public int remoteLife;
	
	@Override
	public String toString() {
		return String.format("{GameEndedPacket: %d, %d}", localLife, remoteLife);
	}
}
