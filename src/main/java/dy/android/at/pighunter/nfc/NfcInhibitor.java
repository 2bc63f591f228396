/*
 * Stops NFC tag discoveries from reaching other apps while the host activity is in front by
 * capturing them with foreground dispatch. The inner helper is built only on API 14 and later;
 * below that start, stop and destroy do nothing and shouldInhibit still just compares the action.
 * Call start while resumed, stop before pausing, and destroy last.
 */
package dy.android.at.pighunter.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;

/**
 * This class disable NFC.
 */
public class NfcInhibitor {
	private static final String ACTION_INHIBIT="dy.android.at.pighunter.nfc.ACTION_INHIBIT";
	private Internal mInternal;
	
	@TargetApi(14)
	private static class Internal {			
		private Activity mActivity;
		private NfcAdapter mAdapter;
		
		public Internal(Activity activity) {
			mActivity=activity;
			mAdapter=NfcAdapter.getDefaultAdapter(activity);
		}
		
		public void start() {
			if (mAdapter!=null && mAdapter.isEnabled()) {
				// Route all tag discoveries back to this activity as ACTION_INHIBIT
				PendingIntent pi=PendingIntent.getActivity(mActivity, 0, new Intent(ACTION_INHIBIT), 0);
				mAdapter.enableForegroundDispatch(mActivity, pi, null, null);
			}
		}
		
		public void stop() {
			if (mAdapter!=null && mAdapter.isEnabled()) {
				mAdapter.disableForegroundDispatch(mActivity);
			}
		}
		
		public void destroy() {
			mActivity=null;
			mAdapter=null;
		}
	}
	
	public NfcInhibitor(Activity activity) {
		if (Build.VERSION.SDK_INT>=14)
			mInternal=new Internal(activity);
	}
	
	public void start() {
		if (mInternal!=null) mInternal.start();		
	}
	
	public void stop() {
		if (mInternal!=null) mInternal.stop();
	}
	
	public void destroy() {
		if (mInternal!=null) mInternal.destroy();
	}
	
	/**
	 * Lets the host spot intents produced by the capture so it can ignore them; an intent with no
	 * action gives false.
	 */
	public boolean shouldInhibit(Intent intent) {
		return ACTION_INHIBIT.equals(intent.getAction());
	}
}
