package com.pelvemex.crashpoints;

/**
 * Test hook for named points: production code calls debugPoint or exceptionPoint at a chosen spot,
 * and tests arm those names to exit, delay or throw there.
 */
public interface CrashpointManager {

	/**
	 * CrashPoint API: Within the code, call with an arbitrary identifying string. If
	 * setCrashPoint was called with that string, the program will exit; if
	 * setDelayPoint was called with that string, the program will delay.
	 *
	 */
	public void debugPoint(String crashPointName);

	/**
	 * CrashPoint API: Call to set a program point (identified by the input string) that
	 * will trigger an immediate, unexpected program exit when reached by execution.
	 *
	 * Setting the same crashPoint twice silently overwrites previous value.
	 */
	public void setCrashPoint(String crashPointName);

	/**
	 * CrashPoint API: Call to set a program point (identified by the input string) that
	 * will trigger an immediate, unexpected program exit when reached by execution, for
	 * the Nth time (N = crashPointCount). The same crashPoint input string may be set
	 * multiple times to avoid immediately crashing during an initialization phase. The
	 * last input crashPointCount will silently overwrite the previous value.
	 *
	 * If a given code location is expected to be called multiple times by design, this
	 * API can be used to simulate a crash on the Nth call.
	 *
	 * @throws AssertionError if crashPointCount <= 0
	 */
	public void setCrashPoint(String crashPointName, Integer crashPointCount);

	/**
	 * CrashPoint API: Call to set a program point (identified by the input string) that
	 * will cause the program to execute a delay for the input time, in milliseconds.
	 *
	 * Setting the same delayPoint twice silently overwrites previous value.
	 *
	 * @throws AssertionError if delayTimeMs == 0
	 */
	public void setDelayPoint(String delayPointName, Integer delayTimeMs);

	/** CrashPoints API: Returns 0 if no delay is set. */
	public int getDelayPoint(String delayPointName);

	/** CrashPoint API: Clear a crash point */
	public void clearCrashPoint(String crashPointName);

	/** CrashPoint API: Clear a delay point */
	public void clearDelayPoint(String delayPointName);

	/** CrashPoint API: Clear an exception point */
	public void clearExceptionPoint(String exceptionPointName);

	/** CrashPoint API: Clear all crash points */
	public void clearAllCrashPoints();

	/** CrashPoint API: Clear all delay points */
	public void clearAllDelayPoints();

	/** CrashPoint API: Clear all exception points */
	public void clearAllExceptionPoints();

	/**
	 * CrashPoint API: Within the code, call with an arbitrary identifying string. If
	 * setExceptionPoint was called with that string, the program will throw an
	 * exception.
	 */
	public void exceptionPoint(String excPointName) throws Exception;

	/**
	 * CrashPoint API: Call to set a program point(identified by the input string) that will
	 * throw an exception.
	 */
	public void setExceptionPoint(String excPointName, String exceptionName);
}
