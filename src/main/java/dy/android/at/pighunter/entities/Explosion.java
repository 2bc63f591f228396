/*
 * A self-registering animated explosion. The constructor adds it to the world and the
 * pausable-render list and prepares a particle emitter at the point. init loads nine frame
 * textures named "explosion_0" to "explosion_8". render draws the current frame and counts render
 * calls. process moves to the next frame once that count passes 4, starts the emitter when
 * switching to frame 4, and after the last frame stops emission and unregisters itself. Frame
 * timing depends on render calls, not on dt.
 */
package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.SquareEmitterShape;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.model.TexturedEmitter;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import javax.microedition.khronos.opengles.GL10;

public class Explosion implements Renderable
{

    private float mX;

    private float mY;

    TexturedEmitter mEmitter;

    private RenderItem mItem;

    private float mAngle;

    private World mWorld;

    private final String res_name = "explosion_";

    private final int mNbrOfTextures = 9;

    private Texture[] mTextures;

    private int mNextTextureIndex = 1;

    private long mTimeToChangeTexture = 0;

    private static final long sNextFrameThreasHold = 4;
    
    public Explosion(World w, float x, float y)
    {
        mWorld = w;
        mX = x;
        mY = y;
        mWorld.addObject(this);
        mWorld.registerPausableRenderable(this, true);

        // Each explosion draws its frames at a random rotation in [0, 360) degrees.
        mAngle = (float) Math.random() * 360;

        // RectF starts at all zeros, so the emitter bounds end up as left 10, top -10, right -10,
        // bottom 10.
        RectF b = new RectF();
        b.bottom += 10;
        b.top -= 10;

        b.left += 10;
        b.right -= 10;

        SquareEmitterShape shape = new SquareEmitterShape();
        shape.setBounds(b);
        
        mEmitter = new TexturedEmitter(mWorld);
        mEmitter.setColor(0.3f, 0.6f);
        mEmitter.setTTL(1000, 2000);
        mEmitter.setSpeed(15, 20);
        mEmitter.initiate(mX, mY, 15);
        mEmitter.setEmitterShape(shape);
        mEmitter.setPosition(mX, mY);
    }

    @Override
    public float getX()
    {
        return mX;
    }

    @Override
    public float getY()
    {
        return mY;
    }

    @Override
    public RectF getBounds()
    {
        return null;
    }

    @Override
    public Shape getShape()
    {
        return null;
    }

    @Override
    public void init(GL10 gl, int screen_w, int screen_h, int bitmap_w, int bitmap_h)
    {
        mTextures = new Texture[mNbrOfTextures];

        int res = -1;
        for(int i = 0; i < mTextures.length; i++)
        {
            try
            {
                // The resource name is built from the index, so frame i uses "explosion_" + i.
                res = ArgsParser.parseTextureId(new R.drawable(), res_name + i);
            }
            catch (ArgsParser.ParseException e)
            {
                e.printStackTrace();
            }

            mTextures[i] = TextureUtil.loadBitmap(gl, res);
        }
        
        // Frame 0 is shown first, which is why mNextTextureIndex starts at 1.
        mItem = new RenderItem(mTextures[0]);
        mItem.init(gl, screen_w, screen_h);
        mItem.setAlpha(0.5f);
    }

    @Override
    public void render(GL10 gl)
    {
        mItem.render(gl, mX, mY, mAngle);
        
        // Counts render calls rather than elapsed time; process ignores dt entirely.
        mTimeToChangeTexture++;
    }

    @Override
    public void process(long dt)
    {
        // Because the test is strictly greater than 4, the counter has to reach 5 after a reset,
        // so each frame lasts about five render calls.
        if(mTimeToChangeTexture > sNextFrameThreasHold)
        {
            if(mNextTextureIndex < mNbrOfTextures)
            {
                mItem.setTexture(mTextures[mNextTextureIndex++]);
                mTimeToChangeTexture = 0;
                
                // The index becomes 5 right after frame 4 is set, so particles start midway
                // through the nine frames.
                if(mNextTextureIndex == 5)
                {
                    mEmitter.start();
                }
            }
            else
            {
                // The frames are finished: emission stops and the explosion leaves both world
                // lists.
                mEmitter.stopEmitting();
                mWorld.removeObject(this);
                mWorld.unregisterPausableRenderable(this, true);
            }
        }
    }

    @Override
    public int getRank()
    {
        return 8;
    }
    
    @Override
    public void destroy()
    {
    }
}
