/*
 * Tracks several pointers at once by keeping, per pointer id, the interactable that pointer
 * pressed, and turns each batch of queued motion events into onPress, onDrag and onRelease calls.
 * A down presses the first interactable hit. A move drags with every historical sample before the
 * current one, and a pointer up or a full up releases. An interactable can be held by only one
 * pointer at a time, and every event is recycled after handling.
 */
package dy.android.at.pighunter.game.input;

import android.view.MotionEvent;

import dy.android.at.pighunter.model.Interactable;
import dy.android.at.pighunter.util.FlipableList;
import dy.android.at.pighunter.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MultiTouch extends InputTouch {
 
	private static final boolean DEBUG = false;
	/**
	 * One slot per pointer id, holding what that pointer pressed; null means nothing is held.
	 * ensurePressedSize grows the array on demand.
	 */
	Interactable[] mPressed = new Interactable[11];
	
	public void processEvents(FlipableList<MotionEvent> eventList, List<Interactable> interactables) {
		StringBuilder eventStr = null;
		StringBuilder historyBuilder = null; 
		if (DEBUG) {
			eventStr = new StringBuilder();
			historyBuilder = new StringBuilder();
		}
		ArrayList<MotionEvent> events = eventList.flipAndRetrieve();
		// Ids already pressed in this batch. It is rebuilt on each call, so duplicate downs are
		// filtered only within one batch.
		ArrayList<Integer> downedIds = new ArrayList<Integer>();
		for (MotionEvent e : events) {
			if (DEBUG) eventStr.setLength(0);
			int action = e.getActionMasked() & MotionEvent.ACTION_MASK;
			
			switch (action) {
			case MotionEvent.ACTION_CANCEL:
				if (DEBUG) eventStr.append("ACTION_CANCEL: ");
				//FALL THROUGH
			case MotionEvent.ACTION_UP:
				if (DEBUG && eventStr.length() == 0) eventStr.append("ACTION_UP: ");
				
				//Last pointer lifted or gesture cancelled, release everything still pressed
				for (int p = 0; p < mPressed.length; p++) {
					if (mPressed[p] != null) {
						mPressed[p].onRelease();
						if (DEBUG) {
							eventStr.append("(").append(p).append(": ")
								.append(mPressed[p].getClass().getSimpleName()).append(") ");
						}
					}
					mPressed[p] = null;
				}
				if (DEBUG) Log.d(eventStr.toString());
				break;
			case MotionEvent.ACTION_MOVE:
				if (DEBUG) eventStr.append("ACTION_MOVE: ");
				
				int count = e.getPointerCount();
				for (int idx = 0; idx < count; idx++) {
					int id = e.getPointerId(idx);
					
					if (mPressed[id] == null) { //No down was handled for this pointerId, press here
						ensurePressedSize(id);
						
						float x = getX(e, idx);
						float y = getY(e, idx);
						// Same hit test as a down: the first interactable hit decides, and if
						// another pointer already holds it, this pointer presses nothing.
						for (Interactable i : interactables) {
							if (i.isHit(x, y)) {
								if (!pressedContains(i)) {
									i.onPress(x, y);
									mPressed[id] = i;
								}
								break;
							}
						}
						if (DEBUG) {
							eventStr.append("[").append(id).append(":DOWN: ");
							if (mPressed[id] != null) {
								eventStr.append("(").append(mPressed[id].getClass().getSimpleName()).append(": ")
									.append(x).append(", ")
									.append(y).append(")");
							}
							eventStr.append("]");
						}
					}
					
					
					if (mPressed[id] != null) {
						if (DEBUG) historyBuilder.setLength(0);
						Interactable pressed = mPressed[id]; 
						int hsize = e.getHistorySize();
						// Historical samples are replayed oldest first, so a fast drag delivers
						// each intermediate point before the current position; an
						// IllegalArgumentException stops the replay.
						for (int h = 0; h < hsize; h++) {
							try {
								float x = getHistoricalX(e, idx, h);
								float y = getHistoricalY(e, idx, h);
								pressed.onDrag(x, y);
								if (DEBUG) {
									historyBuilder.append("(").append(x).append(", ")
										.append(y).append(") ");
								}
							} catch (IllegalArgumentException exp) {
								break;
							}
						}
						float x = getX(e, idx);
						float y = getY(e, idx);
						pressed.onDrag(x, y);
						if (DEBUG) {
							eventStr.append("[").append(id).append(":")
								.append(mPressed[id].getClass().getSimpleName()).append(": ");
							
							if (hsize > 0) {
								eventStr.append("[H:").append(historyBuilder.toString()).append("] ");
							}
							
							eventStr.append("(").append(x).append(", ")
								.append(y).append(")]");

							Log.d(eventStr.toString());
						}
					}
				}
				
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (DEBUG && eventStr.length() == 0) eventStr.append("ACTION_POINTER_UP: ");
				int idx = e.getActionIndex();
				int id = e.getPointerId(idx);
				// An id beyond the array never pressed anything, so there is nothing to release.
				if (id < mPressed.length) {
					if (mPressed[id] != null) {
						mPressed[id].onRelease();
						if (DEBUG) {
							eventStr.append(id).append(": (")
								.append(mPressed[id].getClass().getSimpleName()).append(")]");
							Log.d(eventStr.toString());
						}
					} else if (DEBUG) {
						eventStr.append(id).append(": ]");
						Log.d(eventStr.toString());
					}
					mPressed[id] = null;
				}
				break;
			case MotionEvent.ACTION_DOWN:
				if (DEBUG) eventStr.append("ACTION_DOWN: ");
				//FALL THROUGH
			case MotionEvent.ACTION_POINTER_DOWN:
				if (DEBUG && eventStr.length() == 0) eventStr.append("ACTION_POINTER_DOWN: ");
				// ACTION_DOWN also reaches here; the action index points at the pointer that went
				// down.
				idx = e.getActionIndex();
				id = e.getPointerId(idx);
				
				if (!downedIds.contains(id)) {
					//Serves two purposes:
					// 1) Check to make sure multiple ACTION_DOWNs don't happen for multiple pointerId's
					// 2) Down 3 fingers, lift middle 1, the other two can be pressed down again
					// which would have a few duplicate ACTION_DOWNs
					downedIds.add(id);
					
					ensurePressedSize(id);

					float x = getX(e, idx);
					float y = getY(e, idx);
					for (Interactable i : interactables) {
						if (i.isHit(x, y)) {
							if (!pressedContains(i)) {
								i.onPress(x, y);
								mPressed[id] = i;
								if (DEBUG) {
									eventStr.append(id).append(": (")
										.append(mPressed[id].getClass().getSimpleName()).append(": ")
										.append(x).append(", ")
										.append(y).append(")");
									Log.d(eventStr.toString());
								}
							}
							break;
						}
					}
				}
				break;
			}
			// Events are recycled here, so the caller must not use them after processEvents
			// returns.
			e.recycle();
		}
	}

	private boolean pressedContains(Interactable needle) {
		boolean found = false;
		// Compares by identity across all slots, so it checks whether this exact object is already
		// held.
		for (Interactable i : mPressed) {
			if (i == needle) {
				found = true;
				break;
			}
		}
		return found;
	}

	private void ensurePressedSize(int minLength) {
		// Grows to exactly id + 1 slots and keeps existing presses; for example, id 11 with 11
		// slots makes a 12-slot array.
		if (mPressed.length <= minLength) {
			Interactable[] replaced = new Interactable[minLength + 1];
			System.arraycopy(mPressed, 0, replaced, 0, mPressed.length);
			mPressed = replaced;
		}
	}
	
	private float getX(MotionEvent e, int idx) {
		return e.getX(idx)*mWidthRatio;
	}

	private float getY(MotionEvent e, int idx) {
		// Y is flipped to a bottom-left origin: with real height 1280, height 640 and a touch at
		// 1000, y becomes (1280 - 1000) * 0.5 = 140.
		return (mRealHeight - e.getY(idx))*mHeightRatio;
	}

	private float getHistoricalX(MotionEvent e, int idx, int pos) {
		return e.getHistoricalX(idx, pos)*mWidthRatio;
	}

	private float getHistoricalY(MotionEvent e, int idx, int pos) {
		return (mRealHeight - e.getHistoricalY(idx, pos))*mHeightRatio;
	}
	
}
