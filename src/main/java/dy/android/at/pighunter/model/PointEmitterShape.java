package dy.android.at.pighunter.model;

import java.util.Random;

/**
 * An {@link Emitter.EmitterShape} that places every new particle at a single
 * point.
 */
public class PointEmitterShape implements Emitter.EmitterShape {

	/**
	 * Every particle starts at the last point given to setPosition, with z always 0.
	 */
	private float mX, mY;

	@Override
	public void newInitialPosition(Random rand, Emitter.Particle p) {
		p.x = mX;
		p.y = mY;
		p.z = 0;
	}

	@Override
	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}

}
