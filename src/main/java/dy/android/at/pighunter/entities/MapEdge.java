/*
 * Map boundary segment: a line shape at the start point, flagged as a map object.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.collision.Line;

public class MapEdge extends Entity {
	public MapEdge(float startX, float startY, float endX, float endY){
		super("MapEdge");
		mShape = new Line(startX,startY,endX,endY);
		mIsMapObject = true;
		mX = startX;
		mY = startY;
	}

}
