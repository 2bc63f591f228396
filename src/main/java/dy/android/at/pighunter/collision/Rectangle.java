package dy.android.at.pighunter.collision;

import android.graphics.RectF;

public class Rectangle extends Shape {
	public float mW;
	public float mH;
	public float[] vertices;

	public Rectangle() {
		super(Shape.RECTANGLE);
		vertices = new float[8];
	}

	/**
	 * Width, height and angle are set here, but vertices and bounds stay zero until setPosition is
	 * called.
	 */
	public Rectangle(int width, int height, int angle) {
		super(Shape.RECTANGLE);
		vertices = new float[8];
		mW = width;
		mH = height;
		setRotation(angle);
	}

	/**
	 * Recreate a rectangle with the same property as r
     */
	public Rectangle(Rectangle r) {
		// Offsets are not copied, so the new rectangle starts with offset zero.
		super(Shape.RECTANGLE);
		vertices = new float[8];
		mW = r.mW;
		mH = r.mH;
		updatePosition(r.x, r.y, r.rotationAngle);
	}

	public void setWidth(int width) {
		// Changing the size does not move the vertices until the next setPosition.
		mW = width;
	}

	public void setHeight(int height) {
		mH = height;
	}

	/**
	 * Combines the set rotation and set position methods
	 */
	public void updatePosition(float x, float y, float rotation) {
		// The rotation must be set first, because setPosition reads it.
		setRotation(rotation);
		setPosition(x, y);
	}

	/**
	 * Sets the center point of the rectangle to position (x, y)
	 * @param x The new x-position
	 * @param y The new y-position
	 */
	@Override
	public void setPosition(float x, float y) {
		// Example: a 20 by 10 rectangle at (100, 50) rotated 90 degrees turns corner 1, (-10, 5),
		// into (-5, -10). So vertices[0] and vertices[1] are (95, 40).
		this.x = x;
		this.y = y;

		float hw = mW / 2f;
		float hh = mH / 2f;

		// four corner points of the rectangle, before rotation and translation
		float p1x, p1y, p2x, p2y, p3x, p3y, p4x, p4y;
		// Corners run clockwise from top-left, with y pointing up.
		p1x = -hw;
		p1y = hh;
		p2x = hw;
		p2y = hh;
		p3x = hw;
		p3y = -hh;
		p4x = -hw;
		p4y = -hh;

		double angleInRad = rotationAngle * Math.PI / 180;
		float cos = (float) Math.cos(angleInRad);
		float sin = (float) Math.sin(angleInRad);

		// get the real offset, needs to be transposed
		float oX = offsetX * cos - offsetY * sin;
		float oY = offsetX * sin + offsetY * cos;

		// x' = x*cos(t) - y*sin(t) + x, y' = x*sin(t) + y*cos(t) + y where
		// t is the rotation angle and x and y are the old values
		vertices[0] = (p1x * cos - p1y * sin) + x + oX;
		vertices[1] = (p1x * sin + p1y * cos) + y + oY;

		vertices[2] = (p2x * cos - p2y * sin) + x + oX;
		vertices[3] = (p2x * sin + p2y * cos) + y + oY;

		vertices[4] = (p3x * cos - p3y * sin) + x + oX;
		vertices[5] = (p3x * sin + p3y * cos) + y + oY;

		vertices[6] = (p4x * cos - p4y * sin) + x + oX;
		vertices[7] = (p4x * sin + p4y * cos) + y + oY;

		updateBounds();
	}

	@Override
	public ResponseObject hasCollided(Shape s) {
		return CollisionChecker.hasCollided(this, s);
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}

	public void updateBounds() {
		// set the bounds (basically the largest and smallest x and y values in the vertices)
		mBounds.right = Math.max(vertices[6],
								Math.max(vertices[4], Math.max(vertices[2], vertices[0])));
		mBounds.left = Math.min(vertices[6],
								Math.min(vertices[4], Math.min(vertices[2], vertices[0])));
		mBounds.top = Math.max(vertices[7],
								Math.max(vertices[5], Math.max(vertices[3], vertices[1])));
		mBounds.bottom = Math.min(vertices[7],
								Math.min(vertices[5], Math.min(vertices[3], vertices[1])));
	}
}
