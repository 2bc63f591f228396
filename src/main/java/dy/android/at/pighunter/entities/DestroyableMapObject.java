/*
 * Reads damage-stage texture ids from level arguments in construct, loads them as textures in
 * init, and then tracks projectile hits. Each hit swaps the drawn texture to the next stage. Once
 * hits exceed the number of stages, the object runs its destruction hook, removes itself from the
 * world and reports itself destroyed. construct has to run before init, because init loads only
 * the ids that construct filled in. Subclasses override objectHit and objectDestroyed to change
 * how a hit looks and what destruction does.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class DestroyableMapObject extends MapObject
{
    /**
     * One resource id per damage stage; slot i comes from key "dest-texture-(i+1)", and a missing
     * or unparsable key leaves 0 in that slot.
     */
    protected int[] mDestResIds;
    
    protected Texture[] mTextures;
    
    /**
     * After hit n, where n is at most the number of stages, the texture at index n-1 is shown.
     */
    protected int mHits = 0;

    protected boolean mStackTextures = false;
    
    protected boolean mDestoryed = false;
    
    @Override
    public void init(GL10 gl, int screen_w, int screen_h, int bitmap_w, int bitmap_h)
    {
        super.init(gl, screen_w, screen_h, bitmap_w, bitmap_h);
        
        // Without stage ids mTextures stays null, which is fine because hitByProjectile then
        // destroys on the first hit and objectHit never indexes it.
        if( mDestResIds == null || mDestResIds.length <= 0) return;
        
        mTextures = new Texture[mDestResIds.length];
        
        for(int i = 0; i < mTextures.length; i++)
        {
            mTextures[i] = TextureUtil.loadBitmap(gl, mDestResIds[i]);
        }
        
    }

    @Override
    public void construct(Map<String, String> args)
    {
        super.construct(args);
        
        try
        {
            if( args.containsKey("dest-texture-count"))
            {
                // If the count fails to parse, control jumps to the outer catch, leaving
                // mDestResIds as it was and skipping the stack flag.
                int count = ArgsParser.parseInteger(args.get("dest-texture-count"));
                mDestResIds = new int[count];

                for(int i = 0; i < count; i++)
                {
                    // Keys are 1-based, so a count of 2 reads "dest-texture-1" and
                    // "dest-texture-2" into slots 0 and 1.
                    if(args.containsKey("dest-texture-" + (i+1)))
                    {
                        // This catch is per key, so one bad texture name does not stop the
                        // remaining stages from being read.
                        try
                        {
                            mDestResIds[i] = ArgsParser.parseTextureId(new R.drawable(), args.get("dest-texture-" + (i+1)));
                        }
                        catch (ArgsParser.ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                
                mStackTextures = ArgsParser.parseBoolean(args.get("dest-stack-textures"));

            }
        }
        catch (ArgsParser.ParseException e)
        {
            e.printStackTrace();
        }
    }
    
    public void hitByProjectile(Projectile p)
    {
        mHits++;
        // mHits is incremented first, so it runs from 1 to the number of textures before
        // destruction; without damage textures the first hit destroys.
        if(mDestResIds == null || mHits > mDestResIds.length)
        {
            objectDestroyed(p);
            mWorld.removeObject(this);
            mDestoryed = true;
        }
        else
            objectHit(p);
    }
    
    public boolean isDestroyed()
    {
        return mDestoryed;
    }
    
    protected void objectHit(Projectile p)
    {
        // With three stages, hits 1, 2 and 3 show textures 0, 1 and 2; the fourth hit exceeds
        // length 3 and destroys instead of calling here.
        mItem.setTexture(mTextures[mHits-1]);
    }
    
    /**
     * Runs on the destroying hit, before the object is removed from the world; the base version
     * does nothing.
     */
    protected void objectDestroyed(Projectile p)
    {
        
    }
}
