/*
 * Holds a finished game's lives and local shot count for the UI. The one-argument form leaves the
 * remote life and shots at 0. Ties go to REMOTE; for example, 2 against 2 returns REMOTE.
 */
package dy.android.at.pighunter.game;

import android.util.Pair;

public class GameResult {

	private int mLocal;
	private int mRemote;
	private int mLocalShotsFired;
	
	public static int LOCAL = 1, REMOTE = 2;
	
	public GameResult(int localScore, int remoteScore, int localShotsFired) {
		mLocal = localScore;
		mRemote = remoteScore;
		mLocalShotsFired = localShotsFired;
	}
	
	public GameResult(int localScore) {
		mLocal = localScore;
	}
	
	
	public Pair<Integer,Integer> getScores() {
		return Pair.create(mLocal, mRemote);
	}

	public int getWinner() {
		return mLocal > mRemote ? LOCAL : REMOTE;
	}

	public int getNbrOfLocalShotsFired() {
		return mLocalShotsFired;
	}
}
