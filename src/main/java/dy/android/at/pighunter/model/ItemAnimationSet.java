/*
 * Children are driven through step, not process, so none of them finishes alone and the set
 * decides. Each child gets its values once in add and is rewound on start and on every loop.
 */
package dy.android.at.pighunter.model;

import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.util.RenderItem;

import java.util.ArrayList;

/**
 * Runs several {@link ItemAnimation}s on one item at the same time. It is over when all of them
 * are, and then starts again if it loops.
 */
public class ItemAnimationSet extends Animation {

	private ArrayList<ItemAnimation> mAnimations = new ArrayList<ItemAnimation>();
	private boolean mLoop;

	public ItemAnimationSet(World world, RenderItem item, float x, float y) {
		super(world, item, x, y);
	}

	public ItemAnimationSet(RenderItem item, float x, float y) {
		this(null, item, x, y);
	}

	/**
	 * Adds anim, running from start to end over duration milliseconds.
	 */
	public void add(ItemAnimation anim, float start, float end, int duration) {
		anim.setValues(new Object[] { start, end, duration });
		mAnimations.add(anim);
	}

	/**
	 * Rewinds every animation to its start.
	 */
	public void init() {
		for (ItemAnimation a : mAnimations) {
			a.rewind();
		}
	}

	public void loop(boolean loop) {
		mLoop = loop;
	}

	@Override
	public void start() {
		init();
		super.start();
	}

	@Override
	public void process(long dt) {
		boolean more = false;
		// Every child is stepped each frame, so with children of 300 and 500 ms the set runs 500
		// ms.
		for (ItemAnimation a : mAnimations) {
			if (a.step(dt)) {
				more = true;
			}
		}
		// With no children more stays false, so an empty set finishes at once, or rewinds every
		// frame if looping.
		if (!more) {
			if (mLoop) {
				init();
			} else {
				finish();
			}
		}
	}
}
