/*
 * Runs one billing request behind a transparent, full-screen activity and reports the result
 * through an IPayCallback. checkPayCmcc checks its arguments and refuses while a payment is
 * pending or already recorded. It then stores the pay code, name and callback in static fields and
 * starts the activity. onCreate calls GameInterface.doBilling. Each billing callback sets the
 * static status and finishes, and onDestroy passes the result to the callback and resets the
 * status to E_INIT. That static status works as a one-at-a-time lock shared by every instance.
 */
package df.util.enjoyad.dianxin_cmcc_liantong_pay.demo_pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.emagsoftware.gamebilling.api.GameInterface;

import df.util.Util;
import df.util.android.LogUtil;
import df.util.android.PreferenceUtil;
import df.util.enjoyad.dianxin_cmcc_liantong_pay.EPayChannel;
import df.util.enjoyad.dianxin_cmcc_liantong_pay.EPayStatus;
import df.util.enjoyad.dianxin_cmcc_liantong_pay.IPayCallback;
import df.util.type.StringUtil;

//应该是每个平台支付时的界面.
public class BackupPayActivity extends Activity {
	private static final boolean IS_TEST = false;
	public static final String TAG = Util.toTAG(BackupPayActivity.class);
	private static final String KEY_PAY_FILE = "dy.game.inform710";//记录是否支付号码
	/**
	 * Key for the payment record: the pay code itself, or the pay code plus a timestamp when the
	 * purchase is repeatable.
	 */
	private static String mPayName = null;
	private static String mPayCode = null;
	private static IPayCallback mPayResultCallBack = null;
	/**
	 * E_INIT means idle and E_PAYING means the billing screen is up. A billing callback then sets
	 * the result, which onDestroy reads and turns back into E_INIT.
	 */
	private static EPayStatus mPayStatus = EPayStatus.E_INIT;
	private static boolean mRepeatPay = false;
	private Button mPayBtn = null; //隐藏的按钮

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// requestWindowFeature must run before setContentView further down, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		RelativeLayout.LayoutParams parames = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		parames.addRule(RelativeLayout.CENTER_IN_PARENT);
		parames.setMargins(0, 0, 0, 0);
		mPayBtn = new Button(this);
		mPayBtn.setTextSize(30);
		mPayBtn.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout lay = new RelativeLayout(this);
		lay.setBackgroundColor(Color.TRANSPARENT);
		lay.addView(mPayBtn, parames);
		setContentView(lay);

		// Billing starts at once, using the pay code and repeat flag that checkPayCmcc stored.
		payFunction(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mPayResultCallBack is only set by checkPayCmcc, so this activity must be started through
		// that method. If the status is still E_PAYING here, no billing callback arrived: only a
		// log line is written, though onFinish still runs.
		if (EPayStatus.E_SUCCESS == mPayStatus) {
			mPayResultCallBack.onSuccess(mPayName);
		} else if (EPayStatus.E_FAIL == mPayStatus) {
			mPayResultCallBack.onFail(mPayStatus, mPayName);
		} else if (EPayStatus.E_CANCEL == mPayStatus) {
			mPayResultCallBack.onCancel(mPayName);
		} else {
			Log.e(TAG, "onDestroy mPayName " + mPayName);
		}
		mPayResultCallBack.onFinish(mPayStatus, mPayName);
		// Resetting releases the lock, so checkPayCmcc stops answering E_PAYING.
		mPayStatus = EPayStatus.E_INIT;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and both volume keys are consumed, so Back cannot close the screen before billing
		// reports.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static boolean init(Activity act, EPayChannel payChannel) {
		return true;
	}

	public static boolean exit(Activity act) {
		return true;
	}

	private void payFunction(final Context ctx) {
		GameInterface.BillingCallback callback = new GameInterface.BillingCallback() {
			public void onBillingSuccess(String eventIndex) {
				LogUtil.i(TAG, new String[]{" onBillingSuccess "});
				PreferenceUtil.saveRecord(ctx, mPayName, true);
				// The status is set before finish(), so onDestroy, which runs afterwards, takes
				// the onSuccess branch.
				mPayStatus = EPayStatus.E_SUCCESS;
				finish();
			}

			public void onBillingFail(String eventIndex) {
				LogUtil.i(TAG, new String[]{" onBillingFail"});
				mPayStatus = EPayStatus.E_FAIL;
				finish();
			}

			public void onUserOperCancel(String eventIndex) {
				LogUtil.i(TAG, new String[]{" onUserOperCancel"});
				mPayStatus = EPayStatus.E_CANCEL;
				finish();
			}
		};
		GameInterface.doBilling(ctx, true, mRepeatPay, mPayCode, callback);
	}

	/**
	 * Returns E_PARAME_ERROR for a null activity or callback or an empty pay code. Returns
	 * E_PAYING while an earlier payment is unresolved and E_HAVE_PAID when already paid. Otherwise
	 * it launches the screen and returns E_PAYING.
	 */
	public static EPayStatus checkPayCmcc(Activity act, String payCode, boolean repeat, IPayCallback callBack) {
		if (null == act || StringUtil.empty(payCode) || null == callBack) {
			Log.e(TAG, "checkPayCmcc have paid");
			return EPayStatus.E_PARAME_ERROR;
		}
		if (EPayStatus.E_INIT != mPayStatus) {
			Log.e(TAG, "checkPayCmcc 有计费未完成");
			return EPayStatus.E_PAYING;
		}

		mPayCode = payCode; //记录计费和计费状态
		mRepeatPay = repeat;
		if (repeat) {
			// Example: pay code "001" with repeat set gives "001" followed by the current
			// millisecond count, so each repeat gets a fresh record key.
			mPayName = payCode + System.currentTimeMillis();
		} else {
			mPayName = payCode;
		}
		// Either source saying paid is enough to refuse a new payment.
		if (GameInterface.getActivateFlag(payCode) ||              //首先判断是否支付过
				PreferenceUtil.readRecord(act, KEY_PAY_FILE, mPayName, false)) {
			Log.e(TAG, "checkPayCmcc 已经支付过");
			return EPayStatus.E_HAVE_PAID;
		}
		mPayResultCallBack = callBack; //记录回调借口(支付的结果回复)
		// Setting E_PAYING before startActivity means a second call made before onCreate runs is
		// already refused.
		mPayStatus = EPayStatus.E_PAYING; //记录支付状态, 之后会在一个activity中保存并用于辨别是否计费成功
		act.startActivity(new Intent(act, BackupPayActivity.class));
		return mPayStatus;
	}
}
