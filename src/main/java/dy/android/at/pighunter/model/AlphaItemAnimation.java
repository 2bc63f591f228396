/*
 * Supplies the two hooks of ItemAnimation. getAnimation builds an Android AlphaAnimation from a
 * value array, and transform copies the alpha of each step's Transformation into the item.
 */
package dy.android.at.pighunter.model;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.util.RenderItem;

/**
 * Fades a {@link RenderItem}.
 */
public class AlphaItemAnimation extends ItemAnimation {

	public AlphaItemAnimation(World world, RenderItem item, float xOff,
			float yOff) {
		super(world, item, xOff, yOff);
	}

	public AlphaItemAnimation(RenderItem item, float xOff, float yOff) {
		super(item, xOff, yOff);
	}

	@Override
	protected void transform(Transformation trans) {
		mItem.setAlpha(trans.getAlpha());
	}

	@Override
	protected Animation getAnimation(Object[] vals) {
		// vals holds the start alpha (Float), the end alpha (Float) and the duration (Integer).
		AlphaAnimation a = new AlphaAnimation((Float) vals[0], (Float) vals[1]);
		// The duration is in milliseconds; for example, values 1f, 0f and 500 fade the item out
		// over half a second. Without an interpolator, AlphaAnimation keeps its default one.
		a.setDuration((Integer) vals[2]);
		if (mInterpolator != null) {
			a.setInterpolator(mInterpolator);
		}
		return a;
	}
}
