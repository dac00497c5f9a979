package org.jalravex.sireader.common;

import org.jalravex.sireader.server.IPunchObject;

public class PunchObject implements Cloneable, IPunchObject
{
	private int code = 0; 
	private long timeRaw = 0;
	private long time = 0;
	private int position = 0;
	private boolean used = false;
	
	
	public
	Object clone()
	{
		PunchObject p = new PunchObject(code, timeRaw);
		p.time = time;
		p.position = position;
		p.used = used;
		return p;
	}
	
	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}
	
	public long getTime() {
		return time;
	}
	
	/*
	 * Moves the raw time forward in 12 hour steps until it is no more than an hour before the zero time...
	 */
	public long evaluateTime( long zeroTime ) {
		
		/*
		 * Catch special case of error code
		 */
		if( timeRaw < 0 ) {
			time = timeRaw;
			return time;
		}
		
		time = timeRaw;
		// The loop runs once per 12 hours of gap, so the time always ends no more than 11 hours
		// after the zero time.
		while( time < zeroTime - ONE_HOUR )
			time += TWELVE_HOURS;
		
		return time;
	}
	
	public void setTime(long time) {
		this.timeRaw = time;
	}
	
	public long getRawTime() {
		return timeRaw;
	}
	
	public PunchObject(int controlCode, long controlTime)
	{
		this.code = controlCode;
		this.timeRaw = controlTime;
	}
	
	
	public String toString()
	{
		return formatCSV();
	}
	public String formatCSV()
	{
		// A raw time of REMOVE produces no output at all, so that punch drops out of the CSV.
		if( timeRaw != REMOVE )
			return code+";"+StaticUtils.formatTimeToString(timeRaw)+";";
		else
			return "";
	}
	
	/**
	 * @return Returns the used.
	 */
	public boolean isUsed() {
		return used;
	}

	/**
	 * @param used The used to set.
	 */
	public void setUsed(boolean used) {
		this.used = used;
	}

	/**
	 * @return Returns the position.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position The position to set.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	
	/**
	 * Only the code and the raw time are compared. Evaluated time, position and used are ignored.
	 * hashCode is not overridden.
	 */
	public boolean equals( Object o )
	{
		if( !(o instanceof PunchObject) )
		{
			return false;
		}
		PunchObject op = (PunchObject)o;
		if( this.code != op.code ){
			return false;
		}
		if( this.timeRaw != op.timeRaw ){
			return false;
		}
		
		return true;
	}
}
