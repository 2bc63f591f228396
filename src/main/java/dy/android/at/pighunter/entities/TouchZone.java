/*
 * Catches every press on the playing field. isHit always answers true and the zone never moves,
 * while drags and releases are ignored. onPress hands the coordinates to each listener in the
 * order they were added and reports the press as taken.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.model.Interactable;

import java.util.ArrayList;

/**
 * The whole playing field as a touch target. It is the last interactable in the world, so it gets
 * the presses nothing else took and passes them to its listeners.
 */
public class TouchZone implements Interactable {

	public interface Listener {
		void onZonePressed(float x, float y);
	}

	/**
	 * Listeners are only added, never removed, and a listener added twice is called twice for each
	 * press.
	 */
	private ArrayList<Listener> mListeners = new ArrayList<Listener>();

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	@Override
	public boolean isHit(float x, float y) {
		return true;
	}

	@Override
	public boolean onPress(float x, float y) {
		for (Listener l : mListeners) {
			l.onZonePressed(x, y);
		}
		return true;
	}

	@Override
	public void onDrag(float x, float y) {
	}

	@Override
	public void onRelease() {
	}

	@Override
	public boolean isMoveable() {
		return false;
	}
}
