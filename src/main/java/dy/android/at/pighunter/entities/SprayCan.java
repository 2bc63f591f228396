/*
 * A map entity drawn as a can with a separate cap whose offset turns with the can. construct reads
 * texture resource ids and the cap offset from level arguments, and init loads both textures and
 * creates a render item for each. render then draws the can at the entity position and the cap at
 * that position plus the rotated offset. Nothing is drawn unless init loaded both textures.
 */
package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class SprayCan extends Entity implements Renderable{

	private RenderItem 	mCapItem, mCanItem;		
	private Texture 	mCanTex, mCapTex;	
	
	private int mCapId, mCanId, mTopId;
	private int mCapX, mCapY;
	
	private static final String ARGS_TEXTURE_CAN		= "texture-can";
	private static final String ARGS_TEXTURE_CAP		= "texture-cap";
	private static final String ARGS_TEXTURE_TOP		= "texture-top";
	private static final String ARGS_CAP_X				= "cap-x";
	private static final String ARGS_CAP_Y				= "cap-y";
	
	@Override
	public void construct(Map<String, String> args)
	{
		super.construct(args);
		
		// One try covers every key, so a parse failure skips the keys after it and leaves their
		// fields at zero.
		try
		{
			if (args.containsKey(ARGS_TEXTURE_CAN))
				mCanId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE_CAN));
			
			if (args.containsKey(ARGS_TEXTURE_CAP))
				mCapId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE_CAP));
			
			if (args.containsKey(ARGS_TEXTURE_TOP))
				mTopId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE_TOP));
			
			if (args.containsKey(ARGS_CAP_X))
				mCapX = ArgsParser.parseInteger(args.get(ARGS_CAP_X));
			
			if (args.containsKey(ARGS_CAP_Y))
				mCapY = ArgsParser.parseInteger(args.get(ARGS_CAP_Y));
		}
		catch (ArgsParser.ParseException e)
		{
			e.printStackTrace();
		}						
	
	}
	
	@Override
	public void destroy() 
	{				
	}

	@Override
	public RectF getBounds() 
	{
		// Callers get null when no shape is set.
		return (mShape != null) ? mShape.getBounds() : null;
	}	

	@Override
	public void init(GL10 gl, int worldWidth, int worldHeight, int sx, int sy) 
	{
		mIsMapObject = true;
		
		mCanTex = TextureUtil.loadBitmap(gl, mCanId);
		mCapTex = TextureUtil.loadBitmap(gl, mCapId);
						
 		// If either texture failed to load, both render items stay null, render draws nothing and
 		// the shape position is not set.
 		if (mCanTex.loaded && mCapTex.loaded)
		{
			mCanItem = new RenderItem(mCanTex);					
			mCapItem = new RenderItem(mCapTex);					

			mCanItem.init(gl, worldWidth, worldHeight);
			mCapItem.init(gl, worldWidth, worldHeight);
			
			mShape.setPosition(mX, mY);
		}
 		

	}

	@Override
	public void process(long time) 
	{
	}

	@Override
	public int getRank() 
	{
		return 5;
	}

	@Override
	public void render(GL10 gl) 
	{
		// Nothing to draw when a texture failed to load in init.
		if (mCanItem == null)
			return;
		
		float angle = mShape.rotationAngle;
		
		// rotate the cap offset by the shape's angle
		double a = Math.toRadians(angle);
		float sin = (float)Math.sin(a);
		float cos = (float)Math.cos(a);
		
		// Standard 2D rotation of the offset (mCapX, mCapY): at 90 degrees cos is 0 and sin is 1,
		// so an offset of (0, 10) becomes (-10, 0).
		float capX = mCapX * cos - mCapY * sin;
		float capY = mCapX * sin + mCapY * cos;
		
		mCanItem.render(gl, mX, mY, angle);
		mCapItem.render(gl, mX + capX, mY + capY, angle);
	}
}
