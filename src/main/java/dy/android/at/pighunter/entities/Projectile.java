package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.Circle;
import dy.android.at.pighunter.collision.CollisionChecker;
import dy.android.at.pighunter.collision.Line;
import dy.android.at.pighunter.collision.Rectangle;
import dy.android.at.pighunter.collision.ResponseObject;
import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.collision.VectorUtils;
import dy.android.at.pighunter.game.GameLoop;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.model.ProjectileMinorExplosion;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Moving bullet that bounces off map objects, damages tanks, and keeps a needle-shaped trajectory
 * used for aiming.
 */
public class Projectile extends Entity implements Renderable {

	protected static RenderItem mRenderItemLocalTank = null;
	protected static RenderItem mRenderItemRemoteTank = null;
	protected static RenderItem mRenderItem = null;

	protected float mAngle = 0.0f;
	protected float mVelocity = 150.0f;
	protected int mMaxHits = 1;
	protected int mHits = 0;
	protected int mId = -1;
	protected boolean mToBeRemoved = false;
	protected boolean mBelongsToLocalTank = false;
	// Projectile used for the upgrades
	public boolean mIsPowerProjectile = false;
	//indicates if projectile is removed from world. used by tank to determine if he can fire again
	protected boolean mDestroyed = false;
	//latency used to compensate after move
	protected float mLatency;
	//here are so called trajectories stored. Used for the aim mechanic, to determine if the line from the tank to the aim point is clear.
	//the line will be extended to the first object that is intersected. 
	protected Rectangle mTrajectory;
	protected Line mHelpLine;
	//the x and y Offset for the trajectory, that creates a needle
	protected float mOffsetXx;
	protected float mOffsetYy;
	
	protected Tank mTank;
	protected int OFFSET;

	public Projectile(int id) {
		mId = id;
	}

	public Projectile(float x, float y, float angle, World w, int id, Tank t) {
		// Chains with latency 0, so no catch-up steps run before the trajectory is built.
		this(x, y, angle, 0, w, id);
		mId = id;
		setEntityId(mId);
		Circle c = new Circle();
		c.radius = 8.0f;
		c.setPosition(mX, mY);
		this.OFFSET = 8;
		mShape = c;
		
		mTank = t;
		createTrajectory(angle, x, y);
		// Must come after the chained constructor, which always resets this flag to false.
		mBelongsToLocalTank = (t instanceof LocalTank);
	}

	public Projectile(float x, float y, float angle, float latency, World w,
			int id) {
		super("projectile");
		this.mAngle = angle;
		mX = x;
		mY = y;
		mWorld = w;
		mLatency = latency;
		mId = id;
		setEntityId(mId);
		Circle c = new Circle();
		c.radius = 8.0f;
		c.setPosition(mX, mY);
		this.OFFSET = 8;
		mShape = c;
		

		// Replays the latency in whole frames, then the remainder. With latency 40 and a frame
		// time of 16, this runs process(16), process(16), process(8).
		long dt = Math.round(mLatency);
		long targetFrameTime = GameLoop.TARGET_FRAME_TIME;
		while (dt >= targetFrameTime) {
			process(targetFrameTime);
			dt -= targetFrameTime;
		}
		if (dt > 0) {
			process(dt);
		}
		mBelongsToLocalTank = false;
	}

	
	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		// Textures are static and loaded once for all projectiles, until releaseItems clears them.
		if (mRenderItemLocalTank == null) {
			Texture t = TextureUtil.loadBitmap(gl, R.drawable.bullet);
			mRenderItemLocalTank = new RenderItem(t);
			mRenderItemLocalTank.init(gl, width, height);
		}
		if (mRenderItemRemoteTank == null) {
			Texture t = TextureUtil.loadBitmap(gl, R.drawable.bullet_red);
			mRenderItemRemoteTank = new RenderItem(t);
			mRenderItemRemoteTank.init(gl, width, height);
		}
	}

	@Override
	public void destroy() {
	}

	public void toBeRemoved() {
		mToBeRemoved = true;
		if (mWorld != null) {
			// Also sets mToBeRemoved, so process stops moving the projectile from now on.
			new ProjectileExplosion(mWorld, mX, mY);
		}
	}

	@Override
	public void preDestroy() {
		// mDestroyed makes sure the tank is notified at most once.
		if (!this.mDestroyed && this.mTank != null) {
			this.mTank.projectileRemovedFromWorld();
			this.mDestroyed = true;
		}
	}

	@Override
	public void process(long deltaTime) {
		if (mToBeRemoved) {
			return;
		}

		// Angle 0 moves toward +y and 90 toward -x. At angle 90, velocity 150 and 100 ms, dx = -15
		// and dy = 0.
		float tmpTime = deltaTime / 1000.0f;
		float tmpX = -(float) Math
				.sin(Math.PI * mAngle / 180.0);
		float tmpY = (float) Math
				.cos(Math.PI * mAngle / 180.0);
		float dx = tmpX * tmpTime * mVelocity;
		float dy = tmpY * tmpTime * mVelocity;
		mX += dx;
		mY += dy;

		Set<Entity> candidates = mWorld.findCandidates(this);
		for (Entity r : candidates) {
			if (r.getShape() != null) {
				ResponseObject resp = CollisionChecker.hasCollided(mShape,
						r.getShape());
				if (resp != null) {
					if (r instanceof Tank) {
						// The projectile is not removed here. The break below only ends the
						// candidate scan for this step.
						((Tank) r).isHit(this);
					} else if (r instanceof Projectile) {
						// Projectiles pass through each other; later candidates are still checked.
						continue;
					} else if(r instanceof MapEdge) {
						mWorld.removeObject(this, true);
						return;
					} else {
						// Counts bounces. With mMaxHits 1, the first bounce survives and the
						// second ends the projectile.
						mHits++;
						if (r instanceof DestroyableMapObject) {
							((DestroyableMapObject) r).hitByProjectile(this);
							mWorld.removeObject(this);
							new ProjectileExplosion(mWorld, mX, mY);
							return;
						} else if (r instanceof PowerUp) {
							if (((PowerUp) r).hitByProjectile(this)) {
								mWorld.removeObject(this);
								new ProjectileExplosion(mWorld, mX, mY);
								return;
							} else {
								// A power-up whose box is gone forces this bounce to be the final
								// one.
								mHits = mMaxHits + 1;
							}
						}
						//gets the angle of the collision normal
						float[] respNorm = resp.getNormal();
						float pAngle = VectorUtils.getAngle(respNorm);
						//reverses the flight direction
						mAngle -= 180.0f;
						if (mAngle < 0) {
							mAngle += 360.0f;
						} else if (mAngle > 360.0f) {
							mAngle -= 360.0f;
						}
						//if there is an overlap --> move this projectile back out of the object first
						if (resp.getOverlap() > 0) {
							mX += -(float) Math.sin(Math.PI * mAngle
									/ 180.0)
									* resp.getOverlap();
							mY += (float) Math.cos(Math.PI * mAngle
									/ 180.0)
									* resp.getOverlap();
							respNorm[0] = mShape.x - r.getShape().x;
							respNorm[1] = mShape.y - r.getShape().y;
						}
						//calculates the new angle
						float diffAngle = mAngle - pAngle;

						if (diffAngle < 0) {
							mAngle += -diffAngle * 2.0f;
						} else {
							mAngle -= diffAngle * 2.0f;
						}
						if (mAngle >= 360.0f)
							mAngle -= 360.0f;
						else if (mAngle < 0) {
							mAngle += 360.0f;
						}

						tmpX = -(float) Math.sin(Math.PI * mAngle
								/ 180.0);
						tmpY = (float) Math.cos(Math.PI * mAngle
								/ 180.0);
						
						// Starts from the shape position, which still holds the previous step's
						// position, and moves 1.5 steps along the new direction.
						mX = mShape.x + (tmpX * tmpTime * mVelocity) * 1.5f;
						mY = mShape.y + (tmpY * tmpTime * mVelocity) * 1.5f;

						if (mHits > mMaxHits) {
							ProjectileMinorExplosion px = new ProjectileMinorExplosion(
									mWorld);
							px.setColor(0.5f, 0.8f, 0.5f);
							px.setDispersalAngle(50.0f);
							px.setSpeed(120, 175);
							px.initiate(mX, mY, mAngle, 20);
							px.explode();
							new ProjectileExplosion(mWorld, mX, mY);
							mWorld.removeObject(this);
							return;
						} else {
							ProjectileMinorExplosion px = new ProjectileMinorExplosion(
									mWorld);
							px.setDispersalAngle(30.0f);
							px.setSpeed(150, 160);
							px.initiate(mX, mY, mAngle, 10);
							px.explode();
						}
						// recreate the trajectory after the angle changed...
						this.createTrajectory(mAngle, mX, mY);
						
					}
					break;
				}
			}
		}

		// Only the start corners of the trajectory follow the projectile. Its end stays fixed.
		mShape.setPosition(mX, mY);
		if(this.mTrajectory != null) {
			this.updateTrajectory();
		}
	}

	/**
	 * calculates the needle/trajectory to the next object. Assumes the position of x and y is the start of the 
	 * trajectory. Creates a line from this point to the end of the viewport. Searches the entities in the world 
	 * to look if the line intersects with them. 
	 * @param angle the angle of the tank
	 * @param x the x position of the tank
	 * @param y the y position of the tank
	 */
	protected void createTrajectory(float angle, float x, float y) {
		float length = calculteLength(angle, x, y);
		float endX = -(float) (length * Math.sin(Math.PI * angle / 180.0)) + x;
		float endY = (float) (length * Math.cos(Math.PI * angle / 180.0)) + y;
		//depending on the angle the offset must be adjusted, so that e.g. 0 and 360 go up, 90 to the right, 180 down and 270 to left
		this.mOffsetXx = Math.abs((float) (this.OFFSET * Math.sin(Math.PI * angle / 180.0)));
		this.mOffsetYy = Math.abs((float) (this.OFFSET * Math.cos(Math.PI * angle / 180.0)));
		if(angle < 90.0f ) {
			// both offsets stay positive
		}
		else if(angle < 180.0f) {
			this.mOffsetXx = -this.mOffsetXx;
		} else if(angle < 270.0f) {
			this.mOffsetXx = -this.mOffsetXx;
			this.mOffsetYy = -this.mOffsetYy;
		} else {
			this.mOffsetYy = -this.mOffsetYy;
		}
		//the line is used as the help line 
		this.mHelpLine = new Line(x, y, endX, endY);
		this.mTrajectory = new Rectangle();

		//x and y of the ship and the calculated needle top x and y
		this.mTrajectory.vertices[0] = this.mOffsetYy + x;
		this.mTrajectory.vertices[1] = this.mOffsetXx + y;
		//x y of the ship and the needle(for the angle) bottom x and y
		this.mTrajectory.vertices[2] = x - this.mOffsetYy;
		this.mTrajectory.vertices[3] = y - this.mOffsetXx;
		//x y of the needle(for the angle) and the needle bottom x and y
		this.mTrajectory.vertices[4] = endX - this.mOffsetYy;
		this.mTrajectory.vertices[5] = endY - this.mOffsetXx;
		//needle top x y and the needle bottom x y
		this.mTrajectory.vertices[6] = this.mOffsetYy + endX;
		this.mTrajectory.vertices[7] = this.mOffsetXx + endY;

		this.mTrajectory.updateBounds();
		List<Entity> candidates = mWorld.getWorldEntites();
		float lenthToClosesObject = Float.MAX_VALUE;
		for(Entity r : candidates) {
			// Only map objects count, excluding the edge and other projectiles.
			if(r.getShape() == null || !r.isMapObject() || (r instanceof MapEdge) || (r instanceof Projectile)) {
				// parse only objects that are part of map which is not the edge
				continue;
			} else {
				ResponseObject resp = CollisionChecker.hasCollided(this.mTrajectory, r.getShape());
				if(resp != null) {
					// Compares distances between centres, measured from mX/mY, which equal x/y
					// when called from the constructor.
					float lengthToObject = getLengthToShape(r.getShape());
					if(lengthToObject < lenthToClosesObject) {
						// the object is nearer
						//need to adjust the trajectory to the edge of this object
						float[] line = this.mHelpLine.vertices;
						// Direction of the help line, vertical ones too. The end corners move to the
						// foot of the perpendicular from the object's centre onto the line.
						float dx = line[2]-line[0], dy = line[3]-line[1];
						float t = ((r.getShape().x - line[0]) * dx + (r.getShape().y - line[1]) * dy) / (dx*dx + dy*dy);
						float newX = line[0] + t * dx;
						float newY = line[1] + t * dy;
						//		 x y of the needle(for the angle) and the needle bottom x and y
						this.mTrajectory.vertices[4] = newX - this.mOffsetYy;
						this.mTrajectory.vertices[5] = newY - this.mOffsetXx;
						//        		 needle top x y and the needle bottom x y
						this.mTrajectory.vertices[6] = this.mOffsetYy + newX;
						this.mTrajectory.vertices[7] = this.mOffsetXx + newY;
						lenthToClosesObject = lengthToObject;
					}
				}

			}
		}
	}

	/**
	 * updates important parts of the trajectory. the end point is not updated since it stays 
	 * always at one point.
	 */
	protected void updateTrajectory() {
		//needle top x and y
		this.mTrajectory.vertices[0] = this.mX + this.mOffsetYy;
		this.mTrajectory.vertices[1] = this.mY + this.mOffsetXx;
		//needle bottom x and y
		this.mTrajectory.vertices[2] = this.mX - this.mOffsetYy;
		this.mTrajectory.vertices[3] = this.mY - this.mOffsetXx;
		this.mTrajectory.updateBounds();
	}
	
	/**
	 * calculates the length of the line, that goes in the angle until the end of the viewport
	 * is reached
	 * @param angle the angle of the needle
	 * @param x the x pos of the tank
	 * @param y the y pos of the tank 
	 * @return the length of the line that would be visible
	 */
	private float calculteLength(float angle, float x, float y) {
		float length = 0.0f;
		
		// Assumes a viewport 480 high. Angles below 90 or above 270 head toward y = 480, others
		// toward y = 0. At y = 80 and angle 0, the length is 400. Near 90 and 270 the cosine nears
		// zero and the length grows very large.
		if(angle < 90.0f) {
			float a = 480.0f - y;
			length = Math.abs((float)(a / Math.cos((angle) * Math.PI / 180.0f)));
		} 
		else if(angle > 270.0f) {
			length = Math.abs((float)((480.0f - y) / Math.cos((angle) * Math.PI / 180.0f)));
		} else {
			length = Math.abs((float)(y / Math.cos((angle) * Math.PI / 180.0f)));
		}
		
		return length;
	}
	
	/**
	 * returns the length from the tank to the shape
	 * @param s the shape
	 * @return the length to s
	 */
	private float getLengthToShape(Shape s) {
		float length = (float)Math.sqrt((this.mX - s.x)*(this.mX - s.x) + (this.mY - s.y)*(this.mY - s.y));
		return length;
	}
	
	@Override
	public RectF getBounds() {
		if (mShape != null) {
			return mShape.getBounds();
		} else {
			return null;
		}
	}

	@Override
	public void render(GL10 gl) {
		// Before init has loaded the textures, nothing is drawn.
		if (mBelongsToLocalTank && mRenderItemLocalTank != null) {
			mRenderItemLocalTank.render(gl, mX, mY, 0f);
		} else if (mRenderItemRemoteTank != null) {
			mRenderItemRemoteTank.render(gl, mX, mY, 0f);
		}
	}

	public static void releaseItems() {
		// The next init loads the textures again.
		mRenderItemLocalTank = null;
		mRenderItemRemoteTank = null;
		mRenderItem = null;
	}

	@Override
	public int getRank() {
		return 7;
	}

	public Integer getId() {
		return mId;
	}

	public float getAngle() {
		return this.mAngle;
	}

	public Rectangle getTrajectory() {
		return this.mTrajectory;
	}

	/**
	 * fills the trajectory into the given rectangle using the use end point
	 * @param inEndX the end point x
	 * @param inEndY the end point y
	 */
	public void fillTrajectoryUsingEndPoint(Rectangle outR, float inEndX, float inEndY) {
		//x and y of the ship and the calculated needle top x and y
		outR.vertices[0] = this.mTrajectory.vertices[0];
		outR.vertices[1] = this.mTrajectory.vertices[1];
		//x y of the ship and the needle(for the angle) bottom x and y
		outR.vertices[2] = this.mTrajectory.vertices[2];
		outR.vertices[3] = this.mTrajectory.vertices[3];
		//        		 x y of the needle(for the angle) and the needle bottom x and y
		outR.vertices[4] = inEndX - this.mOffsetYy;
		outR.vertices[5] = inEndY - this.mOffsetXx;
		//        		 needle top x y and the needle bottom x y
		outR.vertices[6] = this.mOffsetYy + inEndX;
		outR.vertices[7] = this.mOffsetXx + inEndY;
		outR.updateBounds();
	}
	
	
}
