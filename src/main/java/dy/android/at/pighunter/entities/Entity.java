/*
 * Base type for game objects: it holds an id, a position, a name, a collision shape and the owning
 * world. construct reads x and y from a level-argument map, and subclasses extend it by calling
 * super first. Bounds come from the attached shape. gotHitBy and preDestroy are empty hooks for
 * subclasses.
 */
package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.util.Log;

import java.util.Map;

public class Entity
{
    /**
     * Only the x and y keys are parsed here.
     */
    protected static final String ARGS_NAME = "name";

    protected static final String ARGS_X = "x";

    protected static final String ARGS_Y = "y";

    /**
     * Assigned from outside through setEntityId.
     */
    protected int mEntityId;

    protected float mX;
    
    protected float mY;
    
    protected float mZ;

    protected boolean mIsMapObject = false;
    
    protected boolean mIsInteractable = false;
    
    protected Shape mShape;
    
    protected String mName;

    protected World mWorld;
    
    private static final String NO_NAME = "no_name";
    
    private static final String LOG_TAG = "ProTanks/Enitity";

    public int getEntityId()
    {
        return mEntityId;
    }
    
    public void setEntityId(int id)
    {
        mEntityId = id;
    }
    
    public float getX()
    {
        return mX;
    }
    
    public float getY()
    {
        return mY;
    }

    /**
     * Without a name, the entity gets the NO_NAME placeholder.
     */
    public Entity()
    {
        mName = NO_NAME;
    }
    
    public Entity(String name)
    {
        mName = name;
    }
    
    public String getName()
    {
        return mName;
    }
    
    public void setName(String name)
    {
        mName = name;
    }
    
    public void construct(Map<String, String> args)
    {
        // A missing key keeps the current value (0 by default); a parse failure is logged and also
        // leaves the field unchanged.
        if (args.containsKey(ARGS_X)) try
        {
            mX = ArgsParser.parseFloat(args.get(ARGS_X));
        }
        catch (ArgsParser.ParseException e)
        {
            Log.d("PigHunter/Enitity", "Exception parsing x; " + e.getMessage());
        }
        
        if (args.containsKey(ARGS_Y)) try
        {
            mY = ArgsParser.parseFloat(args.get(ARGS_Y));
        }
        catch (ArgsParser.ParseException e)
        {
            Log.d("PigHunter/Enitity", "Exception parsing y; " + e.getMessage());
        }
    }
    
    public void setWorld(World world)
    {
        mWorld = world;
    }
    
    public void setShape(Shape s)
    {
        mShape = s;
    }
    
    public Shape getShape()
    {
        return mShape;
    }

    public RectF getBounds()
    {
        // Returns null while no shape has been set.
        return mShape != null? mShape.getBounds() : null;
    }

    /**
     * Does nothing by default; subclasses override it to react to collisions.
     */
    public void gotHitBy(int type, Entity entiy){}
    
    public boolean isMapObject()
    {
        return mIsMapObject;
    }
    
    public boolean isInteractable()
    {
        return mIsInteractable;
    }

    public void preDestroy()
    {}
}
