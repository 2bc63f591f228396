/*
 * Base activity that wires an optional NFC wrapper into the activity lifecycle and shows an NFC
 * hint icon and info dialog. The wrapper is created in onCreate, forwarded onResume and onPause,
 * and released in onDestroy; every forward checks for null because no wrapper may exist. The icon
 * lookup happens in onStart, so a subclass must have set a content view containing nfc_icon by
 * then.
 */
package dy.android.at.pighunter.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.util.FontLoader;

public abstract class NfcEnabledActivity extends Activity {
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	protected static final int NFC_INFO=12341;
	
	protected Typeface thf;
	protected Typeface charis;
	
	protected NfcWrapper mNfcWrapper;
	
	private View.OnClickListener mNfcClick=new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(NFC_INFO);
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thf=FontLoader.getTitleFont(this);
		charis=FontLoader.getInfoTextFont(this);
		
		if (NfcCreator.isSupported()) {
			mNfcWrapper=NfcCreator.createWrapper(this);
			if (mNfcWrapper!=null)
				mNfcWrapper.onCreate();
		}
	}
	protected void onDestroy() {
		super.onDestroy();
		if (mNfcWrapper!=null) {
			mNfcWrapper.onDestroy();
			mNfcWrapper=null;
		}
	}
	protected void onStart() {
		super.onStart();
		if (mNfcWrapper!=null) {
			View v=findViewById(R.id.nfc_icon);
			if (v!=null) {
				// The icon appears only if the wrapper reports NFC usable, and is removed from
				// layout otherwise.
				v.setVisibility(mNfcWrapper.isActive()?View.VISIBLE:View.GONE);
				v.setOnClickListener(mNfcClick);
			}
		}
	}
	/**
	 * Through the managed dialog API the built dialog is kept per id, so this inflation normally
	 * runs once and later clicks reuse it.
	 */
	protected Dialog onCreateDialog(int id) {
		if(id==NFC_INFO){
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE); 
			View layout = inflater.inflate(R.layout.dialog_nfc_info, (ViewGroup)findViewById(R.id.dialog_layout_root));
			TextView yes=(TextView)layout.findViewById(R.id.dialog_show_tut_yes);
			yes.setTypeface(thf);
			yes.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v) {					
						dismissDialog(NFC_INFO);
					}
				});
			TextView title=(TextView)layout.findViewById(R.id.dialog_title);
			title.setTypeface(charis);
			title.setText("NFC is enabled, please hold your phones together to start a multiplayer game");

			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setView(layout);
			return builder.create();
		}else{
			return super.onCreateDialog(id);
		}
	}
	protected void onStop() {
		super.onStop();
	}
	protected void onResume() {
		super.onResume();
		if (mNfcWrapper!=null)
			mNfcWrapper.onResume();
	}
	protected void onPause() {
		super.onPause();
		if (mNfcWrapper!=null)
			mNfcWrapper.onPause();
	}
}
