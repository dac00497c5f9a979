/*
 * Callback for each PunchRecordObject; Finished and Error are status values.
 */
package org.jalravex.sireader.common;

public interface PunchRecordListener
{
	public static final int Finished = -1;
	public static final int Error = -2;
	
    public void punchReceived( PunchRecordObject data );
}
