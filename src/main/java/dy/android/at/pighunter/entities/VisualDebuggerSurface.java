/*
 * Draws debug outlines into an offscreen bitmap and uploads that bitmap as an OpenGL texture every
 * frame. init must run first with a GL context: it sizes the bitmap and the texture to the world
 * and builds the RenderItem that shows them. add, showShapes and showLocalTankTouch fill the lists
 * that render walks, and removeAll empties all of them. Each render clears the bitmap, lets every
 * VisualDebug draw itself, outlines the collected bounds, re-uploads the pixels and draws the
 * quad.
 */
package dy.android.at.pighunter.entities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLUtils;

import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.model.VisualDebug;
import dy.android.at.pighunter.util.RenderItem;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Debug overlay: every frame the added {@link VisualDebug}s and the shown shapes are drawn on a
 * canvas the size of the world, which is then drawn over everything as one texture.
 */
public class VisualDebuggerSurface implements Renderable {

	private ArrayList<VisualDebug> mDebugs = new ArrayList<VisualDebug>();
	private ArrayList<Shape> mShapes = new ArrayList<Shape>();
	/**
	 * Set by showLocalTankTouch and drawn in its own colour after the other shapes; while it is
	 * null, nothing extra is drawn.
	 */
	private Shape mTouchShape;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Paint mPaint;
	private Texture mTex;
	private RenderItem mItem;
	private int mWidth, mHeight;

	public void add(VisualDebug debug) {
		mDebugs.add(debug);
	}

	public void removeAll() {
		mDebugs.clear();
		mShapes.clear();
		mTouchShape = null;
	}

	/**
	 * Shows the collision bounds of every renderable that has a shape.
	 */
	public void showShapes(Iterable<Renderable> renderables) {
		mShapes.clear();
		for (Renderable r : renderables) {
			if (r.getShape() != null) {
				mShapes.add(r.getShape());
			}
		}
	}

	/**
	 * Shows the area in which a press belongs to the local tank.
	 */
	public void showLocalTankTouch(Iterable<Renderable> renderables) {
		// With several local tanks, the last one in iteration order wins; with none, any touch
		// shape set earlier stays.
		for (Renderable r : renderables) {
			if (r instanceof LocalTank) {
				mTouchShape = ((LocalTank) r).getTouchShape();
			}
		}
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		mWidth = width;
		mHeight = height;
		// ARGB_8888 keeps an alpha channel, so the parts of the overlay that are left cleared stay
		// see-through.
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		mTex = new Texture();
		mTex.name = names[0];
		mTex.width = width;
		mTex.height = height;
		// The texture holds no pixels yet; render uploads them on every frame.
		mTex.loaded = true;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTex.name);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		mItem = new RenderItem(mTex);
		mItem.init(gl, width, height);
		// The canvas runs y down from its top row; turning the quad over puts that row at the top.
		mItem.setScale(1, -1);
	}

	@Override
	public void render(GL10 gl) {
		// Cleared each frame so that the previous frame's outlines do not linger.
		mBitmap.eraseColor(Color.TRANSPARENT);
		for (VisualDebug d : mDebugs) {
			d.draw(mCanvas);
		}
		// Collision shapes are drawn in cyan, and the touch shape below is drawn in magenta.
		mPaint.setColor(0xFF00FFFF);
		for (Shape s : mShapes) {
			drawBounds(s.getBounds());
		}
		if (mTouchShape != null) {
			mPaint.setColor(0xFFFF00FF);
			drawBounds(mTouchShape.getBounds());
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTex.name);
		// The whole bitmap is uploaded again after all drawing, so the texture always shows the
		// current frame.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
		// Positioned at half the world size, for example 400, 240 for an 800 by 480 world.
		mItem.render(gl, mWidth / 2f, mHeight / 2f, 0);
	}

	/**
	 * Bounds run y up, the canvas y down.
	 */
	private void drawBounds(RectF b) {
		// With a height of 480, bounds running from bottom 100 to top 150 become canvas rows 330
		// to 380.
		mCanvas.drawRect(b.left, mHeight - b.top, b.right, mHeight - b.bottom, mPaint);
	}

	@Override
	public void process(long dt) {
	}

	@Override
	public void destroy() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

	@Override
	public int getRank() {
		// Rank 10, higher than the 7 used by Animation and Emitter.
		return 10;
	}

	@Override
	public float getX() {
		return 0;
	}

	@Override
	public float getY() {
		return 0;
	}

	@Override
	public Shape getShape() {
		return null;
	}

	@Override
	public RectF getBounds() {
		return null;
	}
}
