/*
 * Runs one multiplayer match over a connection that an earlier screen stored in ConnectionManager.
 * onCreate reads a level id and a master flag from the intent and builds a MultiplayerGame. It
 * registers mHandler with both connection objects, so game and network events arrive as Handler
 * messages: level load, game start, rematch reply, opponent quit, and connection loss. The result
 * code, taken from MPLevelActivity's constants, reports a win, a loss, a quit or the opponent
 * leaving. Stopping the activity tears the game down and, unless the player already chose to
 * leave, closes the connection and finishes.
 */
package dy.android.at.pighunter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import df.util.enjoyad.universal.EnjoyitUniversalMenu;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.game.Game;
import dy.android.at.pighunter.game.GameResult;
import dy.android.at.pighunter.game.MultiplayerGame;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.ConnectionManager;
import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.nfc.NfcInhibitor;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.FontLoader;
import dy.android.at.pighunter.util.PTEffects;

import java.util.List;

/**
 * This is the activity which runs a multiplayer game.
 */
public class MPGameActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "ProTanks";

    /**
     * Intent extra key for the level to play. A missing value reads as -1, which onCreate treats
     * as an error.
     */
    private static final String LEVEL_ID = "level_id";

    private LevelLoader.Level mLevel;

    private Game mGame;

    private GLSurfaceView mGameView;

    private View mGameOverScreen;
    private TextView mGameOverTitle;
    private TextView mGameOverScore;
    private Button mPlayAgainBtn;

    private View mBackground;

    private ProgressBar mLoading;
    private TextView mLoadingText;

    private PowerManager.WakeLock wakeLock;

    private RemoteConnection mRemoteConnection;
    private Connection mConnection;

    /**
     * Becomes true when the opponent's rematch reply arrives. The end of the loading-screen fade
     * checks it to decide whether to show the waiting dialog.
     */
    private volatile boolean mOpponentReady;

    private boolean mDebug = false;
    /**
     * Set only in onClick just before finishing. onStop reads it to skip closing the connection
     * and resetting the result.
     */
    private boolean mIsQuiting = false;

    private PTEffects mEffects;

    private PTSettings mSettings;

    private NfcInhibitor mInhibiter;

    private Typeface mff, charis;

    public static final int UPDATE_TEXT_MSG = 16565;
    private static final int SHOW_PLAY_AGAIN_BUTTON = 17001;

    // Dialog identifiers
    private static final int DIALOG_EXIT_MULTIPLAYER = 0;
    private static final int DIALOG_WAITING_FOR_OPPONENT = 1;

    // Handler messages
    private static final int LOAD_LEVEL_MSG = 16567;
    private static final int START_GAME_MSG = 16566;
    private static final int REPLY_REMATCH = 16569;
    private static final int OPPONENT_QUIT = 16568;
    private static final int REMOVE_LOADING_SCREEN = 3929;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInhibiter = new NfcInhibitor(this);

        EnjoyitUniversalMenu.screenLightOn(this);
        setContentView(R.layout.multiplayer_game);

        mGameView = (GLSurfaceView) findViewById(R.id.game_surface);


        // Set volume controls for music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mGameOverScreen = findViewById(R.id.game_over_screen);
        mGameOverTitle = (TextView)findViewById(R.id.game_over_title);
        mGameOverScore = (TextView)findViewById(R.id.game_over_score);
        mBackground = findViewById(R.id.activity_background);

        mLoadingText = (TextView) findViewById(R.id.single_game_loading_txt);
        mLoading = (ProgressBar) findViewById(R.id.single_game_loading);

        mPlayAgainBtn = (Button) findViewById(R.id.play_again_button);
        mPlayAgainBtn.setOnClickListener(this);

        mff = FontLoader.getTitleFont(this);
        charis = FontLoader.getInfoTextFont(this);

        mGameOverScore.setTypeface(charis);
        mPlayAgainBtn.setTypeface(mff);
        mGameOverTitle.setTypeface(charis);

        mLoadingText.setTypeface(charis);

        // Set up sound and vibration!
        mEffects = new PTEffects(getApplicationContext());

        mSettings = new PTSettings(getApplicationContext());

        // Both objects come from ConnectionManager's static state, so they must be set up before
        // this activity starts.
        mRemoteConnection = ConnectionManager.getRemoteConnection();
        mConnection = ConnectionManager.getConnection();

        if (mConnection == null) {
            // This should never happen! but just in case...
            setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
            finish();
            return;
        }

        // With the handler registered, events from both objects reach the switch in mHandler,
        // which runs on the main thread that created it.
        mRemoteConnection.setUI(mHandler);
        mConnection.setUI(mHandler);

        // See if there was a level id specified.
        int levelId = getIntent().getIntExtra(LEVEL_ID, -1);

        if (levelId == -1) {
          // No level id was specified in intent! Error!
          Log.e("PigHunter",
        "Unable to start game, couldn't find level id in intent (MPGameActivity).");
          setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
          finish();
          return;
        }

        // Resolves the id against the multiplayer levels. See getLevelFromId.
        mLevel = getLevelFromId(levelId);

        if (mLevel == null) {
          // Couldn't find level with specified id! Error!
          Log.e("PigHunter","Unable to start game, couldn't find level in MPGameActivity.");
          setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
          finish();
          return;
        }

        // Defaults to false when the extra is absent and is passed unchanged to MultiplayerGame.
        boolean master = getIntent().getBooleanExtra("master", false);

        mGame = new MultiplayerGame(mGameView, mRemoteConnection, mHandler, master, mEffects,
                mSettings);


        ImageButton returnImageButton = (ImageButton) findViewById(dy.android.at.pighunter.hzlr.xudx.R.id.multiple_game_return);

        returnImageButton.setOnClickListener(this);


    }

    /**
     * Shows the overlay and sets the activity result from the winner: GameResult.LOCAL gives WIN,
     * and any other winner gives LOSE. A score pair of (3, 1) is shown as "3 - 1". The play-again
     * button appears 1000 ms later through SHOW_PLAY_AGAIN_BUTTON.
     */
    private void showGameEndedScreen(GameResult result) {
        Animation fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        mGameOverScreen.setVisibility(View.VISIBLE);
        mGameOverScreen.startAnimation(fade_in);
        if (result.getWinner() == GameResult.LOCAL) {
            mGameOverTitle.setText("恭喜您获得胜利");
            setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_WIN);
        } else {
            mGameOverTitle.setText("很遗憾，您战败了！");
            setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_LOSE);
        }

        Pair<Integer, Integer> score = result.getScores();
        mGameOverScore.setText(String.valueOf(score.first) + " - " + String.valueOf(score.second));

        // Display a try again button
        mHandler.sendEmptyMessageDelayed(SHOW_PLAY_AGAIN_BUTTON, 1000);
    }

    @Override
    protected void onResume() {
      // The inhibitor is started here and stopped in onPause, so it is active only between resume
      // and pause.
      if (mInhibiter != null) {
        mInhibiter.start();
      }
      super.onResume();
    }

    @Override
    protected void onPause() {
      if (mInhibiter != null) {
        mInhibiter.stop();
      }
      super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Lock so the screen doesn't turn off.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new lock is created on each start and released in onStop, which keeps the screen
        // bright only while the activity is visible.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PigHunter");
        wakeLock.acquire();
    }

    @Override
    protected void onStop() {
        wakeLock.release();

        // mGame is null if onCreate returned early or an earlier onStop already cleared it.
        // Clearing it here also makes a late START_GAME_MSG or LOAD_LEVEL_MSG do nothing.
        if (mGame != null) {
            mGame.endGame();
            mGame.onStop();
            mGame.destroy();
            mGame = null;
        }

        super.onStop();

        // Done with the game, disconnect if other player hasn't
        if(!mIsQuiting) {
            mConnection.closeConnection();
            quitActivity(true);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the settings and effects objects created in onCreate.
        mSettings.kill();
        mEffects.clear();
        mSettings = null;
        mEffects = null;

        if (mInhibiter != null) {
          mInhibiter.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; the player must confirm in the exit dialog.
        showDialog(DIALOG_EXIT_MULTIPLAYER);
    }

    /**
     * showDialog calls this only the first time each id is shown and reuses the returned dialog
     * afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_EXIT_MULTIPLAYER:
            AlertDialog.Builder builder = new AlertDialog.Builder(MPGameActivity.this);
            builder.setMessage("退出游戏？")
            .setCancelable(false)
            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	// Because mIsQuiting stays false, the onStop that follows this finish also
                	// closes the connection.
                	MPGameActivity.this.setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
                    finish();
                }
            })
            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Closing the dialog leaves the match running.
                    dialog.cancel();
                }
            });
            dialog = builder.create();
            break;

        case DIALOG_WAITING_FOR_OPPONENT:
            // ProgressDialog.show builds and displays an indeterminate spinner. Returning it here
            // lets REPLY_REMATCH dismiss it by id.
            dialog = ProgressDialog.show(
                    MPGameActivity.this,
                    "",
                    "等待对方中...",
                    true);
            break;
        }

        return dialog;
    }

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case LOAD_LEVEL_MSG:
                // The level chosen in onCreate is loaded only while a game still exists.
                if (mGame != null)
                    mGame.loadLevel(mLevel);
                break;

            case START_GAME_MSG:
                // This message comes from the remote connection indicating we
                // should start the game now. onStop sets mGame to null.
                if (mGame == null)
                    break;

                // A message that will indicate that game
                // has started, will be sent after a second
                Message delayedMsg = mHandler.obtainMessage(REMOVE_LOADING_SCREEN);
                // The delay counts from here. startGame runs on this same thread, so the loading
                // screen goes away no earlier than one second from now, and later if startGame
                // takes longer.
                mHandler.sendMessageDelayed(delayedMsg, 1000);
                mGame.startGame();
                break;

            case REPLY_REMATCH:
                try {
                    // Setting the flag before dismissDialog keeps the reply counted even when the
                    // dialog was never shown and dismissDialog throws.
                    mOpponentReady = true;
                    dismissDialog(DIALOG_WAITING_FOR_OPPONENT);
                } catch (Exception e) {
                    // This can be called when not yet displayed.
                }
                break;

            case OPPONENT_QUIT:
                mOpponentReady = false;
                // msg.obj must hold the GameResult sent with this message. It decides the title,
                // the score and the activity result.
                mGame.endGame();
                showGameEndedScreen((GameResult) msg.obj);
                break;

            case REMOVE_LOADING_SCREEN:
                // The spinner and label disappear at once, while the background fades out slowly.
                mLoadingText.setVisibility(View.INVISIBLE);
                mLoading.setVisibility(View.INVISIBLE);

                Animation fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_slow);
                fade_out.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The flag is checked only when the fade finishes, so a reply that arrives
                        // during the fade skips the waiting dialog.
                        if (!mOpponentReady) {
                            // You have to wait for the other player
                            // before starting a rematch
                            showDialog(DIALOG_WAITING_FOR_OPPONENT);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                    @Override
                    public void onAnimationStart(Animation animation) { }

                });
                mBackground.startAnimation(fade_out);
                break;

            case Connection.CONNECTION_LOST:
            case Connection.CONNECTION_CLOSED:
            	// Connection was closed somehow (connection dropped or closed the activity)
            	quitActivity(false);
                break;

            case SHOW_PLAY_AGAIN_BUTTON:
                mPlayAgainBtn.setVisibility(View.VISIBLE);
                break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The return button's id comes from dy.android.at.pighunter.hzlr.xudx.R rather than this
        // package's R. It opens the same exit dialog as Back.
        if (v.getId()==dy.android.at.pighunter.hzlr.xudx.R.id.multiple_game_return) {
            showDialog(DIALOG_EXIT_MULTIPLAYER);
            return;
        }
        // Every other click handled here sets mIsQuiting before finishing, so onStop neither closes
        // the connection nor overrides the result.
        mIsQuiting = true;
        // The only other view using this listener is the play-again button, which appears after
        // showGameEndedScreen has set WIN or LOSE. That result is what the caller receives.
        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with no items keeps the menu available, and onPrepareOptionsMenu fills it
        // each time it opens.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();

        // Clearing and re-inflating on every open keeps the debug entry and the sound and
        // vibration titles in step with the current state.
        menu.clear();

        if (mDebug) {
            inf.inflate(R.menu.debug_menu, menu);
        } else {
            inf.inflate(R.menu.enable_debug_menu, menu);
        }

        // Index 0 is taken as the debug toggle, 1 as sound and 2 as vibration, so both menu
        // resources must keep that item order.
        MenuItem debug = menu.getItem(0);

        // The debug entry is still inflated but stays hidden unless LocalConfig.debug is set.
        if (!LocalConfig.debug) {
            debug.setVisible(false);
        }

        MenuItem sound = menu.getItem(1);
        // The title depends on the current sound setting, so it changes after each toggle.
        if (mSettings.soundIsEnabled()) {
            sound.setTitle("\u5173\u95ed\u58f0\u97f3");
        } else {
            sound.setTitle("\u5f00\u542f\u58f0\u97f3");
        }

        MenuItem vibration = menu.getItem(2);
        if (mSettings.vibrationIsEnabled()) {
            vibration.setTitle("\u5173\u95ed\u9707\u52a8");
        } else {
            vibration.setTitle("\u5f00\u542f\u9707\u52a8");
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        if (item.getItemId() == R.id.enable_debug) {
            // mDebug also decides which menu resource onPrepareOptionsMenu inflates the next time
            // the menu opens.
            mDebug = true;
            mGame.setDebugging(mDebug);
            result = true;
        } else if (item.getItemId() == R.id.disable_debug) {
            mDebug = false;
            mGame.setDebugging(mDebug);
            result = true;
        } else if (item.getItemId() == R.id.toolbar) {
            mGame.showToolbar();
            result = true;
        } else if (item.getItemId() == R.id.menu_sound) {
            mSettings.toggleSound();
            result = true;
        } else if (item.getItemId() == R.id.menu_vibration) {
            mSettings.toggleVibration();
            result = true;
        }

        // Unmatched items return false without calling super.
        return result;
    }
        /**
         * meWhoQuit true means the local player left and gives QUIT. false is used on a lost or
         * closed connection and gives OPPONENT_QUIT. In both cases the activity finishes.
         */
        private void quitActivity(boolean meWhoQuit){
	        if (meWhoQuit) {
	            MPGameActivity.this.setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_QUIT);
	        } else {
	            MPGameActivity.this.setResult(MPLevelActivity.GAME_ACTIVITY_RESULT_OPPONENT_QUIT);
	        }
	        finish();
	    }


    // Helper functions...

    private LevelLoader.Level getLevelFromId(int id) {
      LevelLoader loader = new LevelLoader(this);
      // The level filter passed depends on LocalConfig.isFreeVersion: the free build passes a
      // different value than the paid build.
      List<LevelLoader.Level> lvls = loader.findCompatibleLevels(this, "multiplayer", LocalConfig.isFreeVersion?"":"paid");
      //Find the level with the appropriate id
      for (LevelLoader.Level l : lvls) {
        // The scan returns the first level whose id matches. An id missing from the list yields
        // null, and onCreate then finishes with QUIT.
        if (l.getId() == id) {
          return l;
        }
      }
      return null;
    }
}
