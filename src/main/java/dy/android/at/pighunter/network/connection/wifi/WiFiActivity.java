/*
 * Screen for finding and joining a WiFi opponent. It creates a WiFi Connection whose Handler
 * messages drive every UI reaction, and lists discovered devices from the shared DeviceList.
 * onCreate and onResume start broadcasting and listening only when a connected WiFi network is
 * found; otherwise a dialog offers wireless settings or leaving. Tapping a row asks the Connection
 * to set up a link to that device, and a START_GAME message opens the multiplayer level.
 * mStartingGame decides whether onDestroy closes the connection or keeps it open for the next
 * screen.
 */
package dy.android.at.pighunter.network.connection.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dy.android.at.pighunter.MPLevelActivity;
import dy.android.at.pighunter.R;
import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.connection.Connection;
import dy.android.at.pighunter.network.connection.ConnectionManager;
import dy.android.at.pighunter.network.connection.Device;
import dy.android.at.pighunter.network.connection.DeviceList;
import dy.android.at.pighunter.util.FontLoader;

public class WiFiActivity extends Activity
{
	/**
	 * Dialog to dismiss when a connection attempt ends or the activity pauses; each use checks it
	 * for null first.
	 */
	private Dialog mDialog = null;
	private ListView mListView = null;
	private ProgressBar mProgress = null;
	/**
	 * Container of the search progress bar and text, null until the end of onCreate, hence the
	 * null checks in the handler.
	 */
	private View mProgressLayout;
	/**
	 * Kept open past onDestroy when a game is starting; otherwise closed there and set to null.
	 */
	private Connection mCon = null;

	/**
	 * Shared list from ConnectionManager that the adapter reads directly, so rows change on screen
	 * only after notifyDataSetChanged.
	 */
	private DeviceList mDeviceList = null;
	private DeviceListAdapter resultAdapter = null;

	private Handler mHandler = null;

	/**
	 * Set once by startGame so that repeated START_GAME messages launch the level only once;
	 * onDestroy also reads it to decide whether to close the connection.
	 */
	private boolean mStartingGame = false;
	/**
	 * When true, ensureWifiOn skips the network check and reports WiFi as on.
	 */
	private boolean mIsEmulator = false;

	/**
	 * Title font for the device rows; info font for the header and the progress text.
	 */
	private Typeface thf, charis;

	/**
	 * Dialog ids for showDialog and onCreateDialog; the listener classes remove these same two
	 * version ids.
	 */
	private static final int SHOW_TOO_LOW_GAME_VERSION = 3434;
	private static final int SHOW_OPPONENT_TOO_LOW_GAME_VERSION = 5434;

	private static final int START_WIFI_QUESTION = 454545;

	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.wifi );
		thf = FontLoader.getTitleFont(this);
		charis = FontLoader.getInfoTextFont(this);
		
		TextView wifiHeader = (TextView) findViewById(R.id.wifi_header);
		wifiHeader.setTypeface(charis);

		log( "Starting Wifi Activity" );
		log( "mIsEmulator is " + mIsEmulator );

		// Created on the main thread, so the messages that Connection sends here update views and
		// start activities on the UI thread.
		mHandler = new Handler()
		{
			public void handleMessage( Message msg )
			{
				super.handleMessage( msg );

				log( "Wifi activity: Handle message " + msg.what );
				switch ( msg.what )
				{
					case Connection.CONNECTION_FAILED: // could not connect
					{
						if ( mDialog != null )
						{
							mDialog.dismiss();
						}
						Toast.makeText( getApplicationContext(),
								"连接失败!",
								Toast.LENGTH_SHORT ).show();
						break;
					}
					case Connection.CONNECTION_LOST: // connection lost
					{
						Toast.makeText( getApplicationContext(),
								"Connection lost",
								Toast.LENGTH_SHORT ).show();
						break;
					}
					case Connection.START_GAME: // start game
					{
						startGame();
						break;
					}
					// The other device has connected, so this side answers by sending the
					// start-game message.
					case Connection.DEVICE_CONNECTED: // connection verification request
					{
						if ( mDialog != null )
						{
							mDialog.dismiss();
						}
						mCon.sendStartGame();
						break;
					}
					// Reply to this side's own request: only the waiting dialog is closed, and no
					// start message is sent from here.
					case Connection.GOT_CONNECTION: // connection verification reply
					{
						if ( mDialog != null )
						{
							mDialog.dismiss();
						}
						break;
					}
					case Connection.DEVICE_LIST_UPDATED: // device list changed
					{
						deviceListChanged();
						break;
					}
					case Connection.CONNECTION_TIMED_OUT: // timeout
					{
						if ( mDialog != null )
						{
							mDialog.dismiss();
						}
						Toast.makeText( getApplicationContext(),
								"Connection timed out..",
								Toast.LENGTH_SHORT ).show();
						break;
					}
					case Connection.NETWORK_ERROR: // network error
					{
						if ( mDialog != null )
						{
							mDialog.dismiss();
						}
						Toast.makeText( getApplicationContext(),
								"Network error",
								Toast.LENGTH_SHORT ).show();
						break;
					}
					case Connection.CONNECTION_CLOSED: // connection closed
					{
						Toast.makeText( getApplicationContext(),
								"Connection closed",
								Toast.LENGTH_SHORT ).show();
						break;
					}
					case Connection.START_SEARCHING: // show progress bar
					{
						if ( mProgressLayout != null )
						{
							mProgressLayout.setVisibility( View.VISIBLE );
						}
						break;
					}
					case Connection.STOPPED_SEARCHING: // hide progress bar
					{
						if ( mProgressLayout != null )
						{
							mProgressLayout.setVisibility( View.GONE );
						}

						break;
					}
				}
			}
		};

		// Sets up the manager instance before its static accessors are used; the return value is
		// not kept.
		ConnectionManager.getInstance( getApplicationContext() );
		mDeviceList = ConnectionManager.getDeviceList();

		// connection type 1: network
		mCon = ConnectionManager.createConnection( getApplicationContext(),
				Connection.WIFI,
				mHandler );

		// onResume repeats this check each time the screen returns, so broadcasting can start
		// after the user turns WiFi on.
		if ( ensureWifiOn() )
		{
			mCon.startBroadcasting();
			mCon.startListen();
		}

		mListView = (ListView) findViewById( R.id.WifiSearchResult );
		resultAdapter = new DeviceListAdapter( getApplicationContext() );
		mListView.setAdapter( resultAdapter );

		// The row position is the device index in mDeviceList, because the adapter maps positions
		// straight to devices.
		mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent,
					View view,
					int position, long id )
			{
				log( "On click: Connect to device" );
				connectToDevice( position );
			}
		} );

		mProgress = (ProgressBar) findViewById( R.id.wifi_progress_bar );
		mProgressLayout = findViewById( R.id.progress_layout );
		TextView progressText = (TextView) findViewById( R.id.wifi_progress_text );
		progressText.setTypeface(charis);

	}

	public void onBackPressed()
	{

		super.onBackPressed();
		// Slide-left transition for leaving the screen, the counterpart of the right-slide used in
		// startGame.
		overridePendingTransition( R.anim.transinleft, R.anim.transoutleft );

	}

	/**
	 * Row count and contents come from mDeviceList each time a row is bound; getItem and getItemId
	 * just return the position.
	 */
	private class DeviceListAdapter extends BaseAdapter
	{
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().
				getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		public DeviceListAdapter( Context c )
		{

		}

		public int getCount()
		{
			return mDeviceList.getNbrOfDevices();
		}

		public Object getItem( int position )
		{
			return position;
		}

		public long getItemId( int position )
		{
			return position;
		}

		public View getView( int position,
				View convertView, ViewGroup parent )
		{

			// Recycled rows are reused; a new row is inflated only when none is given.
			if ( convertView == null )
			{
				convertView = inflater.inflate( R.layout.listitem, null );
			}
			TextView device = (TextView) convertView.findViewById( R.id.device_name );
			device.setTypeface( thf );
			Device d = mDeviceList.getDevice( position );
			// setText resets the text on each bind, so the state suffixes appended below do not
			// pile up on recycled rows. Example: a connected device named X shows " - X
			// (Connected)".
			device.setText( " - " + d.getName() );

			// ARGB colour: alpha 0x50 (80 of 255, about 31%) over pure red, marking a version
			// mismatch. A recycled row of a matching device is cleared again.
			if ( d.getGameVersion() != LocalConfig.GAME_VERSION )
			{
				convertView.setBackgroundColor(Color.parseColor("#50ff0000"));
			}
			else
			{
				convertView.setBackgroundColor( Color.TRANSPARENT );
			}

			// state 11: connected, state 12: connecting
			if ( d.getState() == Device.CONNECTED )
			{
				device.append( " (Connected)" );
			}
			else
			if ( d.getState() == Device.CONNECTING )
			{
				device.append( " (Connecting...)" );
			}

			return convertView;
		}

	}

	/**
	 * Only the device's connection state decides whether setupConnection is called; the version
	 * values read here are not compared.
	 */
	private void connectToDevice( int pos )
	{
		Device d = mDeviceList.getDevice( pos );
		int gameVersion;
		int gameVersionCheck;

		gameVersion = d.getGameVersion();
		gameVersionCheck = LocalConfig.GAME_VERSION;

		if ( !d.isConnected() )
		{
			mCon.setupConnection( d );
		}
	}

	/**
	 * The body is empty, so every log call has no effect.
	 */
	private static void log( String s )
	{
	}

	/**
	 * synchronized and guarded by mStartingGame so the level opens only once. finish() closes this
	 * screen, and the transition is set right after startActivity and finish so that it applies to
	 * this switch.
	 */
	private synchronized void startGame()
	{
		if ( mStartingGame == false )
		{
			log( "Sending start game intent" );
			mStartingGame = true;

			Intent intent = new Intent( this,
					MPLevelActivity.class );
			startActivity( intent );
			finish();
			overridePendingTransition( R.anim.transinright, R.anim.transoutright);

		}
	}

	/**
	 * Only broadcasting is stopped here; onResume starts it again.
	 */
	public void onPause()
	{
		super.onPause();
		mCon.stopBroadcasting();
		if ( mDialog != null )
		{
			mDialog.dismiss();
		}
	}

	/**
	 * When a game is starting, the connection stays open and only broadcasting stops; otherwise it
	 * is closed and the reference dropped.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		if ( mStartingGame == false )
		{
			mCon.closeConnection();
			mCon = null;
			log( "onDestroy()" );
		}
		else
		{
			mCon.stopBroadcasting();
		}
	}

	public void onResume()
	{
		super.onResume();

		if ( ensureWifiOn() )
		{
			mCon.startBroadcasting();
			mCon.startListen();
		}
	}

	/**
	 * Called by the handler on DEVICE_LIST_UPDATED; the rows are redrawn from the current list
	 * contents.
	 */
	public void deviceListChanged()
	{
		resultAdapter.notifyDataSetChanged();

	}

	/**
	 * Returns true only for an active network that is WiFi and in CONNECTED state, or when
	 * mIsEmulator is set. Example: with mobile data active the type is not TYPE_WIFI, so the
	 * settings question is shown and false is returned.
	 */
	private boolean ensureWifiOn()
	{
		boolean wifiOn = true;

		if ( !mIsEmulator )
		{
			ConnectivityManager manager =
					(ConnectivityManager) getSystemService(
							Context.CONNECTIVITY_SERVICE );
			// With no active network this returns null, which the first test covers.
			NetworkInfo network = manager.getActiveNetworkInfo();
			if ( network != null &&
					network.getType() == ConnectivityManager.TYPE_WIFI &&
					network.getState() == NetworkInfo.State.CONNECTED )
			{
				log( "Wifi is on and connected to: " + network.toString() );
			}
			else
			{
				showDialog( START_WIFI_QUESTION );

				wifiOn = false;
			}
		}

		return wifiOn;
	}

	/**
	 * Each of the three ids builds the same WiFi settings question; any other id yields null.
	 */
	protected Dialog onCreateDialog( int id )
	{

		AlertDialog.Builder builder;
		Dialog d = null;
		switch ( id )
		{
			case SHOW_TOO_LOW_GAME_VERSION:
			case SHOW_OPPONENT_TOO_LOW_GAME_VERSION:
			case START_WIFI_QUESTION:
				builder = new AlertDialog.Builder( this );

				// The positive button opens the system wireless settings, and onResume checks WiFi
				// again on return. For the negative button, cancel() also fires the cancel
				// listener below.
				builder.setMessage( "您的手机无法连接到WIFI网络。请检查网络配置" )
						.setPositiveButton( "去网络配置界面", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int id )
					{
						log( "Wifi is off or not connected" );
						Intent intent = new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS );
						startActivity( intent );
					}
				} )
						.setNegativeButton( "返回", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int id )
					{
						dialog.cancel();
						onBackPressed();
					}
				} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Removing the managed dialog makes the next showDialog build a fresh one;
						// the screen is then left.
						if ( dialog != null )
							removeDialog( START_WIFI_QUESTION );
						onBackPressed();
					}
				} );
				d = builder.create();
				break;

			default:
				break;
		}

		return d;

	}
}
