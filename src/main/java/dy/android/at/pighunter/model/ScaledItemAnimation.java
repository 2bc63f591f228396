/*
 * Scales a RenderItem by running an Android ScaleAnimation and copying the scale factors of each
 * frame's transformation matrix onto the item.
 */
package dy.android.at.pighunter.model;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.util.RenderItem;

/**
 * Performs a Scale animation on a {@link RenderItem}.
 */
public class ScaledItemAnimation extends ItemAnimation {

	public ScaledItemAnimation(World world, RenderItem item, float xOff,
			float yOff) {
		super(world, item, xOff, yOff);
	}

	public ScaledItemAnimation(RenderItem item, float xOff, float yOff) {
		super(item, xOff, yOff);
	}

	/**
	 * Scales both axes from 1 to end over dur milliseconds; end 2 doubles the item's size.
	 */
	public void start(float end, int dur) {
		mAnimation = new ScaleAnimation(1f, end, 1f, end);
		mAnimation.setDuration(dur);
		super.start();
	}

	/**
	 * Reused for the nine matrix values on every frame, so transform allocates nothing.
	 */
	private float[] mVals = new float[9];

	@Override
	protected void transform(Transformation trans) {
		Matrix m = trans.getMatrix();
		m.getValues(mVals);
		float x = mVals[Matrix.MSCALE_X], y = mVals[Matrix.MSCALE_Y];
		mItem.setScale(x, y);
	}

	@Override
	protected Animation getAnimation(Object[] vals) {
		// vals holds start scale, end scale and duration as Float, Float, Integer; the same pair
		// drives both axes.
		ScaleAnimation s = new ScaleAnimation((Float) vals[0],
				(Float) vals[1], (Float) vals[0], (Float) vals[1]);
		s.setDuration((Integer) vals[2]);
		if (mInterpolator != null) {
			s.setInterpolator(mInterpolator);
		}
		return s;
	}
}
