/*
 * Builds and runs the single-player level chooser. Each time the screen is created or resumed, it
 * reloads the compatible levels and inflates one tile per level into a horizontal row inside the
 * scroll view, choosing each tile's frame art, preview image and star score. Tapping an unlocked
 * tile launches SPGameActivity with that level's id. An intent flag can instead launch the
 * practice level at once, keeping the chooser hidden until the player returns. A screen wake lock
 * is held from onStart until onStop.
 */
package dy.android.at.pighunter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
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
import df.util.enjoysrc.pighunter_tank.EnjoyitPighunterTankPro;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.entities.AiTank;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.util.FontLoader;

import java.util.List;

/**
 * The activity which shows the selectable single player levels. The levels
 * are selected using a horizontally scrolling list.
 */
public class SPLevelActivity extends Activity implements View.OnClickListener
{

	// Intent extra flag telling whether the practice level should be started directly
	public static final String START_TRANING = "startTraning";

	// Needed to prevent the screen from getting dimmed/turned off
	private PowerManager.WakeLock wakeLock;

	// The list which holds the levels
	private List<LevelLoader.Level> mLevels;

	// The horizontal scroll view which enables user to scroll between the levels
	private HorizontalScrollView mScrollview;

	// the currently selected view, used to set focus
	private View mSelectedView;

	// The setting object to load the level scores from preferences
	private PTSettings mSettings;

	// A reference to the practice level
	private LevelLoader.Level mPraticeLevel;

	// flags to examine if the practice level should be started
	private boolean mStartTraning = false;

	// The chosen font
	private Typeface charis;

	// The text which says "Choose a Level" header for the "scrollview"
	private TextView mLevelHeader;

	private boolean isRemove = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// keep the light on
		EnjoyitUniversalMenu.screenLightOn(this);
		setContentView(R.layout.single_level_chooser);
		EnjoyitPighunterTankPro.setGameButtonForSingleLevel(this, ProTanks.class);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		mSettings = new PTSettings(getApplicationContext());
		mScrollview = (HorizontalScrollView) this
				.findViewById(R.id.level_scrollview);
		charis = FontLoader.getInfoTextFont(this);
		mLevelHeader = (TextView) findViewById(R.id.level_chooser_titleText);
		mLevelHeader.setTypeface(charis);
		setupLevels();
		// The flag is read after setupLevels so mPraticeLevel has already been found when
		// startTraning runs; if the loaded levels include no practice level, nothing starts.
		mStartTraning = getIntent().getBooleanExtra(START_TRANING, false);
		if (mStartTraning)
		{
			startTraning();
		}
	}

	@Override
	public void onResume()
	{  
		// The levels are rebuilt on every resume so that lock states and scores changed during a
		// game show up; this replaces every tile view in the scroll view.
		setupLevels();
		super.onResume();
		// mSelectedView is the frame last used to start a game. Its keyed tag holds the level name
		// used to redraw that tile's stars, and setFramePressed(false) enables the frame again
		// after onClick disabled it.
		if (mSelectedView != null)
		{
			ImageView scoreView = (ImageView) ((View) mSelectedView
					.getParent()).findViewById(R.id.level_score);
			if (scoreView != null)
			{
				String levelName = (String) mSelectedView
						.getTag(R.id.level_score);
				setScoreOnView(levelName, scoreView);
			}
			setFramePressed(false);
		}
		// On the first resume after a direct practice start, the chooser stays hidden behind the
		// game; clearing the flag makes it visible once the player comes back.
		if (mStartTraning)
		{
			mLevelHeader.setVisibility(View.INVISIBLE);
			mScrollview.setVisibility(View.INVISIBLE);
			mStartTraning = false;
		}
		else
		{
			mLevelHeader.setVisibility(View.VISIBLE);
			mScrollview.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// get a wake lock in order to keep screen from dimming.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A new lock is created on every start and released in onStop, so each acquire is paired
		// with exactly one release.
		this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PigHunter");
		this.wakeLock.acquire();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Release the screen lock
		this.wakeLock.release();
	}
	
	private void startTraning()
	{
		// This stays null until setupScrollView has seen a level with practice difficulty.
		if (mPraticeLevel != null)
		{
			startGame(mPraticeLevel.getId());
		}
	}

	private void setScoreOnView(String levelName, ImageView scoreView)
	{
		// Scores 0 to 4 map to the matching star drawable; any other score leaves resId at 0.
		int score = mSettings.getLevelScore(levelName);
        int resId=0;

        switch (score)
        {
            case 0:
                resId=R.drawable.stars_0;
                break;
                case 1:
                    resId=R.drawable.stars_1;
                    break;
                case 2:
                    resId=R.drawable.stars_2;
                    break;
                case 3:
                    resId=R.drawable.stars_3;
                    break;
                case 4:
                    resId=R.drawable.stars_4;
                    break;
        }
		scoreView.setImageResource(resId);


	}

	private void setupLevels()
	{
		// start by removing all views
		mScrollview.removeAllViews();
		
		// our level parser
		LevelLoader levelL = new LevelLoader(getApplicationContext());
		// The last argument depends on LocalConfig.isFreeVersion, so the level filter differs
		// between free and paid builds.
		mLevels = levelL.findCompatibleLevels(this, "singleplayer", LocalConfig.isFreeVersion ? "" : "paid");
		setupScrollView(mLevels);
	}

	private void setupScrollView(List<LevelLoader.Level> levels)
	{
		// Inflater to use for level views
		LayoutInflater mInflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = new LinearLayout(getApplicationContext());
		// Create a horizontal LinearLayout, where the level widgets will be
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setGravity(Gravity.CENTER);
		
		for (LevelLoader.Level level : levels)
		{
			// This is called once per level, each time with the whole list and that level's id.
			EnjoyitPighunterTankPro.setLevelList(levels, level.getId());
		}
		
		for (LevelLoader.Level l : levels)
		{
			View levelView = mInflater.inflate(R.layout.level_item2, null);

			// If several levels have practice difficulty, the last one in the list is the one
			// kept.
			if (l.getDifficulty() == AiTank.DIFFICULTY_PRACTICE)
			{
				mPraticeLevel = l;
			}

			// get the name of the level
			TextView name = (TextView) levelView.findViewById(R.id.level_name);
			name.setText(l.getName());
			name.setTypeface(charis);
			adjustForAd(name);

			// get the level preview image
			ImageView preview = (ImageView) levelView
					.findViewById(R.id.level_preview);
			// The locked check runs only when a preview exists; a level without a preview shows
			// no_preview even when it is locked.
			Bitmap previewBitmap = l.getLevelPreview();
			if (previewBitmap != null)
			{
				if (EnjoyitPighunterTankPro.isLocked(this, l.getId()))
				{
					preview.setImageResource(dy.android.at.pighunter.hzlr.xudx.R.drawable.locked_preview);
				}
				else
				{
					preview.setImageBitmap(previewBitmap);
				}
			}
			else
			{
				preview.setImageResource(R.drawable.no_preview);
			}

			// get the frame for the level view
			ImageView frame = (ImageView) levelView
					.findViewById(R.id.level_frame);
			int diff = l.getDifficulty();
			// Locked levels are forced to the value 667 so the switch below picks the
			// not-available frame whatever their real difficulty. For example, a locked hard level
			// gets level_frame_not_available_selector and the tag "locked" instead of its id.
			if (EnjoyitPighunterTankPro.isLocked(this, l.getId()))
			{
				diff = 667;
			}
			switch (diff)
			{
				case AiTank.DIFFICULTY_EASY:
					frame.setImageResource(R.drawable.level_frame_easy_selector);
					frame.setTag(l.getId());

					break;
				case AiTank.DIFFICULTY_HARD:
					frame.setImageResource(R.drawable.level_frame_hard_selector);
					frame.setTag(l.getId());
					break;
				case AiTank.DIFFICULTY_MEDIUM:
					frame.setImageResource(R.drawable.level_frame_medium_selector);
					frame.setTag(l.getId());
					break;
				case 667:
					frame.setImageResource(R.drawable.level_frame_not_available_selector);
					frame.setTag("locked");
					break;
				case AiTank.DIFFICULTY_PRACTICE:
					frame.setImageResource(R.drawable.level_frame_practice_selector);
					frame.setTag(l.getId());
					break;
				default:
					// Unknown difficulties keep the layout's default frame image but still get
					// their id, so they stay playable.
					frame.setTag(l.getId());
					break;
			}
			// A second, keyed tag carries the level name so onResume can look up the score to
			// redraw; the plain tag keeps the id or "locked" for onClick.
			frame.setTag(R.id.level_score, l.getName());
			frame.setOnClickListener(this);
			ImageView scoreView = (ImageView) levelView
					.findViewById(R.id.level_score);
			scoreView.setVisibility(View.VISIBLE);
			
			setScoreOnView(l.getName(), scoreView);

			layout.addView(levelView);
		}

		// to get before used
		mInflater.inflate(R.layout.level_item2, null);

		mScrollview.addView(layout);
	}

	/**
	 * The name's layout params must be RelativeLayout.LayoutParams. When ads are shown, the
	 * negative top margin lifts the name by 55 pixels.
	 */
	private void adjustForAd(TextView name)
	{
		if (LocalConfig.showAds)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) name
					.getLayoutParams();
			lp.topMargin = -55;
			name.setLayoutParams(lp);
		}
	}

	private View createGetMarketFrame(View marketView)
	{
		ImageView frame = (ImageView) marketView.findViewById(R.id.level_frame);
		TextView name = (TextView) marketView.findViewById(R.id.level_name);
		name.setTypeface(charis);
		if (LocalConfig.isFreeVersion)
		{
			frame.setImageResource(R.drawable.level_frame_market_selector);
			frame.setTag("market");
			frame.setOnClickListener(this);
			name.setText("Get full version");
			adjustForAd(name);
		}
		else
		{
			frame.setImageResource(R.drawable.level_frame_market_soon);
			frame.setTag("soon");
			frame.setOnClickListener(this);
		}

		return marketView;
	}

	private void startGame(int id)
	{
		Intent startGameIntent = new Intent(this,
				SPGameActivity.class);
		startGameIntent.putExtra("level_id", id);
		startActivity(startGameIntent);
		// remove transition
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.transinright, R.anim.transoutright);
	}

	@Override
	public void onClick(View v)
	{
		// one of the level frames

		if (v.getTag().equals("market"))
		{
			mSelectedView = null;
		}
		else if (v.getTag().equals("soon"))
		{
			mSelectedView = null;
			//"coming soon" in paid version
			Toast.makeText(this, "谢谢您喜欢我们的游戏", Toast.LENGTH_SHORT).show();
		}else if(v.getTag().equals("locked"))
		{
			mSelectedView = null;
			Toast.makeText(this, "请先完成前面关卡的挑战。祝你游戏愉快！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The remaining frames carry the level id as an Integer tag, so the string comparisons
			// above fail for them and this cast succeeds.
			int levelId = ((Number) v.getTag()).intValue();
			// The game starts, and the frame is remembered, only when isStartBuyLevel returns
			// false; otherwise mSelectedView keeps its previous value.
			if (!EnjoyitPighunterTankPro.isStartBuyLevel(this, levelId))
			{
				startGame(levelId);
				mSelectedView = v;
			}
		}
		// This disables the remembered frame so it cannot be tapped twice while the game launches;
		// for market, soon and locked taps mSelectedView is null and nothing happens.
		setFramePressed(true);
	}

	/**
	 * The selected frame is enabled when isPressed is false and disabled when it is true; its
	 * pressed state is cleared either way.
	 */
	private void setFramePressed(boolean isPressed)
	{
		if (mSelectedView != null)
		{
			ImageView frame = (ImageView) this.mSelectedView.findViewById(R.id.level_frame);
			frame.setEnabled(!isPressed);
			frame.setPressed(false);
		}
	}
	
	/**
	 * Rebuilds the whole tile row the same way onResume does.
	 */
	public void reloadLevel()
	{
		setupLevels();
	}

	public void unlockAllLevelClick(View v)
	{
	}

}
