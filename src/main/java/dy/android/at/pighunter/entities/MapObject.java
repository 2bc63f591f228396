package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.Rectangle;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * A textured static map entity. Both constructors mark it as a map object.
 */
public class MapObject extends Entity implements Renderable {
	protected int mResId; //Texture Resource
	protected RenderItem mItem;	//RenderItem for Texture
	protected Texture mTexture; //Texture
	protected float mAngle;
	
	private static final String ARGS_TEXTURE = "texture";
	
	public MapObject(){
		mIsMapObject = true;
	}
	
	public MapObject(World world, int id, float x, float y, float z){
		mIsMapObject = true;
		mWorld = world;
		mResId = id;
		mX = x;
		mY = y;
		mZ = z;
	}
	
	/********************************************
	 * 		   Constructors (end)				*
	 ********************************************/
	
	/**
	 * Reads the texture resource from the given arguments
	 */
	@Override
	public void construct(Map<String, String> args){
		super.construct(args);
		
		if(args.containsKey(ARGS_TEXTURE)){
			try {
				// A bad texture argument is only printed, and mResId keeps its earlier value.
				mResId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE));
			} catch (ArgsParser.ParseException e) {
				e.printStackTrace();
			}
		}
	}
	 
	/**
	 * Either perform some action when it has been hit or just get hit
	 * @return Returns false if not destroyed
	 * due to being hit. Returns true if destroyed.
	 */
	public boolean hit(){
		return false;
	}
	
	/**
	 * Called when OpenGL is ready
	 * @param gl
	 * @param tex_width
	 * @param tex_height
	 * @param tex_widthUpscaled
	 * @param tex_heightUpscaled
	 */
	@Override
	public void init(GL10 gl, int tex_width, int tex_height, int tex_widthUpscaled, int tex_heightUpscaled) {
		
		mTexture = TextureUtil.loadBitmap(gl, mResId);
		if(mTexture != null && mTexture.loaded){
			mItem = new RenderItem(mTexture);
			mItem.init(gl, tex_width, tex_height);
			
			// If there has not been set a shape, we will create one
			// so the entity isn't transparent
			if(mShape == null){
				Rectangle r = new Rectangle();
				r.setWidth(mTexture.width);
				r.setHeight(mTexture.height);
				mShape = r;
			}
		}
		
		// The render angle comes from the shape, so a rotation given to the shape during construct
		// is used when drawing. The shape is moved to the entity's position. With neither a loaded
		// texture nor a shape from the level there is no shape, and the object stays out of play.
		if(mShape != null){
			mAngle = mShape.rotationAngle;
			mShape.setPosition(mX, mY);
		}
	}
	
	@Override
	public void process(long dt) {

	}
	
	@Override
	public void render(GL10 gl) {
		// Render if it was loaded
		if(mTexture != null && mTexture.loaded)
			mItem.render(gl, mX, mY, mAngle);
	}
	
	@Override
	public void destroy() {
	}
	
	/**
	 * Return the current bounds for this render item
	 * @return RectF describing the current bounds for this render item
	 */
	@Override
	public RectF getBounds(){
		// An entity with no shape reports null bounds.
		return mShape == null ?  null : mShape.getBounds();
	}
	
	@Override
	public String toString(){
		return String.format("(%.2f, %.2f) %s", mX, mY, getName());
	}
	
	@Override
	public int getRank(){
		return 6;
	}
}
