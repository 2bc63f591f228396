/*
 * Handles a single pointer: a down (or a move, after a non-down event) presses the first
 * interactable hit, later moves drag it, and an up or cancel releases it.
 */
package dy.android.at.pighunter.game.input;

import android.view.MotionEvent;

import dy.android.at.pighunter.model.Interactable;
import dy.android.at.pighunter.util.FlipableList;

import java.util.ArrayList;
import java.util.List;

public class SingleTouch extends InputTouch {

	private Interactable mPressed;
	/**
	 * Set by any event that arrives while nothing is pressed and does not go through the press
	 * branch, so that a later move can start a press.
	 */
	private boolean mTreatAsDown = false;
	
	public void processEvents(FlipableList<MotionEvent> eventList, List<Interactable> interactables) {
		// down starts from whether a press survived the previous batch.
		boolean down = mPressed != null;
		ArrayList<MotionEvent> events = eventList.flipAndRetrieve();
		for (MotionEvent e : events) {
			int action = e.getAction();
			
			float x = getX(e);
			float y = getY(e);
			
			if (!down && action == MotionEvent.ACTION_DOWN || (!down && mTreatAsDown && action == MotionEvent.ACTION_MOVE)) {
				for (Interactable i : interactables) {
					if (i.isHit(x, y)) {
						down = true;
						i.onPress(x, y);
						mPressed = i;
						mTreatAsDown = false;
						break;
					}
				}
			} else if (down && mPressed != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
				mPressed.onRelease();
				down = false;
				mPressed = null;
			} else if (down && mPressed != null && action == MotionEvent.ACTION_MOVE) {
				mPressed.onDrag(x, y);
			} else if (!down) {
				//Nothing pressed yet, treat the next event as a down
				mTreatAsDown = true;
			}
			e.recycle();
		}
	}
	
	private float getX(MotionEvent e) {
		return e.getX()*mWidthRatio;
	}

	private float getY(MotionEvent e) {
		// Same bottom-origin flip and scaling as the multi-touch handler.
		return (mRealHeight - e.getY())*mHeightRatio;
	}
	
}
