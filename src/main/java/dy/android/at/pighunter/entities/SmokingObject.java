/*
 * A map object that surrounds itself with smoke particles. construct reads intensity and size from
 * level arguments, init builds a textured emitter over the object's bounds adjusted by the size,
 * and process starts that emitter on the first call after init and then advances it each frame.
 * mEmitter stays null until init runs, so process does nothing before then.
 */
package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.model.SquareEmitterShape;
import dy.android.at.pighunter.model.TexturedEmitter;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class SmokingObject extends MapObject {

	private TexturedEmitter  mEmitter;
	
	private int 	 mSize 	 	 = 10;
	private int 	 mIntensity	 = 10;	
	private boolean  mInitate	 = false;
	
	private static final String ARGS_INTENSITY			= "intensity";	
	private static final String ARGS_SIZE				= "size";	
	private static final String ARGS_TEXTURE			= "texture";

	
	@Override
	public void construct(Map<String, String> args)
	{
		super.construct(args);
		
		if (args.containsKey(ARGS_TEXTURE))
		{
			try
			{
				// Both values are parsed only when a texture argument is present; on a parse
				// failure the trace is printed, and whichever value had not yet been parsed keeps
				// its default of 10.
				mIntensity = ArgsParser.parseInteger(args.get(ARGS_INTENSITY));
				mSize = ArgsParser.parseInteger(args.get(ARGS_SIZE));		 								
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
		super.init(gl, worldWidth, worldHeight, sx, sy);		
		RectF bounds = new RectF(this.getBounds());		
		// Each edge moves by mSize: bottom and left increase, top and right decrease; with size
		// 10, left 0 and right 100 become 10 and 90.
		bounds.bottom += mSize;
		bounds.top += -mSize;
		bounds.left += mSize;
		bounds.right += -mSize;		
		
		SquareEmitterShape shape = new SquareEmitterShape();
		shape.setBounds(bounds);
		
		mEmitter = new TexturedEmitter(mWorld);
		mEmitter.setColor(0.3f, 0.6f);
		mEmitter.setTTL(500, 2000);
		// The speed range scales with intensity: intensity 10 gives 5 to 15.
		mEmitter.setSpeed((int)(mIntensity * 0.5f), (int)(mIntensity * 1.5f));
		mEmitter.initiate(mX, mY, mIntensity);		
		mEmitter.setEmitterShape(shape);
		mEmitter.setPosition(mX, mY);
		mEmitter.init(gl, worldWidth, worldHeight, sx, sy);
		
		// the emitter is started on the next process call
		mInitate = true;
	}
	
	@Override
	public void process(long time) 
	{
		if (mEmitter != null && mInitate)
		{
			mEmitter.start();		
			mInitate = false;
		}
		
		if (mEmitter != null)
			mEmitter.process(time);
	}
	
}
