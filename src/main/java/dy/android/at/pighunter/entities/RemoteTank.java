/*
 * A tank controlled by network packets rather than local input, drawn with red textures. update,
 * setPath and aim copy turret, aim, life and path data from packets. Heartbeats and paths that
 * carry a start point fast-forward the tank with process calls to make up for packet latency.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.game.GameLoop;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.network.protocol.TankAimPacket;
import dy.android.at.pighunter.network.protocol.TankHeartBeatPacket;
import dy.android.at.pighunter.network.protocol.TankPathPacket;

public class RemoteTank extends Tank {
    public RemoteTank(World world, float x, float y, float chassisAngle) {
        super(world, x, y, chassisAngle);
        mBodyResource1 = R.drawable.tank_red_body_1;
        mBodyResource2 = R.drawable.tank_red_body_2;
        mTurretResource = R.drawable.tank_red_pipe;
        mTurretFireResource = R.drawable.tank_red_pipe_fire;
        r = 1.0f;
        g = 1.0f;
        b = 1.0f;
        mIsLocalTank = false;
    }

    public void update(TankHeartBeatPacket packet, float latency) {
        compensate(latency);
        mTurretAngle = packet.turretAngle;
        mAimX = packet.aimX;
        mAimY = packet.aimY;
        mLife = (int) packet.life;
    }

    public void setPath(TankPathPacket packet) {
        mReverse = false;
        // An empty path stops following and snaps the tank to the packet pose. A start point with
        // x >= 0 jumps there, sets the path and compensates. A negative x only replaces the path
        // and keeps the current position.
        if (packet.empty) {
            mFollower.reset();
            mX = packet.x;
            mY = packet.y;
            mAngle = packet.angle;
        } else if (packet.startPoint.x >= 0) {
            mX = packet.startPoint.x;
            mY = packet.startPoint.y;
            mFollower.setPath(packet.pointList, packet.delta);
            compensate(mWorld.getTimeKeeper().getPacketLatency(packet));
        } else {
            mFollower.setPath(packet.pointList, packet.delta);
        }
    }

    public void aim(TankAimPacket packet) {
        mAimX = packet.aimX;
        mAimY = packet.aimY;
    }

    private void compensate(float latencyInMs) {

        long targetFrameTime = GameLoop.TARGET_FRAME_TIME;

        // one frame of the latency is left out of the compensation
        float dt = latencyInMs - targetFrameTime;

        // For example, a latency of 3.5 frame times leaves dt at 2.5 frames, which gives two
        // full-frame steps and then a half-frame step. A latency under one frame time processes
        // nothing.
        while (dt > targetFrameTime) {
            process(targetFrameTime);
            dt -= targetFrameTime;
        }
        if (dt > 0) {
            process(Math.round(dt));
        }

    }
}
