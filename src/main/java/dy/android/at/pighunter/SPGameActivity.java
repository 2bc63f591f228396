/*
 * Runs one single-player level. onCreate reads the level id from the intent, resolves it through
 * LevelLoader, and builds a PuzzleGame on the GL surface, handing it mHandler. The game then
 * drives the screen by posting messages to that handler: load the level, start play and fade out
 * the loading cover, then show the game-over screen. On a win that screen shows a star rating,
 * which is saved and passed to setNextLevelNoLock. Clicks pause or resume the game, or leave the
 * activity; in the free build, play-again first passes through an ad screen. onStop tears the game
 * down and finishes the activity, so leaving the screen ends it.
 */
package dy.android.at.pighunter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import df.util.enjoyad.universal.EnjoyitUniversalMenu;
import df.util.enjoysrc.pighunter_tank.EnjoyitPighunterTankPro;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.game.Game;
import dy.android.at.pighunter.game.GameResult;
import dy.android.at.pighunter.game.PuzzleGame;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.nfc.NfcInhibitor;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.FontLoader;
import dy.android.at.pighunter.util.PTEffects;

import java.util.List;

public class SPGameActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "ProTanks";
	private boolean mDebug = false;
	private static final String LEVEL_ID = "level_id";
	public static final int UPDATE_TEXT_MSG = 16565;
	/**
	 * These private codes share one switch with the Game message codes in mHandler, so their
	 * values must differ from every Game constant used there.
	 */
	private static final int REMOVE_LOADING_SCREEN = 3929;
	private static final int SHOW_PLAY_AGAIN_BUTTON = 17001;
	private static final int ENABLE_DISMISS_BUTTON = 9293;
	private NfcInhibitor mInhibiter;
	// Views
	private GLSurfaceView mGameView;
	private View mGameOverScreen;
	private TextView mGameOverTitle;
	private ImageView mStars;
	private Button mPlayAgainBtn;
	private View mBackground;
	private TextView mLoadingText;
	private ProgressBar mLoading;
	/**
	 * Tracks the pause button: true after a pause click, which calls endGame, until the next
	 * click, which calls backGame.
	 */
	private boolean gamePaused;
	private ImageButton pauseImageButton;

	private LevelLoader.Level mLevel;
	private Game mGame;

	private PTEffects mEffects;
	private View mAdScreen;
	private Button mMarketButton;
	private Button mDismissButton;
	private View mAdImage;

	private PowerManager.WakeLock wakeLock;
	
	private PTSettings mSettings;
	
	/**
	 * Runs on the thread that created the activity. PuzzleGame gets this handler in onCreate and
	 * posts the game-state messages to it. onStop sets mGame to null, so the game cases check it
	 * first.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Game.GAME_SHOW_LEVELS_MSG: // set up the game
				if (mGame != null)
					mGame.loadLevel(mLevel);
				break;
			case Game.GAME_READY_MSG: // game ready
				if (mGame != null) {
					mGame.startGame();
					// Remove the loading screen after 1 sec
					Message m = mHandler.obtainMessage(REMOVE_LOADING_SCREEN);
					// REMOVE_LOADING_SCREEN touches only views, so it needs no mGame check and
					// still runs if onStop tears the game down in the meantime.
					mHandler.sendMessageDelayed(m, 1000);
				}
				break;
			case Game.GAME_ENDED_MSG: // game ended
				if (mGame != null) {
					// stop game
					mGame.endGame();
					// GAME_ENDED_MSG must carry a GameResult in obj; the cast throws on any other
					// payload.
					GameResult result = (GameResult) msg.obj;
					// present winner
					showGameEndedScreen(result);
				}
				break;
			case REMOVE_LOADING_SCREEN:
				mLoadingText.setVisibility(View.INVISIBLE);
				mLoading.setVisibility(View.INVISIBLE);
				// The spinner and text vanish at once, but the background is set GONE only in
				// onAnimationEnd, so the fade can play first.
				Animation ani = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_out_slow);
				ani.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// Remove background from activity
						mBackground.setVisibility(View.GONE);
					}
				});
				mBackground.startAnimation(ani);
				break;
			case SHOW_PLAY_AGAIN_BUTTON:
				mPlayAgainBtn.setVisibility(View.VISIBLE);
				break;
			case ENABLE_DISMISS_BUTTON:
				mDismissButton.setEnabled(true);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInhibiter = new NfcInhibitor(this);
		// Forces the screen to turn on
		EnjoyitUniversalMenu.screenLightOn(this);
		setContentView(R.layout.single_game);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Views
		mGameView = (GLSurfaceView) findViewById(R.id.game_surface);
		mGameOverScreen = findViewById(R.id.game_over_screen);
		mGameOverTitle = (TextView) findViewById(R.id.game_over_title);
		mStars = (ImageView) findViewById(R.id.game_over_score_stars);
		mBackground = findViewById(R.id.activity_background);
		mLoadingText = (TextView) findViewById(R.id.single_game_loading_txt);
		mLoading = (ProgressBar) findViewById(R.id.single_game_loading);
		mPlayAgainBtn = (Button) findViewById(R.id.play_again_button);
		mPlayAgainBtn.setOnClickListener(this);
		mff = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);
		mPlayAgainBtn.setTypeface(mff);
		mGameOverTitle.setTypeface(charis);
		mLoadingText.setTypeface(charis);
		mEffects = new PTEffects(getApplicationContext());
		mSettings = new PTSettings(getApplicationContext());
		// Create the game object
		mGame = new PuzzleGame(mGameView, mHandler, mEffects, mSettings);
		pauseImageButton = (ImageButton) findViewById(dy.android.at.pighunter.hzlr.xudx.R.id.single_game_puse);
		pauseImageButton.setOnClickListener(this);
		DooyogamePighunter.setGameButtonForSingleGame(this, SPLevelActivity.class, mGame);
		// Get level from intent
		int levelId = getIntent().getIntExtra(LEVEL_ID, -1);
		if (levelId == -1) {
			Log.e("PigHunter",
					"Unable to start game, couldn't find level id in intent (SingleGameActivity).");
			finish();
		}

		// getLevelFromId returns null when no compatible level has this id.
		mLevel = getLevelFromId(levelId);
		if (mLevel == null) {
			Log.e("PigHunter",
					"Unable to start game, couldn't find level in SingleGameActivity.");
			finish();
		}
	}

	@Override
	protected void onResume() {
		// The inhibitor is active only between onResume and onPause; onNewIntent asks it whether
		// to drop an incoming intent.
		mInhibiter.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mInhibiter.stop();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (!mInhibiter.shouldInhibit(intent))
			super.onNewIntent(intent);
	}

	/**
	 * 
	 * Show the game end-screen
	 * 
	 * @param result
	 */
	private void showGameEndedScreen(GameResult result) {
		Animation ani = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_in);
		mGameOverScreen.setVisibility(View.VISIBLE);
		mGameOverScreen.startAnimation(ani);

		if (result.getWinner() == GameResult.LOCAL) {
			// good_message
			mGameOverTitle.setText("恭喜您获得胜利，顺利通关");
			mStars.setVisibility(View.VISIBLE);
			mStars.setImageResource(R.drawable.stars_0);
			
			
			
			// Both scorers return 1 to 4 and save that rating before returning. So a local win
			// always stores a score under the level name, while a loss stores nothing.
			int score;
			if (LocalConfig.isFreeVersion) {
				score = calculateScoreFree(result);
			} else {
				score = calculateScorePro(result);
			}
			
			
			// Every value the scorers can return hits a case, and each case calls
			// setNextLevelNoLock with this level's id. The free scorer never returns 4, so its
			// best image is stars_3.
			switch (score) {
			case 4:
				EnjoyitPighunterTankPro.setNextLevelNoLock(this,mLevel.getId());
				mStars.setImageResource(R.drawable.stars_4);
				break;
			case 3:
				EnjoyitPighunterTankPro.setNextLevelNoLock(this,mLevel.getId());
				mStars.setImageResource(R.drawable.stars_3);
				break;
			case 2:
				EnjoyitPighunterTankPro.setNextLevelNoLock(this,mLevel.getId());
				mStars.setImageResource(R.drawable.stars_2);
				break;
			case 1:
				EnjoyitPighunterTankPro.setNextLevelNoLock(this,mLevel.getId());
				mStars.setImageResource(R.drawable.stars_1);
				break;
			default:
				break;
			}
		} else {// bad_message
			mGameOverTitle.setText("您没有通过本关卡！");
		}

		// Play again stays hidden for one second after the end screen appears; the handler's
		// SHOW_PLAY_AGAIN_BUTTON case reveals it.
		mHandler.sendEmptyMessageDelayed(SHOW_PLAY_AGAIN_BUTTON, 1000);
	}

	private int calculateScoreFree(GameResult result) {
		Pair<Integer, Integer> score = result.getScores();
		int res = 1;
		// Example: 4 points in 10 shots gives 3 stars; 4 points in 12 shots fails the shot limit
		// and drops to 2. 3 points gives 2, and 2 or fewer gives 1.
		if (score.first == 4 && result.getNbrOfLocalShotsFired() < 12) {
			// All 3 stars for a full score
			// with fewer than 12 shots
			res = 3;
		} else if (score.first > 2) { // Normal win
			res = 2;
		} else
			res = 1;
		saveScore(res);
		return res;
	}

	private int calculateScorePro(GameResult result) {
		Pair<Integer, Integer> score = result.getScores();
		int res = 1;
		// Example: 6 points in 11 shots gives 4 stars; 6 in 14 shots, or 5 with any shot count,
		// gives 3. 3 or 4 points gives 2, and 2 or fewer gives 1.
		if (score.first == 6 && result.getNbrOfLocalShotsFired() < 12) {
			// All 4 stars for a full score
			// with fewer than 12 shots
			res = 4;
		} else if (score.first >= 5) {
			res = 3;
		} else if (score.first > 2) { // Normal win
			res = 2;
		} else
			res = 1;
		saveScore(res);
		return res;
	}

	/**
	 * Builds a fresh PTSettings instead of using mSettings; the score is keyed by level name, not
	 * id.
	 */
	private void saveScore(int score) {
		PTSettings settings = new PTSettings(getApplicationContext());
		settings.saveLevelScore(mLevel.getName(), score);
	}

	/**
	 * Displays the PigHunter ad screen
	 */
	private void showPTAdScreen() {
		// The ad views are looked up after the fade-out starts but before it can end.
		// onAnimationEnd runs on a later frame of this UI thread, so mAdScreen is set by the time
		// the listener uses it.
		Animation out = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_out);
		out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Show the ad and hide the GameOverScreen
				Animation in = AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.fade_in_slow);
				mAdScreen.setVisibility(View.VISIBLE);
				mAdScreen.startAnimation(in);
				mGameOverScreen.setVisibility(View.GONE);
			}
		});
		mGameOverScreen.startAnimation(out);

		// And present the ad
		mMarketButton = (Button) findViewById(R.id.single_player_game_pt_ad_market_button);
		mDismissButton = (Button) findViewById(R.id.single_player_game_pt_ad_dismiss_button);
		mAdScreen = findViewById(R.id.single_player_game_pt_ad_layout);
		mAdImage = findViewById(R.id.single_player_game_pt_ad_image);
		// Fonts
		mMarketButton.setTypeface(mff);
		mDismissButton.setTypeface(mff);
		// Set them
		mMarketButton.setOnClickListener(this);
		mDismissButton.setOnClickListener(this);
		mAdImage.setOnClickListener(this);
		// Enable the dismiss button after 2 sec
		mHandler.sendEmptyMessageDelayed(ENABLE_DISMISS_BUTTON, 2000);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A new wake lock is acquired on each start and released in onStop, so the screen is held
		// bright only while the activity is started.
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"PigHunter");
		wakeLock.acquire();
	}

	@Override
	protected void onStop() {
		// Teardown order: release the lock, end the game, stop its sound, destroy it, then null
		// mGame so late handler messages are ignored. The finish() that follows means a stopped
		// activity never comes back.
		wakeLock.release();
		if (mGame != null) {
			// Removes any bullets etc.
			mGame.endGame();
			// And make sure all sound etc.
			// is stopped
			mGame.onStop();
			mGame.destroy();
			mGame = null;
		}
		super.onStop();

		finish();
	}

	// Back button is disabled
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		// Frees the objects onCreate created; the game that shared mSettings and mEffects was
		// already destroyed in onStop.
		super.onDestroy();

		mSettings.kill();
		mEffects.clear();

		mSettings = null;
		mEffects = null;

		mInhibiter.destroy();
		mInhibiter = null;
	}

	/**
	 * Fonts loaded in onCreate. mff styles the buttons here and on the ad screen; charis styles
	 * the title and loading text.
	 */
	private Typeface mff;
	private Typeface charis;

	public void onClick(View btn) {
		// Pause game
		if (btn.getId() == dy.android.at.pighunter.hzlr.xudx.R.id.single_game_puse) {
			// Pausing reuses endGame, and resuming calls backGame; the button image swaps to show
			// what the next click will do.
			if (!gamePaused) {
				gamePaused = true;
				mGame.endGame();
				pauseImageButton
						.setBackgroundResource(dy.android.at.pighunter.hzlr.xudx.R.drawable.button_resume);
			} else {
				gamePaused = false;
				mGame.backGame();
				pauseImageButton.setBackgroundResource(dy.android.at.pighunter.hzlr.xudx.R.drawable.button_pause);
			}
		} else if (btn == mPlayAgainBtn) {
			// Only the free build shows the ad screen; the paid build leaves straight away.
			if (LocalConfig.isFreeVersion) {
				showPTAdScreen();
			} else {
				finish();
			}

		} else if (btn != mMarketButton && btn != mAdImage) {
			// The market button and the ad image do nothing;
			// any other button closes the activity
			finish();
		}
	}

	// On create menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true keeps the menu enabled; its items are built in onPrepareOptionsMenu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Inflate the menu from xml.
		MenuInflater inf = getMenuInflater();
		// Clear all items...
		menu.clear();
		if (mDebug)
			inf.inflate(R.menu.debug_menu, menu);
		else
			inf.inflate(R.menu.enable_debug_menu, menu);

		// Items are read by position, so both menu resources must list debug, sound and vibration
		// at indexes 0 to 2 in that order.
		MenuItem debug = menu.getItem(0);
		if (!LocalConfig.debug) {
			debug.setVisible(false);
		}

		MenuItem sound = menu.getItem(1);
		if (mSettings.soundIsEnabled())
			sound.setTitle("关闭声音");
		else
			sound.setTitle("开启声音");

		MenuItem vibr = menu.getItem(2);
		if (mSettings.vibrationIsEnabled())
			vibr.setTitle("关闭震动");
		else
			vibr.setTitle("开启震动");

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Returns false for any unrecognised item, leaving it unhandled here.
		boolean handled = true;
		if (menuItem.getItemId() == R.id.enable_debug) {
			mDebug = true;
			mGame.setDebugging(mDebug);
		} else if (menuItem.getItemId() == R.id.disable_debug) {
			mDebug = false;
			mGame.setDebugging(mDebug);
		} else if (menuItem.getItemId() == R.id.toolbar) {
			mGame.showToolbar();
		} else if (menuItem.getItemId() == R.id.menu_sound) {
			mSettings.toggleSound();
		} else if (menuItem.getItemId() == R.id.menu_vibration) {
			mSettings.toggleVibration();
		} else {
			handled = false;
		}
		return handled;
	}

	private LevelLoader.Level getLevelFromId(int id) {
		// Create a levelLoader
		LevelLoader levelLoader = new LevelLoader(this);
		// load all available levels.
		List<LevelLoader.Level> lvls = levelLoader.findCompatibleLevels(this,
				"singleplayer", LocalConfig.isFreeVersion ? "" : "paid");
		for (LevelLoader.Level l : lvls) {
			if (l.getId() == id) {
				return l;
			}
		}
		return null;
	}
}
