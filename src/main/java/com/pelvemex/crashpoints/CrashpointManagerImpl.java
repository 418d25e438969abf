/*
 * Holds named test hooks in three maps: crash counts, delay times in milliseconds and exception
 * class names. It acts on them when instrumented code calls debugPoint or exceptionPoint with a
 * matching name. Setters and clear methods change the maps under stateLock and then copy each
 * map's size into a volatile counter. That lets debugPoint and getDelayPoint check the counters
 * without taking the lock and return early when nothing is set. One shared instance is created
 * lazily by getInstance, and reset empties all points between tests.
 */
package com.pelvemex.crashpoints;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CrashpointManagerImpl implements CrashpointManager {

	protected static Logger logger = Logger.getLogger("crashpoints");

	private static CrashpointManager instance;

	// count of crash points.
	protected volatile int numCrashPoints;

	// count of delay points.
	protected volatile int numDelayPoints;

	// count of exception points.
	protected volatile int numExcPoints;

	// local lock that is used to manage/guard all the points set by a test
	protected final Object stateLock = new Object();

	/**
	 * Values count the remaining hits before a crash; delayPoints values are sleep times in
	 * milliseconds, and exceptionPoints values are class names that throwException loads by
	 * reflection.
	 */
	protected HashMap<String, Integer> crashPoints;
	protected HashMap<String, Integer> delayPoints;
	protected HashMap<String, String> exceptionPoints;

	/**
	 * Creation is guarded by the class lock, so concurrent first calls build only one instance;
	 * every later call still takes that lock before returning.
	 */
	public static CrashpointManager getInstance() {
		synchronized (CrashpointManager.class) {
			if (instance == null) {
				instance = new CrashpointManagerImpl();
			}
		}

		return instance;
	}

	/**
	 * The maps are allocated first because init clears them and zeroes the counters.
	 */
	protected CrashpointManagerImpl() {
		crashPoints = new HashMap<String, Integer>();
		delayPoints = new HashMap<String, Integer>();
		exceptionPoints = new HashMap<String, String>();
		init();
	}

	protected void init() {
		this.numCrashPoints = 0;
		this.numDelayPoints = 0;
		this.numExcPoints = 0;
		crashPoints.clear();
		delayPoints.clear();
		exceptionPoints.clear();
	}

	// Clear points that are set by a test (due to tests setting a point
	// and then forgetting to clear it).
	protected void reset() {
		// Unlike the call in the constructor, this clear runs under stateLock, so it cannot
		// interleave with a setter or with debugPoint.
		synchronized (stateLock) {
			init();
		}
	}

	protected void doCrash() {
		System.exit(0);
	}

	protected void doDelay(int delayTimeMs) {
		try {
			Thread.sleep(delayTimeMs);
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Loads className by reflection and creates it with its no-arg constructor. An Exception
	 * subclass is thrown as is, any other class produces a plain Exception, and a blank name
	 * throws nothing. Failures to load or instantiate the class propagate as their own exceptions.
	 */
	protected void throwException(String className) throws Exception {
		if (StringUtils.isNotBlank(className)) {
			Class<?> clazz = Class.forName(className);
			Object exc = clazz.newInstance();
			if (exc instanceof Exception) {
				throw (Exception) exc;
			}

			throw new Exception(); // default case is to throw Exception
		}
	}

	@Override
	public void exceptionPoint(String pointName) throws Exception {

			String exceptionName;
			// Only the map lookup is locked; the exception is thrown after the lock is released.
			synchronized (stateLock) {
				exceptionName = exceptionPoints.get(pointName);
			}
			if (StringUtils.isNotBlank(exceptionName)) {
				logger.debug("ExceptionPoint: exception point " + pointName + " throwing exception now");
				throwException(exceptionName);
			}

	}

	@Override
	public void debugPoint(String pointName) {

		// Fast-path optimization if no points are defined.
		// When the point is not even defined or crash points are not even
		// initialized, we can return without acquiring any lock.
		if (numCrashPoints == 0 && numDelayPoints == 0) {
			return;
		}

		Integer delayTimeMs = null;
		synchronized (stateLock) {
			// The value counts hits left. After setCrashPoint(name, 3), the first call stores 2
			// and the second stores 1. The third call reaches 0 and crashes, and a count of 1
			// crashes on the first call.
			Integer crashCountDown = crashPoints.get(pointName);

			// Check if this point has crash, and if so decrement crash counter
			if (crashCountDown != null) {
				crashCountDown -= 1;
				if (crashCountDown > 0) {
					crashPoints.put(pointName, crashCountDown);
				} else {
					logger.debug("CrashPoints: crash point " + pointName + " triggering crash now");
					doCrash();
				}
			}

			// Get the delay for this point
			delayTimeMs = delayPoints.get(pointName);
		}

		// The crash point has not been hit. Check if the point has a delay
		// enabled
		if (delayTimeMs != null) {
			// The sleep runs after the lock is released, so other threads can still set, clear or
			// hit points during the delay.
			logger.debug("CrashPoints: delay point " + pointName + " delaying for " + delayTimeMs + "ms now");
				doDelay(delayTimeMs);
		}
	}

	@Override
	public void setCrashPoint(String crashPointName) {
		// A count of 1 makes the first hit crash.
		setCrashPoint(crashPointName, 1);
	}

	@Override
	public void setCrashPoint(String crashPointName, Integer crashPointCount) {
		synchronized (stateLock) {
			// The assert runs only when assertions are enabled; otherwise a count of 0 or less is
			// stored, and the decrement in debugPoint then crashes on the first hit.
			assert crashPointCount > 0 : "setCrashPoint: invalid crashPointCount " + crashPointCount;
				crashPoints.put(crashPointName, crashPointCount);
				// The counter is taken from the map size, so overwriting an existing name leaves
				// it unchanged.
				numCrashPoints = crashPoints.size();
				logger.debug("CrashPoints: crash point " + crashPointName + " enabled with count " + crashPointCount
						+ "; total crash points: " + numCrashPoints);
			}
	}

	@Override
	public void clearCrashPoint(String crashPointName) {
		synchronized (stateLock) {
				crashPoints.remove(crashPointName);
				this.numCrashPoints = crashPoints.size();
			}
	}

	@Override
	public void clearAllCrashPoints() {
		synchronized (stateLock) {
				crashPoints.clear();
				this.numCrashPoints = crashPoints.size();
				assert numCrashPoints == 0 : "Unexpected non-zero size in crashPoints at end of clearAllCrashPoints";
			}
	}

	@Override
	public void setDelayPoint(String delayPointName, Integer delayTimeMs) {
		synchronized (stateLock) {
				// This check also runs only with assertions enabled.
				assert delayTimeMs != 0 : "setDelayPoint: invalid delayTimeMs 0";
				delayPoints.put(delayPointName, delayTimeMs);
				this.numDelayPoints = delayPoints.size();
				logger.debug("CrashPoints: delay point " + delayPointName + " enabled with delay " + delayTimeMs
						+ "ms");
			}
	}

	@Override
	public void setExceptionPoint(String excPointName, String exceptionName) {
		synchronized (stateLock) {
			exceptionPoints.put(excPointName, exceptionName);
			this.numExcPoints = exceptionPoints.size();
			logger.debug(
					"Exception point: exception point " + excPointName + " enabled with exception name " + exceptionName);
		}
	}

	@Override
	public int getDelayPoint(String delayPointName) {
		// An unlocked read of the volatile counter returns 0 quickly when no delays are set.
		// Otherwise the stored value is read under the lock, with 0 for an unknown name.
		if (numDelayPoints == 0) {
			return 0;
		}
		synchronized (stateLock) {
			Integer seconds = delayPoints.get(delayPointName);
				return (seconds == null ? 0 : seconds);
		}
	}

	@Override
	public void clearDelayPoint(String delayPointName) {
		synchronized (stateLock) {
				delayPoints.remove(delayPointName);
				this.numDelayPoints = delayPoints.size();
			}
	}

	@Override
	public void clearExceptionPoint(String exceptionPointName) {
		synchronized (stateLock) {
			exceptionPoints.remove(exceptionPointName);
			this.numExcPoints = exceptionPoints.size();
		}
	}

	@Override
	public void clearAllDelayPoints() {
		synchronized (stateLock) {
				delayPoints.clear();
				this.numDelayPoints = delayPoints.size();
				assert numDelayPoints == 0 : "Unexpected non-zero size in delayPoints";
			}
	}

	@Override
	public void clearAllExceptionPoints() {
		synchronized (stateLock) {
			exceptionPoints.clear();
			this.numExcPoints = exceptionPoints.size();
		}
	}
}
