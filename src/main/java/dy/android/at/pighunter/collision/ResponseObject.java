/*
 * Holds one contact from CollisionChecker. getNormal returns the stored array itself, so changing
 * it changes the contact.
 */
package dy.android.at.pighunter.collision;

/**
 * Tells how two shapes touch: the contact normal, a unit vector pointing from the second shape
 * toward the first, and how deep they overlap along it (0 when they just touch).
 */
public class ResponseObject {
	private float[] mNormal;
	private float mOverlap;

	public ResponseObject(float nx, float ny, float overlap) {
		mNormal = new float[] { nx, ny };
		mOverlap = overlap;
	}

	public float[] getNormal() {
		return mNormal;
	}

	public float getOverlap() {
		return mOverlap;
	}
}
