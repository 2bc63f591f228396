/*
 * Draws particles as red OpenGL points from direct buffers. initiate must run first: it sizes a
 * vertex buffer of three floats per particle and fills an index buffer with 0..count-1. process
 * then moves each particle, writes its position back into the vertex buffer and stops the emitter
 * once none has TTL left.
 */
package dy.android.at.pighunter.model;

import dy.android.at.pighunter.game.World;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class PointEmitter extends Emitter {

	protected FloatBuffer mVertices;

	protected ShortBuffer mIndices;

	public PointEmitter(World world) {
		super(world);
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
	}

	@Override
	public void initiate(float x, float y, int count) {
		super.initiate(x, y, count);
		// Three 4-byte floats per particle, so 10 particles take 120 bytes.
		mVertices = ByteBuffer.allocateDirect(count * 4 * 3)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mIndices = ByteBuffer.allocateDirect(count * 2 * 1)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		mIndices.position(0);
		mParticles = new Particle[count];
		for (int i = 0; i < count; i++) {
			mParticles[i] = makeParticle(null);
			mIndices.put((short) i);
		}
		mIndices.position(0);
		mVertices.position(0);
	}

	@Override
	public void process(long dt) {
		if (!mEmitting) {
			return;
		}
		// Milliseconds become seconds, so velocities are units per second: a 16 ms frame moves a
		// particle by 0.016 times its velocity.
		float dt_p = dt / 1000f;
		mVertices.position(0);
		int alive = 0;
		for (Particle p : mParticles) {
			p.x += p.vx * dt_p;
			p.y += p.vy * dt_p;
			p.z += p.vz * dt_p;
			p.TTL -= dt;
			if (p.TTL <= 0) {
				makeParticle(p);
			}
			mVertices.put(p.x);
			mVertices.put(p.y);
			mVertices.put(p.z);

			if (p.TTL > 0) {
				alive++;
			}
		}
		if (alive == 0) {
			stop();
		}
		// Rewound so glVertexPointer reads from the first particle.
		mVertices.position(0);
	}

	@Override
	public void render(GL10 gl) {
		if (!mEmitting) {
			return;
		}
		gl.glColor4f(1, 0, 0, 1);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
		gl.glDrawElements(GL10.GL_POINTS, mCount, GL10.GL_UNSIGNED_SHORT,
				mIndices);
	}

}
