/*
 * A press in the touch zone moves the mark there and shows it. From then on a press within 30
 * units of the mark counts as a hit and tells the aimer to fire. Until the first press the mark is
 * hidden and cannot be hit. It draws an untextured red cross with GL lines and has no collision
 * shape or bounds.
 */
package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.model.Interactable;
import dy.android.at.pighunter.model.Renderable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The aim mark: a press on the field puts it there and tells the aimer of the new aim, a press on
 * the mark tells the aimer to fire.
 */
public class Aim implements Renderable, Interactable, TouchZone.Listener {

	public interface Aimer {
		void onNewAim(float x, float y);

		void onAimPressed();
	}

	// presses this close to the mark are on it
	private static final float HIT_RADIUS = 30f;

	private Aimer mAimer;
	private float mX, mY;
	private boolean mVisible;
	private FloatBuffer mCross;

	public void setAimer(Aimer aimer) {
		mAimer = aimer;
	}

	@Override
	public void onZonePressed(float x, float y) {
		mX = x;
		mY = y;
		mVisible = true;
		if (mAimer != null) {
			mAimer.onNewAim(x, y);
		}
	}

	@Override
	public boolean isHit(float x, float y) {
		// Compares squared distances: a press at (20, 20) with the mark at (0, 0) gives 800 < 900,
		// so it is on the mark.
		return mVisible && (x - mX) * (x - mX) + (y - mY) * (y - mY) < HIT_RADIUS * HIT_RADIUS;
	}

	@Override
	public boolean onPress(float x, float y) {
		if (mAimer != null) {
			mAimer.onAimPressed();
		}
		return true;
	}

	@Override
	public void onDrag(float x, float y) {
	}

	@Override
	public void onRelease() {
	}

	@Override
	public boolean isMoveable() {
		return false;
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth, int realHeight) {
		// four strokes of a cross with an open centre
		float[] cross = { -16, 0, 0, -5, 0, 0, 5, 0, 0, 16, 0, 0, 0, -16, 0, 0, -5, 0, 0, 5, 0, 0, 16, 0 };
		// A direct buffer in native byte order, as GL reads client arrays outside the Java heap; 4
		// bytes per float.
		mCross = ByteBuffer.allocateDirect(cross.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mCross.put(cross);
		// Rewinds after put so glVertexPointer reads from the first vertex.
		mCross.position(0);
	}

	@Override
	public void render(GL10 gl) {
		if (!mVisible) {
			return;
		}
		// The cross has no texture, so texturing is off while it draws and is restored after,
		// leaving later textured draws as they were.
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1f, 0.2f, 0.2f, 0.8f);
		gl.glPushMatrix();
		// Push and pop keep the move to the mark from reaching what draws next.
		gl.glTranslatef(mX, mY, 0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mCross);
		// Eight vertices of three floats make four segments, each running from 16 to 5 units off
		// the centre.
		gl.glDrawArrays(GL10.GL_LINES, 0, 8);
		gl.glPopMatrix();
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	@Override
	public void process(long dt) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getRank() {
		return 9;
	}

	@Override
	public float getX() {
		return mX;
	}

	@Override
	public float getY() {
		return mY;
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
