/*
 * Single-device Game variant. It passes the UI handler to the loop, asks the UI to show levels
 * once the renderer is ready, and loads a level under the shared lock before sending
 * GAME_READY_MSG. startGame starts the loop thread.
 */
package dy.android.at.pighunter.game;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.PTEffects;

public class PuzzleGame extends Game {

	Handler mHandler;
	
	public PuzzleGame(GLSurfaceView view, Handler handler, PTEffects effects, PTSettings settings) {
		super(view, effects, settings);
		
		mHandler = handler;
		mLoop.setUIHandler(handler);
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
			// The condition is signalled while holding the lock, as the signal requires, and the
			// level loads before the loop can resume.
			mLock.condition.signal();
			mWorld.loadLevel(mContext, level);
		} finally {
			mLock.lock.unlock();
		}
		// The ready message is sent only after the lock is released and the level is loaded.
		Message msg = mHandler.obtainMessage(GAME_READY_MSG);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void rendererReady() {
		Message msg = mHandler.obtainMessage(GAME_SHOW_LEVELS_MSG);
		mHandler.sendMessage(msg);
	}
	
}
