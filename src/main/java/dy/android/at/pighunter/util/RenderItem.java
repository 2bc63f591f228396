/*
 * Draws a textured quad with OpenGL ES 1.0 at a given position, rotation, scale and tint. init
 * must run first: it builds direct vertex, texture-coordinate and index buffers for a quad centred
 * on the origin and sized to the texture. Each render call picks an angle and an alpha, falling
 * back to stored values. It then draws the single texture or, once addTexture has been used, every
 * listed texture at its own angle.
 */
package dy.android.at.pighunter.util;

import android.util.Pair;

import dy.android.at.pighunter.model.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class RenderItem {
	public float height, width;
	private Texture mTexture;
	private FloatBuffer mVertBuffer;
	private FloatBuffer mTexBuffer;
	private ShortBuffer mIndices;
	private float mAlpha = 1.0f;
	private float mRed = 1.0f;
	private float mGreen = 1.0f;
	private float mBlue = 1.0f;
	private float mSy = 1.0f;
	private float mSx = 1.0f;
	/**
	 * -1 means unset, and render then falls back to 0 degrees.
	 */
	private float mAngle = -1.f;
	private ArrayList<Pair<Texture, Float>> mList;

	public RenderItem(Texture texture) {
		mTexture = texture;
	}

	public void setTexture(Texture tex) {
		mTexture = tex;
	}

	/**
	 * The first call seeds the list with the current texture at the same angle, so both layers are
	 * drawn; from then on setTexture no longer changes what is rendered.
	 */
	public void addTexture(Texture tex, float angle) {
		if (mList == null) {
			mList = new ArrayList<Pair<Texture, Float>>();
			mList.add(Pair.create(mTexture, angle));
		}
		mList.add(Pair.create(tex, angle));
	}

	public void init(GL10 gl, int bufWidth, int bufHeight) {
		// init vertex buffer

		mVertBuffer = ByteBuffer.allocateDirect(96)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTexBuffer = ByteBuffer.allocateDirect(64)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mIndices = ByteBuffer.allocateDirect(3 * 4)
				.order(ByteOrder.nativeOrder()).asShortBuffer();

		final float w = mTexture.width;
		final float h = mTexture.height;
		final float w2 = w / 2.0f;
		final float h2 = h / 2.0f;

		// Four corners, each as x, y, z: top-left, top-right, bottom-left, bottom-right.
		mVertBuffer.put(new float[] { -w2, h2, 0.0f, w2, h2, 0.0f, -w2, -h2,
				0.0f, w2, -h2, 0.0f });

		final float x1 = 0.0f;
		final float y1 = 1.0f;
		final float x2 = 1.0f;
		final float y2 = 0.0f;
		mTexBuffer
				.put(new float[] { x1, y1 , x2, y1 , x1, y2, 
				 				   x2, y2 , x1, y1 , x2, y1 });

		// Two triangles, 0-1-2 and 1-2-3, cover the quad.
		mIndices.put(new short[] { 0, 1, 2, 1, 2, 3 });
		// Rewinds the buffers that put advanced, so GL reads from their first element.
		mVertBuffer.position(0);
		mTexBuffer.position(0);
		mIndices.position(0);

		width = mTexture.width;
		height = mTexture.height;
	}

	public void render(GL10 gl, float x, float y) {
		render(gl, x, y, -1); // use previously set value for rotation
	}

	public void render(GL10 gl, float x, float y, float rot) {
		render(gl, x, y, rot, -1); // use previously set value for alpha
	}

	public void render(GL10 gl, float x, float y, float rot, float alpha) {
		// Any rotation at or below -1 counts as unset: e.g. rot -1 draws at 90 when mAngle is 90,
		// and at 0 when mAngle is -1.
		float angle = rot > -1.0f ? rot : (mAngle > -1.0f ? mAngle : 0.0f);
		if (mList == null) {
			renderInternal(mTexture, gl, x, y, angle, alpha);
		} else {
			for (Pair<Texture, Float> p : mList) {
				renderInternal(p.first, gl, x, y, p.second, alpha);
			}
		}
	}
	
	public void renderInternal(Texture texture, GL10 gl, float x, float y, float angle, float alpha) {
		if (texture != null && texture.loaded) {
			gl.glPushMatrix();
			// An alpha of -1 means use the alpha stored by setColor or setAlpha.
			if (alpha == -1.0f) {
				gl.glColor4f(mRed, mGreen, mBlue, mAlpha);
			} else {
				gl.glColor4f(mRed, mGreen, mBlue, alpha);
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.name);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
			// These apply to the vertices in reverse order: scale, then rotate about the quad's
			// centre, then move to (x, y). Push and pop leave the caller's matrix unchanged.
			gl.glTranslatef(x, y, 0.0f);
			gl.glRotatef(angle, 0.0f, 0.0f, 1.0f);
			gl.glScalef(mSx, mSy, 1.0f);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndices);
			gl.glPopMatrix();
		}
	}

	public void setColor(float r, float g, float b, float a) {
		mAlpha = a;
		mRed = r;
		mGreen = g;
		mBlue = b;
	}

	public void setScale(float x, float y) {
		mSx = x;
		mSy = y;
	}

	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}

	public void setAngle(float angle) {
		mAngle = angle;
	}
}
