/*
 * One punch: control code, type, card SiNumber and time. formatCSV writes these as
 * "code,type,siNumber,time" with the time as formatted text, and parseCSV reads them back by
 * position. equals compares all four fields.
 */
package org.jalravex.sireader.common;

import java.util.List;

import org.jalravex.sireader.server.IPunchRecordData;

public class PunchRecordData implements IPunchRecordData {

	public static final int SICol = 0;
	public static final int StartCol = 1;
	
	protected int code = 0;
	protected int type = 0;
	protected long time = 0;
	protected SiNumber siNumber = null;
	
	/**
	 * The card number text is wrapped in a new SiNumber.
	 */
	public PunchRecordData( int code, int type, String siNumber, long time )
	{
		this.code = code;
		this.type = type;
		this.time = time;
		this.siNumber = new SiNumber( siNumber );
	}
	
	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public long getTime() {
		return time;
	}


	
	public String toString()
	{
		return formatCSV();
	}
	public String getName()
	{
		return formatCSV();
	}
	
	public String formatCSV()
	{
		return code+","+type+","+siNumber+","+StaticUtils.formatTimeToString(time);
	}
	
	/**
	 * Expects at least four comma-separated tokens. Too few tokens, or a non-numeric code or type,
	 * throws.
	 */
	public static IPunchRecordData parseCSV( String input )
	{
		List<String> tokens = StaticUtils.getTokens( input, ',' );
		IPunchRecordData ret = new PunchRecordData( Integer.parseInt( tokens.get(0) ),
													Integer.parseInt( tokens.get(1) ),
													 tokens.get(2),													
				StaticUtils.formatTimeToLong( tokens.get( 3 ), false ) );
		return ret;
	}


	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public SiNumber getSiNumber() {
		return siNumber;
	}

	public void setSiNumber(SiNumber siNumber) {
		this.siNumber = siNumber;
	}

	public String getSiIdent() {
		return siNumber.getNumber();
	}

	public void setSiIdent(String siIdent) {
		this.siNumber = new SiNumber( siIdent );
	}

	/**
	 * Delegates to SiNumber, so this record's own card number is changed in place.
	 */
	public char setNextExtension( char c ) { return getSiNumber().setNextExtension(c); }
		
	public boolean equals( Object o )
	{
		if( !(o instanceof PunchRecordData) )
		{
			return false;
		}
		PunchRecordData op = (PunchRecordData)o;
		if( this.code != op.code ){
			return false;
		}
		if( this.type != op.type ){
			return false;
		}
		if( !this.siNumber.equals( op.siNumber ) ){
			return false;
		}
		if( this.time != op.time ){
			return false;
		}
		
		return true;
	}

	
}
