/*
 * Gives touch input one contract for canvas objects: a point is hit-tested, then the object hit is
 * pressed, dragged and released.
 */
package dy.android.at.pighunter.model;

/**
 * Something on the game canvas the player can press, drag and release. Coordinates are in game
 * units, y pointing up.
 */
public interface Interactable {
	boolean isHit(float x, float y);

	boolean onPress(float x, float y);

	void onDrag(float x, float y);

	void onRelease();

	boolean isMoveable();
}
