/*
 * Packet tagged TYPE_PROJECTILE describing a shot by id, angle, position and power flag.
 */
package dy.android.at.pighunter.network.protocol;

public class ProjectilePacket extends GamePacket {
	private static final long serialVersionUID = 6897588014973867786L;
	
	public ProjectilePacket() {
		type = TYPE_PROJECTILE;
	}
	
	public int projectileId;
	public float angle;
	public float x;
	public float y;
	public boolean powerProjectile;
	
	@Override
	public GamePacket scrub() {
		// Zeroes the id and clears the power flag, but keeps angle and position as they were.
		projectileId = 0;
		powerProjectile = false;
		
		return this;
	}
	
	@Override
	public String toString() {
		return String.format("{ProjectilePacket: %.2f (%.2f, %.2f)}", angle, x, y);
	}
}
