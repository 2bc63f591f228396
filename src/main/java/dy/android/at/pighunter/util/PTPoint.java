/*
 * A serializable 2D float point with a flag that marks a path start; toString prints two decimals,
 * e.g. (1.50, 2.00).
 */
package dy.android.at.pighunter.util;

import java.io.Serializable;

public class PTPoint implements Serializable {
	private static final long serialVersionUID = 7860004920638297069L;
	public float x, y;
	public boolean startPoint = false;

	public PTPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public PTPoint(float x, float y, boolean startPoint) {
		this.x = x;
		this.y = y;
		this.startPoint = startPoint;
	}

	public String toString() {
		return String.format("(%.2f, %.2f)", x, y);
	}
}
