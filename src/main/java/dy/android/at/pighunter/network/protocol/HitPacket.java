/*
 * Hit packet tagged TYPE_HIT naming, by projectileId, the projectile that struck; scrub resets
 * localTank and powerProjectile to false but keeps projectileId.
 */
package dy.android.at.pighunter.network.protocol;

public class HitPacket extends GamePacket {
	private static final long serialVersionUID = -1374600999975376651L;
	
	public HitPacket() {
		type = TYPE_HIT;
	}
	
	public int projectileId;
	public boolean localTank;
	public boolean powerProjectile;
	
	@Override
	public GamePacket scrub() {
		localTank = false;
		powerProjectile = false;
		
		return this;
	}
	
	@Override
	public String toString() {
		return String.format("{HitPacket: %d}", projectileId);
	}
}
