/*
 * Tank state packet tagged TYPE_TANK_HEARTBEAT carrying position, hull and turret angles, aim
 * point and life. isSame compares these seven floats by bit pattern, and clone copies them into a
 * packet taken from GamePacketPool.
 */
package dy.android.at.pighunter.network.protocol;

import dy.android.at.pighunter.util.GamePacketPool;

public class TankHeartBeatPacket extends GamePacket {
	private static final long serialVersionUID = -7657103615921001323L;
	
	public TankHeartBeatPacket() {
		type = TYPE_TANK_HEARTBEAT;
	}
	
	public float aimX;
	public float aimY;
	
	public float turretAngle;
	public float angle;
	public float x;
	public float y;
	
	public float life;
	
	@Override
	public String toString() {
		return String.format("{TankHeartBeatPacket: (%.2f, %.2f) %.2f %.2f (%.2f, %.2f), %.2f", 
				x, y, angle, turretAngle, aimX, aimY, life);
	}
	
	/**
	 * Bit comparison treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==; type,
	 * id and timestamp are not compared.
	 */
	public boolean isSame(Object obj) {
		if (obj == null)
			return false;
		else if (getClass() != obj.getClass())
			return false;
		
		TankHeartBeatPacket other = (TankHeartBeatPacket) obj;
		if (!(Float.floatToIntBits(this.aimX) == Float.floatToIntBits(other.aimX)))
	    	return false;
	    else if (!(Float.floatToIntBits(this.aimY) == Float.floatToIntBits(other.aimY)))    
	        return false;
	    else if (!(Float.floatToIntBits(this.angle) == Float.floatToIntBits(other.angle)))    
	        return false;
	    else if (!(Float.floatToIntBits(this.turretAngle) == Float.floatToIntBits(other.turretAngle)))    
	        return false;
	    else if (!(Float.floatToIntBits(this.x) == Float.floatToIntBits(other.x)))  
	    	   return false;
	    else if (!(Float.floatToIntBits(this.y) == Float.floatToIntBits(other.y)))    
	        return false;
	    else if (!(Float.floatToIntBits(this.life) == Float.floatToIntBits(other.life)))    
	        return false;
	    else
	    	return true;
	}
	
	@Override
	public TankHeartBeatPacket clone() {
		// The cast relies on the pool returning a TankHeartBeatPacket for TYPE_TANK_HEARTBEAT;
		// only the seven state fields are copied below, not id or timestamp.
		TankHeartBeatPacket p = (TankHeartBeatPacket) GamePacketPool.getInstance().obtainPacket(TYPE_TANK_HEARTBEAT);
		p.aimX = aimX;
		p.aimY = aimY;
		p.turretAngle = turretAngle;
		p.angle = angle;
		p.x = x;
		p.y = y;
		p.life = life;
		return p;
	}
}
