package dy.android.at.pighunter.model;

import android.graphics.Canvas;

/**
 * Represents something that can be visually debugged using a {@link Canvas}
 */
public interface VisualDebug {
	/**
	 * Draws debug shapes on an Android Canvas, not through OpenGL.
	 */
	void draw(Canvas canvas);
}
