/*
 * Base for touch handlers that scale screen touches into game coordinates and pass them to
 * interactables; setOffsetWidths must run before events are processed so the ratios are set.
 */
package dy.android.at.pighunter.game.input;

import android.view.MotionEvent;

import dy.android.at.pighunter.model.Interactable;
import dy.android.at.pighunter.util.FlipableList;

import java.util.List;

public abstract class InputTouch {

	protected int mWidth;
	protected int mHeight;
	protected int mRealWidth;
	protected int mRealHeight;
	protected float mWidthRatio;
	protected float mHeightRatio;
		
	public void setOffsetWidths(int width, int height, int realWidth, int realHeight) {
		mWidth = width;
		mHeight = height;
		mRealWidth = realWidth;
		mRealHeight = realHeight;
		
		// The ratios scale screen pixels to game units; for example, width 800 over real width
		// 1600 gives 0.5. A zero real size yields an infinite or NaN ratio rather than an
		// exception.
		mWidthRatio = (float)mWidth/mRealWidth;
		mHeightRatio = (float)mHeight/mRealHeight;
	}
	
	public abstract void processEvents(FlipableList<MotionEvent> eventList, List<Interactable> interactables);
}
