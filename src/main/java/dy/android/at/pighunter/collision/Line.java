package dy.android.at.pighunter.collision;

import android.graphics.RectF;

/**
 * Basic shape-class to describe a line, which basically is a set of the start and end points
 * (startX, startY, endX, endY). A vertical line is described by (x, y1, x, y2)
 *
 */
public class Line extends Shape {
	public float[] vertices;

	/**
	 * Leaves vertices null. It must be assigned before setPosition, setEndPoint or updatePosition
	 * is called.
	 */
	public Line(int type) {
		super(type);
	}

	public Line(float startX, float startY, float endX, float endY) {
		super(Shape.LINE);
		vertices = new float[] { startX, startY, endX, endY };
		calculateBounds();
	}

	@Override
	public ResponseObject hasCollided(Shape s) {
		// Passes the other shape first, as Polygon does, while Circle and Rectangle pass this
		// first.
		return CollisionChecker.hasCollided(s, this);
	}

	@Override
	public void setPosition(float x, float y) {
		// Moves only the start point, so the line changes length and direction instead of
		// translating. Offset and rotation are ignored.
		vertices[0] = x;
		vertices[1] = y;
		calculateBounds();
	}

	public void setEndPoint(float endX, float endY) {
		vertices[2] = endX;
		vertices[3] = endY;
		calculateBounds();
	}

	public void updatePosition(float startX, float startY, float endX, float endY) {
		vertices[0] = startX;
		vertices[1] = startY;
		vertices[2] = endX;
		vertices[3] = endY;
		calculateBounds();
	}

	private void calculateBounds() {
		// Bounds keep y pointing up, so top is the larger y.
		mBounds.top   = Math.max(vertices[1], vertices[3]);
		mBounds.bottom= Math.min(vertices[1], vertices[3]);
		mBounds.right = Math.max(vertices[0], vertices[2]);
		mBounds.left  = Math.min(vertices[0], vertices[2]);
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}
}
