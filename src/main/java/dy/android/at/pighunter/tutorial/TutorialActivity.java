/*
 * Shows a three-step tutorial whose step drives everything else. Each step sets `step`, the
 * arrows, the play button, the caption and which animation is current. `onClick` picks the next
 * step from the arrow pressed and the current step. `cleanUp` stops and frees the old animation
 * before `refreshAnimation` loads the new one. The play button starts `SPLevelActivity` with a
 * training flag and closes the tutorial.
 */
package dy.android.at.pighunter.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import df.util.enjoyad.universal.EnjoyitUniversalMenu;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.SPLevelActivity;
import dy.android.at.pighunter.util.FontLoader;

/**
 * Simple activity class for showing the tutorial.
 */
public class TutorialActivity extends Activity implements View.OnClickListener {
	
	private TextView mLeftArrow, mRightArrow, mPlayBtn;
	
	private ImageView mHolder;;
	private TextView mDescr;
	
	/**
	 * Drawable resource id picked by the show methods and loaded only by `refreshAnimation`; it
	 * stays -1 until `onCreate` calls `showIntro`.
	 */
	private int mCurrentAnimation = -1;
	
	private Typeface thf;
	private Typeface charis;
	
	// Which step are we currently at
	private int step = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keep screen with litened as long as we are open.
        EnjoyitUniversalMenu.screenLightOn(this);

        setContentView(R.layout.tutorial_main);
        
        thf = FontLoader.getTitleFont(this);
        charis = FontLoader.getInfoTextFont(this);
        
        mDescr = (TextView)findViewById(R.id.tutorial_description);
        mDescr.setTypeface(charis);
        mHolder = (ImageView)findViewById(R.id.tutorial_image_holder);
        mLeftArrow = (TextView)findViewById(R.id.tutorial_left_arrow);
        mLeftArrow.setOnClickListener(this);
        mLeftArrow.setTypeface(thf);
        mRightArrow = (TextView)findViewById(R.id.tutorial_right_arrow);
        mRightArrow.setOnClickListener(this);
        mRightArrow.setTypeface(thf);
        mPlayBtn = (TextView)findViewById(R.id.tutorial_play_btn);
        mPlayBtn.setTypeface(thf);
        mPlayBtn.setOnClickListener(this);
        
        // Only the step state is set here; the first animation is loaded and started in
        // `onWindowFocusChanged` once the window gains focus.
        showIntro();
    }

	/**
	 * Suppress back button
	 */
	@Override
	public void onBackPressed() {
		// Back does nothing, so the tutorial ends through the play button or through `onPause`,
		// which finishes it.
		;
	}

	@Override
	public void onClick(View v) {
		// The step and the arrow pick the next step: left at step 0 or 1 gives intro, and right at
		// step 1 or 2 gives aim. The rest, right at step 0 or left at step 2, gives move tank.
		if (v == mLeftArrow && 2 != step) {
			// `cleanUp` runs before the next `refreshAnimation` replaces the drawable, so the
			// outgoing frames are still reachable to recycle.
			cleanUp();
			showIntro();
			refreshAnimation();
		} else if (v == mRightArrow && 0 != step) {
			cleanUp();
			showAim();
			refreshAnimation();
		} else if (v == mLeftArrow || v == mRightArrow) {
			cleanUp();
			showMoveTank();
			refreshAnimation();
		} else if (v == mPlayBtn) {
			cleanUp();
			Intent i = new Intent(this, SPLevelActivity.class);
			// Boolean extra under the exact key "startTraning".
			i.putExtra("startTraning", true);
			startActivity(i);
			overridePendingTransition(R.anim.transinleft, R.anim.transoutleft);
			this.finish();				
		}
	}
	
	/**
	 * Recycle bitmaps
	 */
	private void cleanUp() {
		mHolder.setVisibility(View.GONE);
		// The cast needs a drawable already set by `refreshAnimation`. Recycled frames cannot be
		// drawn again, so the holder is hidden above first.
		AnimationDrawable a = (AnimationDrawable)mHolder.getDrawable();
		a.stop();
		for (int i = 0; i < a.getNumberOfFrames(); i++) {
			BitmapDrawable bd = (BitmapDrawable)a.getFrame(i);
			bd.getBitmap().recycle();
		}
	}
	
	/**
	 * Show the intro animation
	 */
	private void showIntro() {
		step = 0;
		mCurrentAnimation = dy.android.at.pighunter.hzlr.xudx.R.drawable.tutorial_intro_animation;
		mRightArrow.setVisibility(View.VISIBLE);
		mLeftArrow.setVisibility(View.INVISIBLE);
		mPlayBtn.setVisibility(View.INVISIBLE);
		mDescr.setText("");		
	}
	
	/**
	 * Show how to move tank
	 */
	private void showMoveTank() {
		step = 1;
		mCurrentAnimation = R.drawable.tutorial_move_animation;
		mRightArrow.setVisibility(View.VISIBLE);
		mLeftArrow.setVisibility(View.VISIBLE);
		mPlayBtn.setVisibility(View.INVISIBLE);
		mDescr.setText("拖动坦克，让它顺着您所绘制的路线移动");
	}
	
	/**
	 * Show how to aim and attack
	 */
	private void showAim() {
		step = 2;
		mCurrentAnimation = R.drawable.tutorial_aim_animation;
		mRightArrow.setVisibility(View.INVISIBLE);
		mLeftArrow.setVisibility(View.VISIBLE);
		mPlayBtn.setVisibility(View.VISIBLE);
		mDescr.setText("点击目标一次，再次点击进行攻击。");
	}
	
	/**
	 * Triggers the refresh of AnimationDrawable.
	 */
	private void refreshAnimation() {
		// Builds the current step's animation from `mCurrentAnimation`, starts it and only then
		// makes the holder visible.
		mHolder.setImageResource(mCurrentAnimation);		
		AnimationDrawable a = (AnimationDrawable)mHolder.getDrawable();
		a.start();		
		mHolder.setVisibility(View.VISIBLE);		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus reloads and restarts the current step's animation.
		if (hasFocus) {
			refreshAnimation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Finish and release the animation
		this.finish();
		// After `finish`, the running animation is stopped and the image cleared.
		AnimationDrawable a = (AnimationDrawable)mHolder.getDrawable();
		a.stop();
		mHolder.setImageBitmap(null);		
	}

}
