/*
 * Game variant for a networked match. It gives the UI handler to the loop, and the connection and
 * master role to the world. When the renderer is ready, the UI is asked to show levels. Loading a
 * level under the lock then reports GAME_READY_MSG. startGame starts the loop thread.
 */
package dy.android.at.pighunter.game;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.PTEffects;

public class MultiplayerGame extends Game {

	private Handler mHandler;

	public MultiplayerGame(GLSurfaceView view, RemoteConnection connection, Handler handler, boolean server, PTEffects effects, PTSettings settings) {
		super(view, effects, settings);
		mHandler = handler;
		mLoop.setUIHandler(handler);
		mWorld.setConnection(connection);
		// true makes this device the master, which takes start point 0 in the loop's init.
		mWorld.setIsMaster(server);
	}

	@Override
	public void startGame() {
		mLoop.start();
	}

	@Override
	public void loadLevel(LevelLoader.Level level) {
		super.loadLevel(level);
		try {
			mLock.lock.lock();
			// The condition is signalled with the lock held, waking one waiter if any. The level
			// loads while the loop is kept out.
			mLock.condition.signal();
			mWorld.loadLevel(mContext, level);
		} finally {
			mLock.lock.unlock();
		}
		// Sent after the lock is released, so the UI reacts only to a fully loaded level.
		Message msg = mHandler.obtainMessage(GAME_READY_MSG);
		mHandler.sendMessage(msg);
	}



	@Override
	protected void rendererReady() {
		Message msg = mHandler.obtainMessage(GAME_SHOW_LEVELS_MSG);
		mHandler.sendMessage(msg);
	}
	
}
