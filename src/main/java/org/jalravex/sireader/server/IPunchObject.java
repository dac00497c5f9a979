/*
 * Contract for a single punch: a control code, a time, a raw time, a used flag and a position. It
 * also holds sentinel time values and durations shared with implementers.
 */
package org.jalravex.sireader.server;

public interface IPunchObject {
	public static final long INVALID = -1;
	public static final long NO_TIME = -2;
	public static final long REMOVE = -3;
	
	/**
	 * Durations are in milliseconds, so ONE_DAY is 86400000.
	 */
	public static final long ONE_MINUTE = 60*1000;
	public static final long ONE_HOUR = 60*ONE_MINUTE;
	public static final long TWELVE_HOURS = 12*60*ONE_MINUTE;
	public static final long ONE_DAY = 24*60*ONE_MINUTE;
	
	public int getCode();
	public void setCode(int c);
	public long getTime();
	public void setTime(long t);
	public long getRawTime();
	public boolean isUsed();
	public void setUsed(boolean u);
	public int getPosition();
	public void setPosition(int p);
}
