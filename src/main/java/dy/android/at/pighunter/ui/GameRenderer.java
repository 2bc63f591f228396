package dy.android.at.pighunter.ui;

import android.opengl.GLSurfaceView;

import dy.android.at.pighunter.game.Game;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.util.Fpser;
import dy.android.at.pighunter.util.GameLock;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer drawing all registered renderables ordered by rank.
 */
public class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * Lock.
     */
    private GameLock mLock;

    /**
     * Notification callback.
     */
    private Game.ReadinessReporter mReporter;
    
    /**
     * Array of linked lists for renderable storage
     */
    private LinkedList<Renderable>[] mRenderables;
    
    /**
     * Iterator over all renderables
     */
    private Iterable<Renderable> mIterator;
    
    /**
     * GL dimensions
     */
    private int mWidth;
    private int mHeight;
    
    /**
     * Real screen dimensions
     */
    private int mRealWidth;
    private int mRealHeight;
    
    /**
     * Collection of objects to add to {@link #mRenderables} as soon as we get a
     * proper gl context.
     */
    private LinkedList<Renderable> mToAdd;
    
    /**
     * Fps measuring
     */
    private Fpser mFps;
    
    /**
     * Whether are not we have notified of current readiness.
     */
    private boolean mReady;
    
    /**
     * Whether no renderables have been added since the last removal of all.
     */
    private boolean mEmpty = true;
    
    /**
     * The lock is shared with the game threads; the reporter hears when the surface is first ready
     * and on later changes.
     */
    public GameRenderer(final GameLock lock, final Game.ReadinessReporter reporter) {
    	mReporter = reporter;
    	mLock = lock;
        mFps = new Fpser();
        mFps.setStatisticName("Renderer");
        mToAdd = new LinkedList<Renderable>();
        // Eleven rank lists; getRank() must return 0..10 or add and remove go out of bounds. Lists
        // are drawn from rank 0 upward, so higher ranks end up on top.
        mRenderables = new LinkedList[11];
        for (int i = 0; i < mRenderables.length; i++) {
        	mRenderables[i] = new LinkedList<Renderable>();
        }
        // One iterator object serves every pass; iterator() resets it, so only one iteration may
        // run at a time, under mLock.
        mIterator = new RenderableIterator<Renderable>(mRenderables);    	
    }
    
    /**
     * Enqueue a renderable for registering in the renderable hierarchy.
     * 
     * @param o the renderable to add
     */
    public void addObject(final Renderable o) {
    	try {
    		mLock.lock.lock();
    		// Clearing mEmpty and signalling wakes a renderer blocked in onDrawFrame after
    		// removeAllObjects.
    		mEmpty = false;
    		mToAdd.add(o);
    		mLock.condition.signal();
    	} finally {
    		mLock.lock.unlock();
    	}
    }
    
    /**
     * Remove a renderable from the renderable hierarchy.
     * Note that the renderable will also be destroyed.
     * 
     * @param o the renderable to remove
     */
    public void removeObject(final Renderable o) {
    	try {
    		mLock.lock.lock();
    		// The rank must be the one used when the object was added. Objects still queued in
    		// mToAdd are not touched here.
    		mRenderables[o.getRank()].remove(o);
    		o.destroy();
    	} finally {
    		mLock.lock.unlock();
    	}
    }
    
    /**
     * Remove and destroy all renderables.
     */
    public void removeAllObjects() {
    	try {
    		mLock.lock.lock();
	    	for (int i = 0; i < mRenderables.length; i++) {
                // Only the rank lists are emptied; objects still queued in mToAdd stay queued.
                for (final Renderable r : mRenderables[i]) {
                	r.destroy();
                }
	    		mRenderables[i].clear();
	    	}
	    	mEmpty = true;    		
    	} finally {
    		mLock.lock.unlock();
    	}
    }
    
    @Override
    public void onDrawFrame(final GL10 gl) {
        // fire all new
    	if (mToAdd.size() > 0) {
	    	try {
	    		mLock.lock.lockInterruptibly();
	    	} catch (InterruptedException e) {
	    		// Interrupted before the lock was taken: the frame is dropped without drawing.
	    		return;
	    	}
	    	try {
	    		// Queued objects with mEmpty set means everything was removed after queueing; the
	    		// renderer waits (releasing the lock) until the next addObject signals.
	    		if (mEmpty) {
	    			mLock.condition.await();
	    		}	
	    		for (final Renderable r : mToAdd) {
	    			// init needs the live GL context, which is why adds are queued and run here on
	    			// the GL thread.
	    			r.init(gl, mWidth, mHeight, mRealWidth, mRealHeight);
	    			mRenderables[r.getRank()].add(r);
	    		}
	    		mToAdd.clear();
	    	} catch (InterruptedException e) {
	    		// An interrupted wait drops the frame without drawing; await has taken the lock
	    		// back, so the finally releases it.
	    		return;
	    	} finally {
	    		mLock.lock.unlock();
	    	}
    	}

        // clear
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // now render
        try {
    		mLock.lock.lockInterruptibly();
    	} catch (InterruptedException e) {
    		return;
    	}
        try {
    		// Drawing happens under the lock so add and remove cannot change the lists mid-pass.
    		for (final Renderable r : mIterator) {
    			r.render(gl);
    		}
    	} finally {
    		mLock.lock.unlock();
    	}

        // Only frames that were fully drawn are counted.
        mFps.tick();
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
    	// set these for potential later use
    	mRealWidth = width;
    	mRealHeight = height;
    	
    	// clear to maybe free some hw resources
    	TextureUtil.destroy();
    	
        // set up viewport to fill canvas
        gl.glViewport(0, 0, width, height);        
        
        // set up clipping to some predefined normalisation width,height
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
		// The projection is always 854x480 units whatever the real size; on a 1280x720 surface one
		// unit is about 1.5 pixels.
		mWidth = 854;
		mHeight = 480;
        gl.glOrthof(0, mWidth, 0, mHeight, 0.0f, 10.0f);    	
        
        // notify of ready or changed state
        if (!mReady) {
        	mReporter.reportRendererReady(mWidth, mHeight, mRealWidth, mRealHeight);
        	mReady = true;
        } else {
        	mReporter.reportRendererChanged(mWidth, mHeight, mRealWidth, mRealHeight);
        }
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
        // Depth testing is off, so overlap is decided by draw order (rank) alone.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_BLEND);
        // Standard alpha blending, so textures with transparent pixels show what is behind them.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glLineWidth(8f);
        gl.glClearDepthf(1.0f);
    }
    
    /**
     * Return the render object iterable.
     * 
     * @return the iterable
     */
    public Iterable<Renderable> getRenderables() {
    	return mIterator;
    }
    
    /**
     * Iterator over all renderables
     *
     * @param <T> renderable type
     */
    private static class RenderableIterator<T> implements Iterator<T>, Iterable<T> {

    	/**
    	 * Array of rank linked lists
    	 */
    	private LinkedList<T>[] mList;
    	
    	/**
    	 * Rank and list index
    	 */
    	private int mOuterIdx, mInnerIdx;
    	
    	/**
    	 * Item count/size
    	 */
    	private int mCount, mSize;
    	
    	public RenderableIterator(final LinkedList<T>[] array) {
    		mList = array;
    		mOuterIdx = 0;
    		mInnerIdx = 0;
    	}

		@Override
		public boolean hasNext() {
			// mSize is counted once in iterator(); the lists must not change until the pass ends.
			return mCount < mSize;
		}

		@Override
		public T next() {
			final LinkedList<T>[] list = mList;
			mCount++;
	    	int i = mOuterIdx;
			while (list[i].size() == 0) i++;
			if (i != mOuterIdx) {
				mOuterIdx = i;
				mInnerIdx = 0;
			}
			final int o = mOuterIdx;
			final T elem = list[o].get(mInnerIdx++);
			// After the last element of a rank, moves on to the start of the next rank.
			if (mInnerIdx >= list[o].size()) {
				mInnerIdx = 0;
				mOuterIdx++;
			}
			return elem;
		}

		@Override
		public void remove() {
			throw new RuntimeException("Not supported!");
		}

		@Override
		public Iterator<T> iterator() {
			// Resets the position and recounts all ranks, then returns itself rather than a new
			// iterator.
			mOuterIdx = 0;
			mInnerIdx = 0;
			mCount = 0;
			mSize = 0;
			for (final LinkedList<T> list : mList) mSize += list.size();
			return this;
		}
    	
    }
    
}
