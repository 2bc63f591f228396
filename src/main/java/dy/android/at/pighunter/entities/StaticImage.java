/*
 * A map entity that draws one texture as a screen-aligned image through the OpenGL ES draw-texture
 * extension. The texture id comes from a constructor or from the texture argument. init loads the
 * texture and derives the scale and a full crop rectangle, and render uses them each frame.
 * Nothing is drawn until init has loaded the texture.
 */
package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class StaticImage extends Entity implements Renderable{

	private int 	 mResId;
	private Texture  mTexture;	
	private float 	 mScaleX;
	private float 	 mScaleY;
	private int[]	 mCrop;
	
	public StaticImage()
	{
		mIsMapObject = true;
	}
	
	public StaticImage(int res, float x, float y, float z)
	{
		mResId = res;			
		mX = x;
		mY = y;
		mZ = z;
		
		mIsMapObject = true;
	}
	
	private static final Object ARGS_TEXTURE			= "texture";
	
	@Override
	public void construct(Map<String, String> args)
	{
		super.construct(args);
		
		if (args.containsKey(ARGS_TEXTURE))
		{
			try
			{	
				mResId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE));
			}
			catch (ArgsParser.ParseException e)
			{
				e.printStackTrace();
			}			
		}			
	}
	
	@Override
	public void init(GL10 gl, int worldWidth, int worldHeight, int sx, int sy) 
	{
		mTexture = TextureUtil.loadBitmap(gl, mResId);		
			
		if (mTexture.loaded)
		{
			// The scale maps texture pixels to the sx by sy size passed to init: sx 480 and a
			// texture 240 pixels wide give 2.0, so the image is drawn 480 wide.
			mScaleX = (float) sx / mTexture.width;
			mScaleY = (float) sy / mTexture.height;	
			
			// The crop rectangle is x, y, width, height and covers the whole texture.
			mCrop = new int[4];
			mCrop[0] = 0; 
			mCrop[1] = 0; 
			mCrop[2] = mTexture.width;
			mCrop[3] = mTexture.height;
		}
	}

	@Override
	public void process(long time) 
	{		
	}

	@Override
	public void destroy() 
	{				
	}
	
	@Override
	public void render(GL10 gl)
	{
		if (mTexture != null && mTexture.loaded)
		{
			// The casts below need gl to implement GL11 and GL11Ext, or a ClassCastException is
			// thrown; the position is scaled by the same factors as the size.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.name);
			gl.glColor4f(1f, 1f, 1f, 1f);
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mCrop, 0);
			((GL11Ext)gl).glDrawTexfOES(
				mX * mScaleX, 
				mY * mScaleY, 
				mZ,
				mTexture.width *  mScaleX,
				mTexture.height * mScaleY);
		}
	}

	@Override
	public RectF getBounds() 
	{
		return null;
	}
	
	@Override
	public int getRank()
	{
		return 1;
	}
}
