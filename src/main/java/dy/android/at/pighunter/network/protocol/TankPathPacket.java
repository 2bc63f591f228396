/*
 * Packet tagged TYPE_TANK_PATH carrying a tank's path as a point list with a start point, plus
 * angle, position and empty and delta flags.
 */
package dy.android.at.pighunter.network.protocol;

import dy.android.at.pighunter.util.PTPoint;

import java.util.ArrayList;

public class TankPathPacket extends GamePacket {	
	private static final long serialVersionUID = 4127490627751939889L;
	
	public TankPathPacket() {
		type = TYPE_TANK_PATH;
		// (-1, -1) is the same start value that scrub restores.
		startPoint = new PTPoint(-1, -1);
		pointList = new ArrayList<PTPoint>();
	}

	public ArrayList<PTPoint> pointList;
	public PTPoint startPoint;
	public float angle;
	public float x;
	public float y;
	public boolean empty;
	public boolean delta;
	
	@Override
	public GamePacket scrub() { 
		// Clears the points and resets the start point in place, making a new one only when it is
		// null; angle and position are kept.
		if (pointList != null) {
			pointList.clear();
		}
		
		if (startPoint != null) {
			startPoint.x = -1;
			startPoint.y = -1;
		} else {
			startPoint = new PTPoint(-1, -1);
		}
		
		empty = false;
		delta = false;
		return this; 
	}

	@Override
	public String toString() {
		return "{TankPathPacket" + (empty ? ", empty" : "") + (delta ? ", delta": "") + ", " + pointList + "}";
	}
}
