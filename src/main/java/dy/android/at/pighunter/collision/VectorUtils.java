/*
 * Turns a vector into the game's heading angle; e.g. (1, 0) gives atan2(-1, 0) = -90, shifted to
 * 270.
 */
package dy.android.at.pighunter.collision;

public class VectorUtils {

	/**
	 * The direction of <code>v</code> in degrees, 0..360, in the game's convention: 0 points to
	 * +y and 90 to -x, so v = (-sin(a), cos(a)).
	 */
	public static float getAngle(float[] v) {
		float angle = (float) Math.toDegrees(Math.atan2(-v[0], v[1]));
		if (angle < 0) {
			angle += 360f;
		}
		return angle;
	}
}
