/*
 * Packet tagged TYPE_TANK_AIM carrying an aim point, which toString prints with two decimals as
 * (x, y).
 */
package dy.android.at.pighunter.network.protocol;

public class TankAimPacket extends GamePacket {
	private static final long serialVersionUID = -3215885398177534297L;
	
	public TankAimPacket() {
		type = TYPE_TANK_AIM;
	}
	
	public float aimX;
	public float aimY;
	
	@Override
	public String toString() {
		return String.format("{TankAimPacket: (%.2f, %.2f)}", aimX, aimY);
	}
}
