/*
 * Reads and writes the game's settings, statistics and level scores in one SharedPreferences file,
 * and keeps a SQLite table mapping remote device addresses to player names. Sound state is not in
 * that file but goes through an external helper that takes the context. The seed and master flag
 * are static, so all instances share them; they decide which of two networked players leads, each
 * side sending its seed in its info packet and comparing it with the other's. After kill, the
 * sound and database methods have no context to work with.
 */
package dy.android.at.pighunter.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import df.util.enjoysrc.pighunter_tank.EnjoyitPighunterTankPro;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.network.protocol.PlayerInfoPacket;
import dy.android.at.pighunter.util.Log;

public class PTSettings {
	/**
	 * Preferences file name; the keys below and every level name share it as one key space.
	 */
	private static final String PREFS = "Protanks";

	private static final String PLAYER_NAME = "player_name";
	private static final String SOUND_MODE = "sound_mode";
	private static final String VIBRATION_MODE = "vibration_mode";
	private static final String MULTITOUCH_MODE = "multitouch_mode";
	private static final String LEVELS_TO_DOWNLOAD = "levels_to_download";
	
	private static final String GAMES_WON = "games_won";
	private static final String GAMES_LOST = "games_lost";
	private static final String GAMES_PLAYED = "games_played";
	
	private static final String PIRACY_MODE = "piracy_mode";
	private static final String SHOW_TUTORIAL= "show_tutorial";	

	/**
	 * Zero means no seed yet; getMySeed draws one lazily.
	 */
	private static int sSeed = 0;
	/**
	 * Result of the last isMaster call, kept for getIsMaster.
	 */
	private static boolean sIsMaster = false;
	

	private Context mContext;
    private SharedPreferences mSettings = null;
    private static final boolean DEBUG=true;
    private static final String LOG_TAG = PTSettings.class.getSimpleName();
   
 	public PTSettings (Context c) {
		mContext = c;
		mSettings = mContext.getSharedPreferences(PREFS, 0);
    	if (mSettings == null) {
    		throw new IllegalArgumentException("PTSettings was unable to get shared preferences.");
    	}
	}
 	
 	private static void log(String s){
		if(DEBUG)Log.v(s);
	}
   
 	public void kill() {
 		mContext = null;
 	}
 	
	public void setPlayerName(String s) {
		Editor e = mSettings.edit();
		e.putString(PLAYER_NAME, s);
		e.commit();
	}
	
	public String getPlayerName() {		
		// The default is not stored, so until a name is set each call may return a different one,
		// from Player-0 to Player-99.
		return mSettings.getString(PLAYER_NAME, "Player-" + (int)(Math.random()*100));
	}
	
	public void setSoundIsEnabled(boolean soundOn) {
		EnjoyitPighunterTankPro.setSound(mContext, soundOn);
	}
	
	public void toggleSound() {
		if (soundIsEnabled())
			setSoundIsEnabled(false);
		else
			setSoundIsEnabled(true);
	}
	
	public void setMultitouchEnabled(boolean enabled) {
		// Below API 8 the stored value is forced to false whatever is passed, matching the default
		// in multitouchIsEnabled.
		if (Build.VERSION.SDK_INT >= 8) {
			Editor e = mSettings.edit();
			e.putBoolean(MULTITOUCH_MODE, enabled);
			e.commit();
		}else {
			Editor e = mSettings.edit();
			e.putBoolean(MULTITOUCH_MODE, false);
			e.commit();
		}
	}
	
	public boolean soundIsEnabled() {
		return EnjoyitPighunterTankPro.getSound(mContext);
	}
	
	public boolean vibrationIsEnabled() {
		return mSettings.getBoolean(VIBRATION_MODE, true);
	}
	
	public boolean multitouchIsEnabled() {
		// With no stored value this defaults to on for API 8 and later and off below.
		return mSettings.getBoolean(MULTITOUCH_MODE, Build.VERSION.SDK_INT >= 8);
	}
	
	public void setVibrationOn(boolean vibrationOn) {
		Editor e = mSettings.edit();
		e.putBoolean(VIBRATION_MODE, vibrationOn);
		e.commit();
	}

	public void toggleVibration() {
		if (vibrationIsEnabled())
			setVibrationOn(false);
		else
			setVibrationOn(true);
	}
	
	public boolean isLevelsAvailableAtMarket() {
		return mSettings.getBoolean(LEVELS_TO_DOWNLOAD, false);
	}
	
	public int getMySeed() {
		// If the random draw itself yields 0, the next call draws again, so the value is not fixed
		// until nonzero.
		if (sSeed == 0)
			generateNewSeed();

		return sSeed;
	}

	public static void generateNewSeed() {
		// Gives 0 to Integer.MAX_VALUE - 1, since Math.random is below 1.
		sSeed = (int)(Integer.MAX_VALUE*Math.random());
	}

	public static boolean isMaster(int remoteSeed) {
		// Strictly greater wins: with local 500 and remote 300 this side is master and the other
		// side computes false; equal seeds make both sides false.
		sIsMaster = sSeed > remoteSeed;
		return sIsMaster;
	}
	public boolean getIsMaster(){
		return sIsMaster;
	}
	public int getGamesWon() {
		return mSettings.getInt(GAMES_WON, 0);
	}
	public int getGamesLost() {
		return mSettings.getInt(GAMES_LOST, 0);
	}
	
	public int getGamesPlayed() {
		return mSettings.getInt(GAMES_PLAYED, 0);
	}
	
	public int getGamesPlayer() {
		return mSettings.getInt(GAMES_PLAYED, 0);
	}
	
	public boolean showTutorial() {
		mSettings.getBoolean(SHOW_TUTORIAL, true);
		return false;
	}
	
	public void setShowTutorial(boolean show) {
		Editor e = mSettings.edit();
		e.putBoolean(SHOW_TUTORIAL, show);
		e.commit();
	}
	
	private void incrementGamesPlayed() {
		int gamesPlayed = getGamesPlayed() + 1;
		Editor e = mSettings.edit();
		e.putInt(GAMES_PLAYED, gamesPlayed);
		e.commit();
	}
	
	public void incrementGamesWon() {
		int gamesWon = getGamesWon() + 1;
		Editor e = mSettings.edit();
		e.putInt(GAMES_WON, gamesWon);
		e.commit();
		// Games played is bumped after every win or loss, so it equals won plus lost when only
		// these methods change the counters.
		incrementGamesPlayed();
	}
	
	public void incrementGamesLost() {
		int gamesLost = getGamesLost() + 1;
		Editor e = mSettings.edit();
		e.putInt(GAMES_LOST, gamesLost);
		e.commit();
		incrementGamesPlayed();
	}
	
	public boolean getPiracyMode() {
		return mSettings.getBoolean(PIRACY_MODE, false);
	}
	
	public void setPiracyMode(boolean mode) {
		Editor e = mSettings.edit();
		e.putBoolean(PIRACY_MODE, mode);
		// apply writes to disk in the background, unlike the synchronous commit used elsewhere.
		e.apply();
	}
	
	public void saveLevelScore(String levelName, int score) {
		int previousScore = getLevelScore(levelName);
		// Keeps the best score: with 120 stored, 90 leaves it and 150 replaces it; an unseen level
		// reads as 0, so only positive scores get saved.
		if(score > previousScore) {
			Editor e = mSettings.edit();
			e.putInt(levelName, score);
			e.commit();
		}
	}
	
	public int getLevelScore(String levelName) {
		return mSettings.getInt(levelName, 0);
	}
	
	public PlayerInfoPacket getMyInfoPacket(){
		PlayerInfoPacket info=new PlayerInfoPacket();
		info.playerName=getPlayerName();
		info.gameVersion=LocalConfig.GAME_VERSION;
		info.seed=getMySeed();
		return info;
	}
	
	public String getRemotePlayerNameFromAddress(String address){
		String playerName = "";	
		
		// A fresh helper and connection are opened per call and closed before returning.
		PTDatabase PTdb = new PTDatabase(mContext);
		SQLiteDatabase db = PTdb.getReadableDatabase();
		Cursor res = getRemotePlayerNameFromAddressCursor(db, address);
		
		// Column 1 is name, per the table's column order; no match or several matches give an
		// empty string.
		if(res.getCount() == 1){
			playerName = res.getString(1);
		}
		res.close();
		db.close();
		return playerName;
	}
	
	private Cursor getRemotePlayerNameFromAddressCursor(SQLiteDatabase db, String address){
		Cursor res = db.rawQuery( "SELECT * FROM remote_players WHERE address  = ?", new String[] { address } );
		res.moveToFirst();
		return res;
	}
	
	public void setRemotePlayerName(String name, String address){
		
		PTDatabase PTdb = new PTDatabase(mContext);
		SQLiteDatabase db = PTdb.getWritableDatabase();
		Cursor res = getRemotePlayerNameFromAddressCursor(db, address);
		
		if(res.getCount() > 0){
			String storedName = res.getString(1);
			// The stored name is overwritten only when it differs; an unknown address gets a new
			// row.
			if(!storedName.equals(name)){
				ContentValues values = new ContentValues();
				values.put("address", address);
				values.put("name", name);
				db.update("remote_players", values,	"address=?", new String[] { address }); // Only update if name is different.
			}
			
		}else{
			ContentValues values = new ContentValues();
			values.put("address", address);
			values.put("name", name);
			db.insert("remote_players", "error", values);
			
		}
		
		
		res.close();
		db.close();
	}
	
	/**
	 * Database for storing player names.
	 * 	
	 */
	
	private static class PTDatabase extends SQLiteOpenHelper{

		private static final String DATABASE_NAME = "protanks.db";
		private static final int DATABASE_VERSION = 1;
		
		private static final String ADDRESS = "address";
		private static final String NAME = "name";
		
		/**
		 * Two text columns, address then name, with no key, so one row per address holds only
		 * because setRemotePlayerName updates before it inserts.
		 */
		private static final String REMOTEPLAYERS_TABLE_CREATE =
		                "CREATE TABLE remote_players (" + ADDRESS + " TEXT, " +
		                NAME + " TEXT);";
		
		public final static String REMOTEPLAYERS_TABLE_NAME = "remote_players";
		

		public PTDatabase(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			log("onCreate, creating db.");
			db.execSQL(REMOTEPLAYERS_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
