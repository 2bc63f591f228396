/*
 * A destroyable map object that either layers or replaces its damage texture on each hit, and
 * fires a one-shot ring particle burst at its position when destroyed.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.model.RingExplosion;

public class ExplodingBall extends DestroyableMapObject
{
    public ExplodingBall()
    {
        super();
    }
    
    public ExplodingBall(int[] ids)
    {
        super();
        // Presetting the ids lets init load stages without construct; construct replaces them only
        // if the arguments contain "dest-texture-count".
        mDestResIds = ids;
    }
    
    protected void objectHit(Projectile p)
    {
        // Stacking adds each stage texture at the shape's rotation angle, so earlier stages stay
        // visible beneath it.
        if(mStackTextures)
            mItem.addTexture(mTextures[mHits-1], mShape.rotationAngle);
        else
            mItem.setTexture(mTextures[mHits-1]);
    }
    
    protected void objectDestroyed(Projectile p)
    {
        RingExplosion ex = new RingExplosion(mWorld, R.drawable.particle8);
        ex.setSpeed(90, 180);
        ex.setColor(0.9f, 1.0f);
        ex.setTTL(300, 600);
        ex.initiate(mX, mY, 30);
        
        ex.explode();
    }
}
