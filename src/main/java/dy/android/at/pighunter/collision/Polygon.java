package dy.android.at.pighunter.collision;

import android.graphics.RectF;

public class Polygon extends Shape {
	private float[] mPoints;	// the original point coordinates, not transposed and rotated
	public float[] vertices;	// the actual coordinates for the polygon, transposed and rotated


	public Polygon() {
		super(Shape.POLYGON);
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}

	@Override
	public ResponseObject hasCollided(Shape s) {
		return CollisionChecker.hasCollided(s, this);
	}

	/**
	 * Rotates each stored point about (x, y) by rotationAngle degrees and adds the rotated offset.
	 * For example, at 90 degrees an offset of (10, 0) becomes (0, 10). setPoints must be called
	 * first.
	 */
	@Override
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;

		double angleInRad = rotationAngle * Math.PI / 180;
		float cos = (float) Math.cos(angleInRad);
		float sin = (float) Math.sin(angleInRad);

		// get the real offset, needs to be transposed
		float oX = offsetX * cos - offsetY * sin;
		float oY = offsetX * sin + offsetY * cos;

		float right = -Float.MAX_VALUE;		// Initiate with smallest float.
		float left = Float.MAX_VALUE;		// Initiate with largest float.
		float top = -Float.MAX_VALUE;
		float bottom = Float.MAX_VALUE;
		float xx, yy;
		// move every vertice to it's new position
		for (int i = 0; i < vertices.length; i += 2) {
			xx = mPoints[i];
			yy = mPoints[i + 1];
			vertices[i] = (xx*cos - yy*sin) + x + oX;
			vertices[i+1] = (xx*sin + yy*cos) + y + oY;

			// set the new bounds
			right = Math.max(vertices[i], right);
			left = Math.min(vertices[i], left);
			top = Math.max(vertices[i + 1], top);
			bottom = Math.min(vertices[i + 1], bottom);
		}
		mBounds.right = right;
		mBounds.left = left;
		mBounds.top = top;
		mBounds.bottom = bottom;
	}

	public void setPoints(float[] points) {
		// Keeps the given array itself, so later writes to it change the polygon's base points.
		mPoints = points;
		vertices = new float[points.length];
	}
}
