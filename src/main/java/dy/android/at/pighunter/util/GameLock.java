package dy.android.at.pighunter.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock and condition shared between game threads.
 */
public class GameLock {

    public Lock lock = new ReentrantLock();
    /**
     * await and signal on this condition must be called while holding lock.
     */
    public Condition condition = lock.newCondition();
	
}
