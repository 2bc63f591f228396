/*
 * A heavy projectile moves along its angle each frame and checks broadphase candidates against its
 * rectangle. The first solid contact explodes it, damaging everything within 50 units. A directly
 * hit tank is excluded from the splash so it is hit only once. Touching a map edge removes it
 * without an explosion. mDone stops both process and explode after the first explosion.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.Circle;
import dy.android.at.pighunter.collision.CollisionChecker;
import dy.android.at.pighunter.collision.Rectangle;
import dy.android.at.pighunter.collision.ResponseObject;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.Iterator;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class PowerProjectile extends Projectile {
	
	private boolean mDone  = false;
	
	public PowerProjectile(float x, float y, float angle, float time,
			World world, int id) {
		super(x, y, angle, time, world, id);
		OFFSET = 10;
		createTrajectory(angle, x, y);
		mIsPowerProjectile = true;
		// 16 by 32 collision rectangle rotated by the angle, cut to an int.
		mShape = new Rectangle(16,32,(int)angle);
		mShape.setPosition(x, y);
	
	}
	
	public PowerProjectile(float x, float y, float angle, World world, int id, Tank tank) {
		super(x, y, angle, world, id, tank);
		OFFSET = 10;
		createTrajectory(angle, x, y);
		mIsPowerProjectile = true;
		mShape = new Rectangle(16,32,(int)angle);
		mShape.setPosition(x, y);
	}

	/**
	 * Id-only form: the shape has angle 0 and no position until one is set.
	 */
	public PowerProjectile(int id) {
		super(id);
		mIsPowerProjectile = true;
		mShape = new Rectangle(16,32,0);
		
	}
	
	@Override
	public void init(GL10 gl, int tex_width, int tex_height, int tex_widthUpscaled, int tex_heightUpscaled) {
		// The texture is loaded only on the first init.
		if(mRenderItem == null){
			Texture texture = TextureUtil.loadBitmap(gl, R.drawable.power_projectile);
			mRenderItem = new RenderItem(texture);
			mRenderItem.init(gl,tex_width, tex_height);
		}
	}
	
	@Override
	public void render(GL10 gl){
		if(mRenderItem != null){
			mRenderItem.render(gl, mX, mY, mAngle);
		}
	}
	@Override
	public void process(long _dt) {
		if(mToBeRemoved || mDone){
			return;
		}
		
		// Elapsed time is scaled by 1/1000, so 16 becomes 0.016 before it multiplies velocity.
		float dt = _dt/1000f;
		
		float vx = -(float) Math.sin(Math.PI * mAngle / 180);
		float vy = (float) Math.cos(Math.PI * mAngle / 180);
		
		float dx = vx * dt * mVelocity;
		float dy = vy * dt * mVelocity;
		// The position moves first, but mShape is updated only after a contact-free check, so the
		// test uses the shape from the previous frame.
		mX += dx;
		mY += dy;
		
		Entity r;
		ResponseObject resp;
		
		//Broadphase: get all possible colliders that might collide with this
		//entity.
		Set<Entity> candidates = mWorld.findCandidates(this);
		for(Iterator<Entity> i = candidates.iterator(); i.hasNext() ;){
			r = i.next();
			if(r.getShape() == null){
				continue;
			}

			
			resp = CollisionChecker.hasCollided(mShape, r.getShape());
			if(resp == null){
				continue;
			}
			
			// Direct tank hit: the tank takes this projectile, and its id is passed so the splash
			// skips it.
			if(r instanceof Tank){
				((Tank)r).isHit(this);
				explode(r.getEntityId());
				return;
			}else if(r instanceof Projectile){
				// Another projectile does not stop this one: later candidates are still checked.
				continue;
			}else if(r instanceof MapEdge){				
				// Map edge: removal with the extra flag and no explosion.
				mWorld.removeObject(this, true);
				return;
			}else if(r instanceof DestroyableMapObject){
				((DestroyableMapObject)r).hitByProjectile(this);

				explode(-1);
				return;
			}

			else if(r instanceof PowerUp){
				
				PowerUp powerUp = (PowerUp)r;

				// The projectile explodes here or at the fallback below, whatever hitByProjectile
				// returns.
				if(powerUp.hitByProjectile(this)){
					explode(-1);
					return;
				}
			}
			// Any other shaped entity also stops and explodes the projectile.
			explode(-1);
			return;
		}
		
		mShape.setPosition(mX, mY);
		
		if(mTrajectory != null){
			updateTrajectory();
		}
	}
	
	private void explode(int tankId){
		
		if(mDone){
			return;
		}
		
		// The splash hits with a fresh plain Projectile whose id is this id plus 1000, not with
		// this power projectile.
		mWorld.removeObject(this);
		new Explosion(mWorld, mX, mY);
		
		Circle hitArea = new Circle();
		hitArea.setRadius(50);
		hitArea.setPosition(mX, mY);
		Entity e;
		ResponseObject resp;
		Projectile p = new Projectile(mId + 1000);
		
		Set<Entity> candidates = mWorld.findCandidates(hitArea);
		for(Iterator<Entity> i = candidates.iterator(); i.hasNext() ;){
			e = i.next();
			
			if(e.getShape() == null){
				continue;
			}
			resp = CollisionChecker.hasCollided(hitArea, e.getShape());
			
			if(resp != null){
				// Non-tank contacts pass -1, so only the directly hit tank's id is skipped.
				if( e instanceof Tank && e.getEntityId() != tankId){
					((Tank)e).isHit(p);
				}else if(e instanceof DestroyableMapObject){
					((DestroyableMapObject)e).hitByProjectile(p);
				}else if( e instanceof PowerUp){
					((PowerUp)e).hitByProjectile(p);
				}
			}
		}
		// Set last so any later process or explode call returns at once.
		mDone = true;
	}
	

}
