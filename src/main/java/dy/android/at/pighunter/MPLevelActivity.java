/*
 * Runs the level-selection screen of a two-player match over an existing connection. onCreate
 * takes the shared Connection and RemoteConnection from ConnectionManager, routes their messages
 * into mHandler, builds a horizontal strip of compatible levels and sends this device's level ids
 * to the opponent. A seed-based master flag decides who picks first: the picking device sees the
 * level strip, the other sees a stats screen. Both sides send READY in onStart, and the picker
 * sends START_GAME once the opponent is ready. startGame launches MPGameActivity for a result,
 * flips the turn and counts the game, and onActivityResult updates the win and loss counts.
 */
package dy.android.at.pighunter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import df.util.enjoyad.universal.EnjoyitUniversalMenu;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.level.LevelLoader.Level;
import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.ConnectionManager;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.network.protocol.MessagePacket;
import dy.android.at.pighunter.network.protocol.PlayerInfoPacket;
import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.nfc.NfcInhibitor;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.FontLoader;

import java.util.List;

/**
 * This activity is responsible of fetching the results from the user
 * and then send it to the remote player and then wait for the remote user
 * to select one of the common levels.
 */
public class MPLevelActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "ProTanks";
    
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_EXIT_MULTIPLAYER = 0;
    private static final int DIALOG_WAITING_FOR_OPPONENT = 2;    
    private static final int DIALOG_LEVEL_MISSING_AT_OPPONENT = 3;
    
    /**
     * Result codes read in onActivityResult: WIN and LOSE keep the match going, while QUIT and
     * OPPONENT_QUIT end the activity.
     */
    protected static final int GAME_ACTIVITY_RESULT_QUIT = 1001;
    protected static final int GAME_ACTIVITY_RESULT_WIN = 1002;
    protected static final int GAME_ACTIVITY_RESULT_OPPONENT_QUIT = 1003;
    protected static final int GAME_ACTIVITY_RESULT_LOSE = 7383;
	
	private static final boolean TRACE = false;
	private static final boolean debug = false;
       
    /**
     * Packet types for outgoing MessagePackets; mHandler switches on these same values, so
     * incoming packets are expected to arrive with them as msg.what.
     */
    private static final int START_GAME = 20;
    private static final int LEVELS = 30;
    private static final int READY = 40;
    
    public static final int UPDATE_TEXT_MSG = 0x40B5;	
	public static final int GAME_SHOW_LEVELS_MSG = 0x40B7;
	public static final int GAME_READY_MSG = 0x40B6;	
	public static final int GAME_ENDED_MSG = 0x40B8;	
    
    private View mLevelScreen;
    private View mOtherScreen;
    
    /**
     * Set in startGame and cleared on a win or loss result; onStop disconnects only while it is
     * false.
     */
    private boolean mIsGameRunning = false;
    
    private Connection mConnection;
    private RemoteConnection mRemoteConnection;
	
	/**
	 * True when the local player picked a level before the opponent's READY arrived;
	 * gotOppenentReady consumes it to start the game.
	 */
	private boolean mWaitingToStartGame = false;
	
	private Typeface charis;

	private Device mOpponent;

	private List<Level> mLevels;

	private HorizontalScrollView mScrollview;
	
	private LinearLayout mLevelListView;
	
	/**
	 * Set by onClick and read by sendLevelAndStartGame and setFramePressed.
	 */
	private Level mSelectedLevel = null;
	private View  mSelectedLevelView = null;
	
	private NfcInhibitor mInhibiter;
	
	private TextView mStats;
	/**
	 * Per-activity counters shown by showOtherScreen; they are not stored anywhere else.
	 */
	private int mNbrOfGamesPlayed;
	private int mWins;
	private int mLoses;

	private PowerManager.WakeLock wakeLock;
    
	/**
	 * Derived from the opponent's seed; it decides who picks first and is passed on to the game
	 * activity.
	 */
	private boolean mIsMaster;

    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        
        mInhibiter = new NfcInhibitor(this);
        
        if (!debug) EnjoyitUniversalMenu.screenLightOn(this);
        
        setContentView(R.layout.multi_level_chooser);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Without a connection the screen shows a toast and finishes.
        mConnection = ConnectionManager.getConnection();
        	        	        
        if (mConnection == null) {    		
            Toast.makeText(getApplicationContext(), "error: No connection", 
                           Toast.LENGTH_SHORT).show();  
            quitActivity();
        }
        mLevelScreen = findViewById(R.id.multi_chooser_levels_screen);
        mScrollview = (HorizontalScrollView) findViewById(R.id.level_scrollview);
        mOtherScreen = findViewById(R.id.multi_chooser_other_screen);
        
        charis = FontLoader.getInfoTextFont(this); 

        TextView mTitle = (TextView) findViewById(R.id.multi_chooser_titleText);
        mTitle.setTypeface(charis);
        TextView mOtherTitle = (TextView) findViewById(R.id.multilevel_otherscreen_title);
        mOtherTitle.setTypeface(charis);
        mStats = (TextView) findViewById(R.id.multilevel_otherscreen_stats);
        mStats.setTypeface(charis);
        
        // Adlistener
        ImageView ad = (ImageView) findViewById(R.id.multilevel_otherscreen_ad);
        ad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
        
        // Fetched again together with the remote side, because both must deliver their messages to
        // mHandler.
        mConnection = ConnectionManager.getConnection();
        mRemoteConnection = ConnectionManager.getRemoteConnection();
        
        if (mRemoteConnection != null && mConnection != null) {
        	mRemoteConnection.setUI(mHandler);
        	mConnection.setUI(mHandler);
        	
        	mOpponent = mRemoteConnection.getConnectedDevice();
        	
        	PlayerInfoPacket info = mOpponent.getPlayerInfo();
        	// The master picks first: the opponent's turn flag becomes !mIsMaster, so on the
        	// master it is false and onStart shows the level strip.
        	mIsMaster = PTSettings.isMaster(info.seed);
        	
            mOpponent.setIsDeviceTurnToChooseLevel(!mIsMaster);
            // setupLevels fills mLevels, which sendLevelIds reads, so this order is required.
            setupLevels();
            sendLevelIds();
        } else {
            Toast.makeText(getApplicationContext(), "Connection error", 
                           Toast.LENGTH_SHORT).show();  
            quitActivity();        	
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen bright while the activity is started; each onStart creates a new lock
        // that onStop releases.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PigHunter");
        wakeLock.acquire();
        
		// Registered again on every start so that network messages arriving while this screen is
		// visible are handled by mHandler.
		mRemoteConnection.setUI(mHandler);
    	mConnection.setUI(mHandler);
    	
    	// Pending data still queued from earlier traffic is not delivered to this screen's
    	// handler.
    	mRemoteConnection.clear(); // Empty network buffer
		
    	// The turn flag is stored on the opponent's Device, so the local player picks when it is
    	// not the opponent's turn; startGame toggles it so the turns alternate.
    	boolean iChooseLevel = !mOpponent.getIsDeviceTurnToChooseLevel();
    	
        if (iChooseLevel) {
        	showLevelsScreen();
        	setupAds(mLevelScreen);
        }
        else {
        	showOtherScreen();
        	setupAds(mOtherScreen);
        }
        
        // Sent after the screen is chosen; the opponent handles it in gotOppenentReady.
        sendIAmReady();
    }

	private void setupAds(View v) {
	}
    
    /**
     * The frame's tag holds the level id set in setupScrollView. A level the opponent lacks opens
     * the missing-level dialog. Otherwise the game starts now if the opponent already sent READY,
     * or the start is deferred behind the waiting dialog. The frame is then disabled so it cannot
     * be picked twice until onResume.
     */
    public void onClick(View v) {
		int levelID = (Integer) v.getTag();

		mSelectedLevel = findLevelWithId(levelID);
		mSelectedLevelView = v;
		
		if (!mSelectedLevel.isEnabled()) {
			showDialog(DIALOG_LEVEL_MISSING_AT_OPPONENT);
		} else {
			if (mSelectedLevel != null) {
				if ((mOpponent.playerIsReady())) {
					sendLevelAndStartGame();
				}
				else {
					mWaitingToStartGame = true;
					showDialog(DIALOG_WAITING_FOR_OPPONENT);
				}
		                
				setFramePressed(true);
	        } else {
	            Toast.makeText(getApplicationContext(), 
	                    "Did not find level.. (MPLevel)", 
	                    Toast.LENGTH_SHORT).show();
	        }
		}
	}

	private void sendLevelAndStartGame() {
		// The id is sent before the local start so both devices launch the same level.
		sendStartGame(mSelectedLevel.getId());
        startGame(mSelectedLevel.getId());
	}      

    @Override
	protected void onPause() {
		super.onPause();
		if (mInhibiter != null) {
			mInhibiter.stop();
		}
	}


	private void closeConnection() {
		if (mConnection != null) {
			mConnection.closeConnection();
		}
	}
	
	/**
	 * Unpresses the selected level frame when resuming.
	 */
	@Override
	protected void onResume() {
		// Re-enables the frame that onClick disabled, so a new level can be picked after a game.
		setFramePressed(false);
		if (mInhibiter != null) {
			mInhibiter.start();
		}
		super.onResume();
	};
	
	/**
	 * While a game is running the connection is kept open;
	 * otherwise the activity quits and disconnects.
	 */
	@Override
	public void onStop() {
		super.onStop();
        // Pairs with the acquire in onStart.
        wakeLock.release();
		if (!mIsGameRunning) {
			quitActivity();
		}
	};
	
	@Override
	protected void onDestroy() {
		if (mInhibiter != null) {
			mInhibiter.destroy();
		}
		super.onDestroy();
	}
	
	private void quitActivity() {
		// The connection is closed before finishing, so the opponent's side gets a closed
		// connection instead of silence.
		closeConnection();			
		finish();
	    overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);	    
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only WIN and LOSE clear mIsGameRunning; any other code, including the default case,
		// leaves it unchanged.
		switch (resultCode) {
		case GAME_ACTIVITY_RESULT_QUIT:
			quitActivity();
			break;
		case GAME_ACTIVITY_RESULT_OPPONENT_QUIT:
			Toast.makeText(getApplicationContext(), "对方已退出游戏", 
				       Toast.LENGTH_SHORT).show();
			quitActivity();
			break;
		case GAME_ACTIVITY_RESULT_WIN:
			mWins++;
			mIsGameRunning = false;
			break;
		case GAME_ACTIVITY_RESULT_LOSE:
			mLoses++;
			mIsGameRunning = false;
			break;
		default:
			break;
		}    
		// The result comes after onStart, which showed the stats without this game.
		if (mOtherScreen.getVisibility() == View.VISIBLE) {
			showOtherScreen();
		}
	}
	
    @Override
    public void onBackPressed() {
    	showDialog(DIALOG_EXIT_MULTIPLAYER);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity keeps each created dialog and reuses it on later showDialog calls with the same
        // id; an unknown id yields null.
        Dialog dialog = null;
        switch(id) {
        case DIALOG_EXIT_MULTIPLAYER:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("退出游戏？")
                   .setCancelable(false)
                   .setPositiveButton("是", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            quitActivity();
                       }
                   })
                   .setNegativeButton("否", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder.create();
            break;
        case DIALOG_WAITING_FOR_OPPONENT:
                // This dialog is dismissed in gotOppenentReady once the opponent's READY arrives.
                dialog = ProgressDialog.show(this, "",
                        "等待对方中...", true);
            	break;
        case DIALOG_LEVEL_MISSING_AT_OPPONENT:
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage("Your opponent does not have the selected level installed.")
                   .setCancelable(false)
                   .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            dialog = builder2.create();
        	break;        
        default:
            break;
        } 	
        return dialog;
    }
    
	private void showLevelsScreen() {
		mOtherScreen.setVisibility(View.INVISIBLE);
		mLevelScreen.setVisibility(View.VISIBLE);	
	}

	private void showOtherScreen() {
		mOtherScreen.setVisibility(View.VISIBLE);		
		mLevelScreen.setVisibility(View.INVISIBLE);
		// The free build puts the stats on one line with smaller text and reduced top padding,
		// leaving room for the ad. For example, 3 games with 2 wins and 1 loss gives a single line
		// with 3, 2 and 1; the paid build puts the win and loss counts on a second line.
		if (LocalConfig.isFreeVersion) {
			ImageView ad = (ImageView) findViewById(R.id.multilevel_otherscreen_ad);
			ad.setVisibility(View.VISIBLE);
			
			String s = "对战次数: " + mNbrOfGamesPlayed + "     胜利: " + mWins + " 失败: " + mLoses;
			mStats.setText(s);
			mStats.setTextSize(10F);
			
			setPaddingTop(mStats, 0);
			TextView tv = (TextView) findViewById(R.id.multilevel_otherscreen_title);
			tv.setTextSize(17F);
			setPaddingTop(tv, 1);
		} else {
			String s = "对战次数: " + mNbrOfGamesPlayed + "\n胜利: " + mWins + " 失败: " + mLoses;
			mStats.setText(s);
		}
	}
	
	private void setPaddingTop(View v, int padding) {
		v.setPadding(v.getPaddingLeft(), padding, v.getPaddingRight(), v.getPaddingBottom());
	}
	
	private void setupLevels() {
		LevelLoader loader = new LevelLoader(getApplicationContext());
		// The second filter argument is "paid" in the paid build and empty in the free build.
		mLevels = loader.findCompatibleLevels(this, "multiplayer", 
				LocalConfig.isFreeVersion ? "" : "paid");
		setupScrollView(mLevels);
	}
	
	/**
	 * Builds one inflated item per level. Each frame's tag carries the level id that onClick and
	 * refreshLevelListUI read back. Every frame starts with the not-available selector until the
	 * opponent's level list is known.
	 */
	private void setupScrollView(List<Level> levels) {	
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mLevelListView = new LinearLayout(getApplicationContext());
		mLevelListView.setOrientation(LinearLayout.HORIZONTAL);          
		mLevelListView.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mLevelListView.setGravity(Gravity.CENTER);
		for (Level l : levels) {
			View levelView = inflater.inflate(R.layout.level_item2, null);
			
			TextView name = (TextView) levelView.findViewById(R.id.level_name);
			name.setText(l.toString());
			name.setTypeface(charis);
			adjustForAd(name);
			
			ImageView preview = (ImageView) levelView.findViewById(R.id.level_preview);
			Bitmap levelPreview = l.getLevelPreview();
			if (levelPreview != null) {
				preview.setImageBitmap(levelPreview);
			} else {
				preview.setImageResource(R.drawable.no_preview);
			}
			
			ImageView frame = (ImageView) levelView.findViewById(R.id.level_frame);
			frame.setImageResource(R.drawable.level_frame_not_available_selector);
			frame.setTag(l.getId());
			frame.setOnClickListener(this);
        
			mLevelListView.addView(levelView);
		}
                                
		// refreshLevelList does nothing yet if the opponent's levels have not arrived; the LEVELS
		// message triggers it again later.
		mScrollview.addView(mLevelListView);
		refreshLevelList();
	}

	/**
	 * With ads shown, a top margin of -55 shifts the name upward; the item's name must sit in a
	 * RelativeLayout, or the cast fails.
	 */
	private void adjustForAd(TextView name) {
		if (LocalConfig.showAds) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) name.getLayoutParams();
			lp.topMargin = -55;
			name.setLayoutParams(lp);
		}
	}
	
	/**
	 * Runs at setup and on each LEVELS message. A level is enabled only if its id is in the
	 * opponent's list; nothing changes while that list is null.
	 */
	private void refreshLevelList() {
		if (mOpponent.getPlayerLevels() != null) {
			// Update remote players list
			for (Level level : mLevels) {
				if (opponentHasLevel(level)) {
					level.setEnabled(true);
				} else {
					level.setEnabled(false);
				}
			}
			refreshLevelListUI();
		}
	}
	
	/**
	 * Walks the inflated views rather than mLevels; a view whose id matches no level keeps its
	 * current frame.
	 */
	private void refreshLevelListUI() {
		int nbrOfLevelViews = mLevelListView.getChildCount();
		for (int i = 0; i < nbrOfLevelViews; i++) {
			View levelView = mLevelListView.getChildAt(i);
			ImageView frame = (ImageView) levelView.findViewById(R.id.level_frame);
			
			int levelId = (Integer)frame.getTag();
			Level level = findLevelWithId(levelId);
			if (level != null && level.isEnabled()) {
				frame.setImageResource(R.drawable.level_frame_available_selector);
			} else if (level != null) {
				frame.setImageResource(R.drawable.level_frame_not_available_selector);
			}
		}
	}

	private void startGame(int id) {
		// Clearing readiness makes the next round wait for a fresh READY, and toggling the turn
		// lets the other player pick next. This runs both for a local pick and for a remote
		// START_GAME, so the game count rises on both devices.
		mOpponent.setPlayerIsReady(false);
		mOpponent.toggleTurnToChooseLevel();

		mIsGameRunning = true;
		Intent startGameIntent = new Intent(this,
                MPGameActivity.class);

		startGameIntent.putExtra("level_id", id);
		startGameIntent.putExtra("master", mIsMaster);

		startActivityForResult(startGameIntent, 0);
		mNbrOfGamesPlayed++;
	}                                                    

    private void sendStartGame(int levelId) {
    	// The payload is the id as a decimal string, for example 7 becomes "7"; mHandler parses it
    	// back in the START_GAME case.
    	MessagePacket mp = new MessagePacket(Integer.toString(levelId), START_GAME);
    	mRemoteConnection.sendObject(mp);
    }

    /**
     * Ids are joined with a trailing separator, so levels 1, 4 and 9 become "1;4;9;". With no
     * levels, nothing is sent and only an error is logged.
     */
    private void sendLevelIds() {
    	if (mLevels.size() > 0) {
        	StringBuffer myLevels = new StringBuffer();
        	for (Level l: mLevels) {
        		myLevels.append(l.getId() + ";");
        	}
			MessagePacket mp = new MessagePacket(myLevels.toString(), LEVELS);
			mRemoteConnection.sendObject(mp);
    	} else {
    		Log.e("PigHunter", "no levels to send...");
    	}
    }
    
    private void sendIAmReady() {
    	MessagePacket mp = new MessagePacket(READY);
		mRemoteConnection.sendObject(mp);		
	}
    
    /**
     * If the local player is already waiting, the deferred start happens now. Otherwise the
     * readiness is recorded so that a later click starts at once.
     */
    private void gotOppenentReady() {
    	if (mWaitingToStartGame) {
    		dismissDialog(DIALOG_WAITING_FOR_OPPONENT);
    		mWaitingToStartGame = false;
    		sendLevelAndStartGame();
    	} else {
    		mOpponent.setPlayerIsReady(true);
    	}
	}

	private void remoteLevelsReceived() {
		refreshLevelList();		
	}
	
	/**
	 * Linear scan over the opponent's ids; Integer.parseInt throws NumberFormatException on any
	 * non-numeric entry.
	 */
	private boolean opponentHasLevel(Level level) {
		boolean has = false;
		String[] remotePlayerLevels = mOpponent.getPlayerLevels();
		for (String l : remotePlayerLevels) {
			int opponentLevelID = Integer.parseInt(l);
			if (opponentLevelID == level.getId()) {
				has = true;
				break;
			}
		}
		return has;
	}

	/**
	 * Returns null when mLevels is not loaded yet or no level has the id.
	 */
	private Level findLevelWithId(int id) {
		if (mLevels != null) {
			for (Level l : mLevels) {
				if (l.getId() == id) { return l; }
			}
		}
		return null;
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity.
	 * Closed or lost connections end this screen, while timeouts are ignored.
	 */
	private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what) {
    		case Connection.CONNECTION_CLOSED:
    			Toast.makeText(getApplicationContext(),
    				       "对方已退出游戏", Toast.LENGTH_SHORT).show();
    			quitActivity();
				break;
    		case Connection.CONNECTION_TIMED_OUT:
    			break;
    		case START_GAME:
    			// msg.obj must be the decimal id string produced by sendStartGame.
    			int levelId = Integer.parseInt((String) msg.obj);
    			startGame(levelId);
    			break;
    		case LEVELS:
    			remoteLevelsReceived();
    			break;
    		case READY:
    			gotOppenentReady();
    			break;
    		case Connection.NETWORK_ERROR:
    			Toast.makeText(getApplicationContext(), "Network error", 
                        Toast.LENGTH_SHORT).show();
    			break;
    		case Connection.CONNECTION_LOST:
    			Toast.makeText(getApplicationContext(),
    				       "对方已退出游戏", Toast.LENGTH_SHORT).show();
    			quitActivity();
				break;
    		default:
    			Log.v("PigHunter","Unknown message received in MPLevelAc. : " + msg.what);
    		}
    	}
    };
    
	/**
	 * A disabled frame ignores clicks; nothing happens when no level has been selected yet.
	 */
	private void setFramePressed(boolean isPressed) {
		if (mSelectedLevelView != null) {
			ImageView frame = (ImageView) mSelectedLevelView.findViewById(R.id.level_frame);
			frame.setEnabled(!isPressed);
		}
	}

}
