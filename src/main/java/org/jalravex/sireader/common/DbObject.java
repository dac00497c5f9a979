/*
 * Contract shared by the record classes: a typed clone, a name, a CSV text form and an id string.
 * The _T constants give each record kind a number.
 */
package org.jalravex.sireader.common;

public
interface DbObject extends Cloneable
{
	public static final int CLASS_T = 0;
	public static final int CLUB_T = 1;
	public static final int COMPETITION_T = 2;
	public static final int COMPETITOR_T = 3;
	public static final int CONTROL_T = 4;
	public static final int COURSE_T = 5;
	public static final int OR_T = 6;
	public static final int PUNCH_T = 7;
	public static final int PUNCHRECORD_T = 8;
	public static final int RESULT_T = 9;
	public static final int ROUTE_T = 10;
	public <T extends DbObject> T clone();
	public String getName();
	public String formatCSV();
	public String getDbId();
}
