package dy.android.at.pighunter.model;

import android.graphics.RectF;

import dy.android.at.pighunter.collision.Shape;

import javax.microedition.khronos.opengles.GL10;

/**
 * Represents an element that is renderable via OpenGL.
 */
public interface Renderable {
	/**
	 * Initialize this element with OpenGL
	 */
	void init(GL10 gl, int width, int height, int realWidth, int realHeight);

	/**
	 * Render this element
	 */
	void render(GL10 gl);

	/**
	 * Process and/or animate this element - dt should be in milliseconds
	 * 
	 * @param dt - the amount of time since the last process call in
	 *            milliseconds
	 */
	void process(long dt);

	/**
	 * Clean up resources used by this element.
	 */
	void destroy();

	/**
	 * Get the rank of this renderable.
	 */
	int getRank();

	/**
	 * Get the real X position of this renderable
	 */
	float getX();

	/**
	 * Get the real Y position of this renderable
	 */
	float getY();

	/**
	 * Get the collision {@link Shape} of this renderable.
	 */
	Shape getShape();

	/**
	 * Get the Boundaries of this renderable.
	 */
	RectF getBounds();
}
