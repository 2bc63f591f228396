/*
 * Shows a splash logo on a fixed schedule and then hands over to the game's main activity.
 * onCreate queues three delayed messages on one Handler: the logo fades in at 500 ms, fades out at
 * 2000 ms, and at 2300 ms the activity finishes and launches ProTanks. onDestroy clears that
 * queue.
 */
package dy.android.at.pighunter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import df.util.enjoyad.universal.EnjoyitUniversalMenu;

public class BlackneonActivity extends Activity {

	private static final int SHOW_BLACKNEON = 34542;
	private static final int FADE_OUT = 89542;
	private static final int START_GAME = 39342;
	
	private ImageView mLogo;
	
	private Animation mFadeIn;
	private Animation mFadeOut;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EnjoyitUniversalMenu.screenLightOn(this);
		
		setContentView(R.layout.blackneon);
		
		mFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in2);
		mFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out2);
		
		mLogo = (ImageView) findViewById(R.id.bn_logo);
		
		// Each delay counts from this point in onCreate, not from the previous message, so
		// changing one timing does not shift the others.
		Message msg = mHandler.obtainMessage(SHOW_BLACKNEON);
		mHandler.sendMessageDelayed(msg, 500);
		
		msg = mHandler.obtainMessage(FADE_OUT);
		mHandler.sendMessageDelayed(msg, 2000);

		msg = mHandler.obtainMessage(START_GAME);
		mHandler.sendMessageDelayed(msg, 2300);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash early drops the queued messages, so the game does not start after it.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_BLACKNEON:
				mLogo.setVisibility(View.VISIBLE);
				mLogo.startAnimation(mFadeIn);
				break;
			case FADE_OUT:
				mLogo.setVisibility(View.GONE);
				mLogo.startAnimation(mFadeOut);
				break;
			case START_GAME:
				// Finishing before starting ProTanks takes the splash off the back stack, so Back
				// from the game does not return here.
				finish();
				Intent intent = new Intent(BlackneonActivity.this, ProTanks.class);
				startActivity(intent);
				overridePendingTransition(R.anim.transinleft, R.anim.fade_out_slow);
				break;
			}
		}
		
	};
	
}
