/*
 * Subclasses build the Android animation in getAnimation and apply each computed Transformation to
 * the item in transform, while this class only keeps the clock. setValues has to run before rewind
 * or step, since both use mAnimation. Time starts at 0 and grows by each frame's dt, so playback
 * follows game frames, not wall time.
 */
package dy.android.at.pighunter.model;

import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.util.RenderItem;

/**
 * Runs an Android view animation on game time and applies each step to a {@link RenderItem}.
 */
public abstract class ItemAnimation extends Animation {

	protected android.view.animation.Animation mAnimation;
	protected Interpolator mInterpolator;
	private Transformation mTrans = new Transformation();
	/**
	 * Game milliseconds since rewind; with the start time of 0 it is also the elapsed time.
	 */
	private long mTime;

	public ItemAnimation(World world, RenderItem item, float xOff, float yOff) {
		super(world, item, xOff, yOff);
	}

	public ItemAnimation(RenderItem item, float xOff, float yOff) {
		this(null, item, xOff, yOff);
	}

	public void setInterpolator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	/**
	 * Builds the animation from its values (start, end, duration).
	 */
	void setValues(Object[] vals) {
		mAnimation = getAnimation(vals);
	}

	/**
	 * Back to the animation's first step.
	 */
	void rewind() {
		mTime = 0;
		mAnimation.setStartTime(0);
	}

	/**
	 * Advances dt milliseconds and applies the step to the item; false once the animation is over.
	 */
	boolean step(long dt) {
		mTime += dt;
		// Cleared so no matrix or alpha from the previous step is left in the object transform
		// receives.
		mTrans.clear();
		boolean more = mAnimation.getTransformation(mTime, mTrans);
		transform(mTrans);
		return more;
	}

	@Override
	public void start() {
		rewind();
		super.start();
	}

	@Override
	public void process(long dt) {
		if (!step(dt)) {
			finish();
		}
	}

	protected abstract void transform(Transformation trans);

	protected abstract android.view.animation.Animation getAnimation(Object[] vals);
}
