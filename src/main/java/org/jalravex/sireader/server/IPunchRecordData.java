/*
 * Contract for one downloaded punch record: its code, time, type, card identifier and CSV form.
 * setNextExtension takes a character and returns one, which PunchRecordSaver chains across a
 * card's groups of records.
 */
package org.jalravex.sireader.server;

public interface IPunchRecordData {
	public static final long INVALID = -1;
	public static final long NO_TIME = -2;
	
	public static final long ONE_MINUTE = 60*1000;
	public static final long ONE_HOUR = 60*ONE_MINUTE;
	public static final long TWELVE_HOURS = 12*60*ONE_MINUTE;
	public static final long ONE_DAY = 24*60*ONE_MINUTE;
	
	/**
	 * Values for setType; PunchRecordProcessor creates its records as TYPE_FINISH.
	 */
	public static final int TYPE_CONTROL = 0;
	public static final int TYPE_START = 1;
	public static final int TYPE_FINISH = 2;

	public int getCode();
	public void setCode(int c);
	public void setTime(long t);
	public long getTime();
	public String getName();
	public String formatCSV();
	public int getType();
	public void setType(int t);
	public String getSiIdent();
	public void setSiIdent(String str);
	public char setNextExtension(char ch);
}
