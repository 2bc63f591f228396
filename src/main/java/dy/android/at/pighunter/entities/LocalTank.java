/*
 * The player's own tank turns touch input into a path, aims and fires, and packages its state for
 * the network. A press clears the path and stops the tank. Drags add nodes to the path follower,
 * and a release sets it moving. Aim callbacks store the aim point or fire a shot. Firing checks
 * the spawn point against solid map objects before the projectile is added, sent and shown as
 * smoke. mPathChanged and mNewAim mark when getPathPackets and getAimPacket should be polled, and
 * those calls clear the flags; init must run before any touch call because it builds mTouchShape.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.CollisionChecker;
import dy.android.at.pighunter.collision.Point;
import dy.android.at.pighunter.collision.Rectangle;
import dy.android.at.pighunter.collision.ResponseObject;
import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.model.AlphaItemAnimation;
import dy.android.at.pighunter.model.DirectedSmokeExplosion;
import dy.android.at.pighunter.model.Interactable;
import dy.android.at.pighunter.model.ItemAnimationSet;
import dy.android.at.pighunter.model.PathFollower;
import dy.android.at.pighunter.model.ScaledItemAnimation;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.ProjectilePacket;
import dy.android.at.pighunter.network.protocol.TankAimPacket;
import dy.android.at.pighunter.network.protocol.TankHeartBeatPacket;
import dy.android.at.pighunter.network.protocol.TankPathPacket;
import dy.android.at.pighunter.util.PTPoint;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class LocalTank extends Tank implements Interactable, Aim.Aimer {
	
	private boolean mShowRing = true;
	/**
	 * Upper bound on nodes per TankPathPacket; 12 nodes go out as packets of 5, 5 and 2.
	 */
	int maxNodesInPacket = 5;
	/**
	 * Last accepted drag point, reset to the press point by onPress; onDrag ignores points more
	 * than 130 away from it.
	 */
	private PTPoint mLastAddedNode;
	private ItemAnimationSet mBlueRingAnimSet;

	private Shape mTestShape;

	private Rectangle mTouchShape;

	private boolean mHasFired;

	private boolean mNewAim;

	private boolean mPathChanged;
	
	public LocalTank(World world, float x, float y, float angle){
		super(world, x, y, angle);
		mBodyResource1 = R.drawable.tank_green_body_1;
		mBodyResource2 = R.drawable.tank_green_body_2;
		mTurretResource = R.drawable.tank_green_pipe;
		mTurretFireResource = R.drawable.tank_green_pipe_fire;
	
		r = 1f;
		g = 1f;
		b = 1f;
		
		mIsLocalTank = true;
		mBulletsLeft = LocalConfig.numberOfBullets;
		
		mLastAddedNode = new PTPoint(0,0);
	}
	
	
	@Override
	public void init(GL10 gl, int viewWidth, int viewHeight, int tex_width, int tex_height) {
		super.init(gl, viewWidth,viewHeight, tex_width, tex_height);
		// Touch area built from the body rectangle, 20 larger in width and height; drag points
		// inside it are not added, so touches on the tank itself don't become path nodes.
		mTouchShape = new Rectangle((Rectangle)mShape);
		mTouchShape.mH += 20;
		mTouchShape.mW += 20;
		
		// Probe rectangle 4 shorter and 6 narrower than the body texture, moved by tryToBackOut to
		// test escape positions.
		mTestShape = new Rectangle();
		((Rectangle)mTestShape).setHeight(mBody1.height-4);
		((Rectangle)mTestShape).setWidth(mBody1.width-6);
		
		Texture ringtexture = TextureUtil.loadBitmap(gl, R.drawable.ring);
		RenderItem blueRingRenderItem = new RenderItem(ringtexture);
		blueRingRenderItem.init(gl, viewWidth, viewHeight);
		ScaledItemAnimation scaleAnim = new ScaledItemAnimation(blueRingRenderItem, mX, mY);
		AlphaItemAnimation alphaAnim = new AlphaItemAnimation(blueRingRenderItem, mX, mY);
		mBlueRingAnimSet = new ItemAnimationSet(blueRingRenderItem, mX, mY);		
		mBlueRingAnimSet.add(scaleAnim, 1, 0, 1000);
			
		mBlueRingAnimSet.add(alphaAnim, 0, 1f, 500);
		
		mBlueRingAnimSet.init();
		mBlueRingAnimSet.loop(true);
		
	}
	
	@Override
	public boolean isHit(float x, float y) {

		return isTankHit(x,y);
	}

	/**
	 * Square test, not a circle: x and y must each lie within mRadius of the centre.
	 */
	private boolean isTankHit(float x, float y) {
		return Math.abs(x - mX) < mRadius && Math.abs(y - mY) < mRadius;
	}


	@Override
	public boolean isMoveable() {
		return true;
	}

	@Override
	public void render(GL10 gl){
		
		// The path is drawn three times at different alphas. glTranslatef accumulates, so the
		// offsets are (0,0), then (1,1), then back to (0,0); the net shift is zero, which matters
		// because super.render draws next without restoring the matrix. Texturing is off so the
		// lines take the flat colour, and it is turned back on afterwards.
		PathFollower.GLPath path = mFollower.getLineStrip();
		if(path != null){
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			float alphas[] = new float[] {0.4f,0.2f, 0.2f};
			float xShift[] = new float[] {0,1f,-1f};		
			float yShift[] = new float[] {0,1f,-1f};
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, path.vertices);
			for(int i = 0; i < alphas.length; ++i){
				float alpha = alphas[i];
				gl.glColor4f(0.43f, 0.78f, 1f, alpha);
				gl.glTranslatef(xShift[i], yShift[i], 0);
				gl.glDrawElements(GL10.GL_LINE_STRIP, path.vertCount, GL10.GL_UNSIGNED_SHORT, path.indices);
			}
			
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	
		}
		
		// The ring is shown only until the first press clears mShowRing.
		if(mShowRing)mBlueRingAnimSet.render(gl);
		super.render(gl);
	
	}

	
	@Override
	public void process(long _dt) {
		super.process(_dt);
		if(mShowRing){
			mBlueRingAnimSet.setPosition(mX, mY);
			mBlueRingAnimSet.process(_dt);
		}
	
	}

	
	@Override
	public void onDrag(float x, float y) {
	
		// Squared distance is compared with 130*130, so no square root is needed; a jump of 150
		// units is dropped.
		float dist = (x - mLastAddedNode.x) * (x - mLastAddedNode.x) + (y - mLastAddedNode.y) * (y - mLastAddedNode.y);
		
		if(dist > 130*130){
			return;
		}
		
		// The touch area is moved to the body's current pose before the test.
		mTouchShape.updatePosition(mShape.x,mShape.y,mShape.rotationAngle);
		if( mTouchShape.hasCollided(new Point(x,y)) == null){
			mFollower.addAbsoluteNode(x, y);
			mLastAddedNode.x = x;
			mLastAddedNode.y = y;
		}
	}

	@Override
	public boolean onPress(float x, float y) {
		// Any press discards the current path and stops the tank; stopTank sets mPathChanged so
		// the reset is sent. Returning false leaves the press unconsumed.
		stopTank();
		mTouchShape.updatePosition(mShape.x,mShape.y,mShape.rotationAngle);
		mLastAddedNode.x = x;
		mLastAddedNode.y = y;
		if(mShowRing){
			mShowRing = false;
		}

		return false;
	}

	@Override
	public void stopTank() {
		mFollower.reset();
		mFollower.setEnabled(false);
		mPathChanged = true;
	}
	@Override
	public void onRelease() {
		
		// Follow only if nodes exist past the mark index. Smoothing runs in single player only, so
		// in multiplayer the raw nodes are followed.
		if(mFollower.getMarkIndex() < mFollower.getNodes().size()){
			mPathChanged = true;
			if(!mWorld.isMultiPlayer())mFollower.convertToSmoothPath();
			
			mFollower.setEnabled(true);
		}
		
	}
	
	public int getNbrOfProjectilesFired(){
		// Each shot adds 2 to the id counter, so halving gives the shot count if the counter
		// started at 0: 6 becomes 3.
		return (int)(mProjectileIdIncrementer/2f);
	}
	
	private void fireProjectile(){
		if(readyToFire()){
			// Unit direction from the turret angle in degrees: 0 points to +y and 90 to -x. The
			// projectile spawns 10 beyond the tank radius along it.
			float vx = -(float) Math.sin(Math.PI * mTurretAngle / 180);
			float vy = (float) Math.cos(Math.PI * mTurretAngle / 180);
			mProjectileIdIncrementer += 2;
			
			Projectile p = null;
			boolean powerProjectile = false;
			if(mNbrOfPowerProjectileLeft > 0){
				p = new PowerProjectile(mX + ((mRadius+10) * vx), mY + ((mRadius+10) * vy), mTurretAngle, mWorld, mProjectileIdIncrementer, this);
				powerProjectile = true;				
			}else{
				p = new Projectile(mX + ((mRadius+10) * vx), mY + ((mRadius+10) * vy), mTurretAngle, mWorld, mProjectileIdIncrementer, this);
			}
			
			
			boolean addProjectile = true;
			ResponseObject resp;
			
			Set<Entity> candidates = mWorld.findCandidates(p);
			
			for(Entity r : candidates){
				// Only solid map objects block a shot. Destroyable objects and power-ups are
				// skipped so they can be hit at point-blank range. If the spawn overlaps a wall,
				// the projectile is destroyed and no bullet is spent.
				if(r instanceof MapObject && r.getShape() != null){
					if( r instanceof DestroyableMapObject || r instanceof PowerUp){
						continue;
					}
					resp = CollisionChecker.hasCollided(p.getShape(), r.getShape());
					if(resp != null){
						addProjectile = false;
						break;
					}
				}
			}
			
			if(addProjectile){
				if(!mHasFired)mHasFired = true;
				if(powerProjectile)mNbrOfPowerProjectileLeft--;
				
				mWorld.addObject(p);
				
				// Packet with the same spawn position, angle, type and id as the local projectile.
				ProjectilePacket pp = (ProjectilePacket)mPool.obtainPacket(GamePacket.TYPE_PROJECTILE);
				pp.x = p.mX;
				pp.y = p.mY;
				pp.angle = mTurretAngle;
				pp.powerProjectile = powerProjectile;
				pp.projectileId = mProjectileIdIncrementer;
				mWorld.sendObject(pp);
				
				projectileFired();
				
				DirectedSmokeExplosion ex = new DirectedSmokeExplosion(mWorld);
				ex.setSpeed(30, 60);
				ex.setDispersalAngle(20);
				// Smoke starts at the tank's edge, radius rather than radius+10.
				ex.initiate(mX + (mRadius * vx), mY + (mRadius * vy), mTurretAngle, 4);
				ex.explode();
			}else{
				p.destroy();
			}
		}
	
	}

	private void projectileFired() {
		// Cooldown in nanoseconds, checked in readyToFire. mBulletsLeft drops here and is returned
		// by projectileRemovedFromWorld, so it counts shots not yet removed from the world.
		mEnableTurrentTime = System.nanoTime() + PROJECTILE_FIRE_DELAY;
		mBulletsLeft--;
		mTurretFired = true;
		mWorld.tankFiredProjectile();
	}
	
	@Override
	public void projectileRemovedFromWorld(){
		mBulletsLeft++;
	}

	private boolean readyToFire() {
		return mTurretEnabled && readyToShoot() &&  System.nanoTime() > mEnableTurrentTime;
	}
	public TankHeartBeatPacket getHeartBeat(){
		// Snapshot of position, aim, angles and life, taken from the packet pool.
		TankHeartBeatPacket p = (TankHeartBeatPacket)mPool.obtainPacket(GamePacket.TYPE_TANK_HEARTBEAT);
		p.x = mX;
		p.y = mY;
		p.aimX = mAimX;
		p.aimY = mAimY;
		p.angle = mAngle;
		p.turretAngle = mTurretAngle;
		p.life = mLife;
		
		return p;
	}
	
	
	
	/**
	 * Fills packets with the path after clearing the list. An empty path gives one packet with
	 * empty=true and the tank position. A single node gives delta=false and x,y=-1. Longer paths
	 * start with a packet carrying the tank position and delta=true, and continuation packets
	 * follow with no position. Each packet holds at most maxNodesInPacket nodes, copied into a new
	 * list.
	 */
	public void getPathPackets(List<TankPathPacket> packets) {
		packets.clear();
		LinkedList<PTPoint> list = mFollower.getNodes();
		
		if(list.size() == 0){
			TankPathPacket p = (TankPathPacket)mPool.obtainPacket(GamePacket.TYPE_TANK_PATH);
			p.empty = true;
			p.delta = false;
			p.pointList = null;
			p.x = mX;
			p.y = mY;
			p.angle = mAngle;
			packets.add(p);
			
		}else{
		
			int leftToSend = list.size();
			TankPathPacket p = (TankPathPacket)mPool.obtainPacket(GamePacket.TYPE_TANK_PATH);
			
			p.empty = false;
			p.angle = mAngle;
			if(list.size() == 1){
				p.delta = false;
				p.pointList = null;
				p.x = -1;
				p.y = -1;
			}else{
				p.x = mX;
				p.y = mY;
				p.delta = true;
			}
			
	
			int pointsSent;
			if(leftToSend > maxNodesInPacket){
				pointsSent = maxNodesInPacket;
			}else{
				pointsSent = leftToSend;
			}
			p.pointList = new ArrayList<PTPoint>(list.subList(0, pointsSent));
			packets.add(p);
			
			while(pointsSent < leftToSend){
				p = (TankPathPacket)mPool.obtainPacket(GamePacket.TYPE_TANK_PATH);
				p.delta = true;
				p.empty = false;
				if( leftToSend-pointsSent > maxNodesInPacket){
					p.pointList = new ArrayList<PTPoint>(list.subList(pointsSent, pointsSent+maxNodesInPacket));
					pointsSent += maxNodesInPacket;
				}else{
					p.pointList = new ArrayList<PTPoint>(list.subList(pointsSent, leftToSend));
					pointsSent += leftToSend;
				}
				packets.add(p);
			}
		}
		
		// Path is now sent; hasPathChanged reports false until the next press, release or stop.
		mPathChanged = false;
	}
	public GamePacket getAimPacket() {
		TankAimPacket p = (TankAimPacket)mPool.obtainPacket(GamePacket.TYPE_TANK_AIM);
		p.aimX = mAimX;
		p.aimY = mAimY;
		// Aim is consumed until onNewAim sets the flag again.
		mNewAim = false;
		return p;
	}


	public boolean hasPathChanged() {
		return mPathChanged;
	}
	public boolean hasAimChanged() {
		return mNewAim;
	}
	
		
	
	/**
	 * Moves 30 units along the heading (0 degrees is +y). If the probe there hits something, it
	 * tries 30 units the other way with the angle turned 180 and wrapped, so 270 becomes 90. If
	 * the chosen spot is free, it becomes a follow target from mark 0; if both are blocked,
	 * nothing changes.
	 */
	private void tryToBackOut(){
		float testAngle = mAngle;
		float x = -(float) (30 * Math.sin(Math.PI * testAngle / 180));
		float y = (float) (30 * Math.cos(Math.PI * testAngle / 180));
		((Rectangle)mTestShape).updatePosition(mX + x, mY + y, testAngle);
		
		if(willTankCollideWithMapObject(mTestShape)){
			
			testAngle += 180;
			if(testAngle > 360){
				testAngle -= 360;
			}else if(testAngle < 0){
				testAngle += 360;
			}
			
			((Rectangle)mTestShape).updatePosition(mX - x, mY - y, testAngle);	
		}

		if(!willTankCollideWithMapObject(mTestShape)){
			PTPoint p = new PTPoint(mTestShape.x,mTestShape.y, true);
			mFollower.addPoint(p);
			mFollower.mark(0);
			mFollower.setEnabled(true);
			mReverse = false;
		}
	}


	private boolean willTankCollideWithMapObject(Shape shape) {
		// Scans every world entity rather than broadphase candidates; only map objects and remote
		// tanks count, and the first overlap ends the scan.
		List<Entity> candidates = mWorld.getWorldEntites();
		boolean collided = false;
		ResponseObject res = null;
		for(Entity r : candidates){
			if(r.getShape() == null){
				continue;
			}
			if( ! (r.isMapObject() || r instanceof RemoteTank) ){
				continue;
			}
			
			res = CollisionChecker.hasCollided(shape, r.getShape());
			if(res != null){
				collided = true;
				break;
			}
		}
		return collided;
	}

	@Override
	public void hasCollided() {
		tryToBackOut();
		mHasCollidedAplha = 1f;
		mHasCollidedFlashNbr = 1;
	}

	public float getTouchRadius(){
		return mRadius;
	}
	
	public Rectangle getTouchShape(){ 
			return mTouchShape;
	}

	public boolean hasFired() {
		return mHasFired;
	}

	@Override
	public void onNewAim(float mAimX, float mAimY) {
		// Stores the aim and flags it for getAimPacket.
		this.mAimX = mAimX;
		this.mAimY = mAimY;
		mNewAim = true;
	}

	@Override
	public void onAimPressed() {
		// Fires only if readyToFire allows it; otherwise the press is ignored.
		fireProjectile();
	}
	
	

}
