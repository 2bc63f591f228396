package dy.android.at.pighunter.collision;

import android.util.Log;

/**
 * A rectangle that logs each collision check, to help track down the
 * collisions between rectangles.
 */
public class DooyogameRectangle extends Rectangle {

	public DooyogameRectangle() {
		super();
	}

	public DooyogameRectangle(int width, int height, int angle) {
		super(width, height, angle);
	}

	public DooyogameRectangle(DooyogameRectangle r) {
		super(r);
	}

	@Override
	public ResponseObject hasCollided(Shape s) {
		// Logs once per collision check, then delegates exactly as Rectangle does.
		Log.d("DooyogameRectangle", "hasCollided ");
		return CollisionChecker.hasCollided(this, s);
	}

}
