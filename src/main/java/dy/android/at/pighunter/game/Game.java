/*
 * Wires a GL surface view to one shared lock, a renderer, a world and a game loop. The loop
 * receives the view's touches, and the renderer draws. When the renderer reports its first
 * viewport through mReporter, the sizes go to the loop, textures are loaded, and the subclass's
 * rendererReady runs. Subclasses decide how a level is loaded and when the loop thread starts. The
 * message codes are what the loop and subclasses send to the UI handler.
 */
package dy.android.at.pighunter.game;

import android.content.Context;
import android.opengl.GLSurfaceView;

import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.ui.GameRenderer;
import dy.android.at.pighunter.util.GameLock;
import dy.android.at.pighunter.util.PTEffects;
import dy.android.at.pighunter.util.StatisticsManager;
import dy.android.at.pighunter.util.TextureUtil;

public abstract class Game {


	public static final int GAME_READY_MSG = 16566;
	public static final int GAME_SHOW_LEVELS_MSG = 16567;
	public static final int GAME_ENDED_MSG = 16568;
	public static final int GAME_OPPONENT_READY_MSG = 16569;

	private GLSurfaceView mView;
	protected GameLock mLock;
	protected GameRenderer mRenderer;
	protected World mWorld;
	protected GameLoop mLoop;
	protected Context mContext;


	public Game(GLSurfaceView view, PTEffects effects, PTSettings settings) {
		mView = view;
		mContext = view.getContext();
		mLock = new GameLock();
		// mReporter is already set here, because field initializers run before the constructor
		// body.
		mRenderer = new GameRenderer(mLock, mReporter);
		mWorld = new World(mRenderer, effects, settings);
		// The loop and the renderer share mLock, so a simulation step and a frame draw are kept
		// apart.
		mLoop = new GameLoop(mLock, mWorld);
		view.setOnTouchListener(mLoop);
		view.setRenderer(mRenderer);
	}

	public void restart() {
		mLoop.stop();
		mLoop.destroy();
		mRenderer.removeAllObjects();
		// The replacement keeps the lock, world, UI handler and canvas size, but it is not started
		// here. The view's touch listener must be pointed at it, or touches would still go to the
		// stopped loop.
		mLoop = new GameLoop(mLoop);
		mView.setOnTouchListener(mLoop);
		rendererReady();
	}

	public void onStart() {

	}

	public void onStop() {
		mLoop.stop();
	}

	public void setDebugging(boolean debug) {
		// Only stored; the behaviour change happens in the loop's flags.
		this.mDebug = debug;
		if (debug)
			mLoop.enterDebug();
		else
			mLoop.leaveDebug();
	}

	public abstract void startGame();


	public void showToolbar() {
		mLoop.showToolbar();
	}

	public void loadLevel(LevelLoader.Level level) {

	}

	public void backGame() {
		mLoop.gameContinue();
	}

	public void endGame() {
		mLoop.pause();
	}

	public void destroy() {
		if (mLoop != null) {
			mLoop.destroy();
		}
		// Textures are destroyed only after the loop has been destroyed.
		TextureUtil.destroy();
		StatisticsManager.getInstance().print();
	}



	private boolean mDebug;


	private ReadinessReporter mReporter = new ReadinessReporter() {
		@Override
		public void reportRendererReady(int w, int h, int realWidth, int realHeight) {
			// Sizes are passed on first, so the loop's input can map touches before the subclass
			// is told the renderer is ready.
			mLoop.viewportUpdated(w, h, realWidth, realHeight);
			TextureUtil.init(mContext);
			rendererReady();
		}

		@Override
		public void reportRendererChanged(int w, int h, int realWidth, int realHeight) {
			// A later surface change only updates sizes; textures are not reloaded.
			mLoop.viewportUpdated(w, h, realWidth, realHeight);
		}
	};

	protected abstract void rendererReady();

	public static interface ReadinessReporter {

		void reportRendererReady(int w, int h, int realWidth, int realHeight);
		void reportRendererChanged(int w, int h, int realWidth, int realHeight);
	}

}
