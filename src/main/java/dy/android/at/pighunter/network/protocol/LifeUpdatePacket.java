/*
 * Packet tagged TYPE_LIFE carrying a new life value, which toString prints as {LifeUpdatePacket:
 * n}.
 */
package dy.android.at.pighunter.network.protocol;

public class LifeUpdatePacket extends GamePacket {
	private static final long serialVersionUID = -2830706908431822625L;

	public LifeUpdatePacket() {
		type = TYPE_LIFE;
	}
	
	public int newLife;
	
	@Override
	public String toString() {
		return String.format("{LifeUpdatePacket: %d}", newLife);
	}
}
