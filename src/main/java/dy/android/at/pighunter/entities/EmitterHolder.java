/*
 * Wraps one textured particle emitter as a world entity. init creates the emitter at the entity's
 * position, and every render and process call is then passed straight to it.
 */
package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.model.Emitter;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.TexturedEmitter;

import javax.microedition.khronos.opengles.GL10;

public class EmitterHolder extends Entity implements Renderable
{

    private Emitter mEmitter;

    @Override
    public void init(GL10 gl, int screen_w, int screen_h, int bitmap_w, int bitmap_h)
    {
        // The emitter exists only after init, so init must run before render or process.
        mEmitter = new TexturedEmitter(mWorld);
        mEmitter.initiate(mX, mY, 100);
        
        // Sets the GL point size to 5, which stays in effect for any later point drawing on this
        // context.
        gl.glPointSize(5);
    }

    @Override
    public void render(GL10 gl)
    {
        mEmitter.render(gl);
    }

    @Override
    public void process(long dt)
    {
        mEmitter.process(dt);
    }

    @Override
    public int getRank()
    {
        return 0;
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public RectF getBounds()
    {
        // Has no collision area, so it returns null instead of a rectangle.
        return null;
    }
}
