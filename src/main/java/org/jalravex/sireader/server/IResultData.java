/*
 * Contract for one card's result: name, card identifier, start, finish, check and clear times, and
 * a punch list. It also works as a factory: processors keep one instance as a prototype and call
 * newData, newPunch, newDataFromCSV and newPunchRecord on it to build the concrete objects.
 */
package org.jalravex.sireader.server;

import java.util.ArrayList;

public interface IResultData<T extends IPunchObject, U extends IPunchRecordData> {
	public void setCourseZeroTime(long czt);
	public String getName();
	public long getFinishTime();
	public void setFinishTime(long ft);
	public ArrayList<T> getPunches();
	public void setPunches(ArrayList<T> p);
	public String getSiIdent();
	public void setSiIdent(String id);
	public long getStartTime();
	public void setStartTime(long st);
	public int compare(IResultData<T, U> b);
	public long getCheckTime();
	public void setCheckTime(long t);
	public long getClearTime();
	public void setClearTime(long t);
	public void addPunch(T p);
	/**
	 * SICardProcessor.processCard calls this before handing the card to its parent.
	 */
	public void evaluateTimes();
	public String formatCSV();
	public IResultData<T, U> newData();
	public T newPunch(int c, long t);
	public IResultData<T, U> newDataFromCSV(String csv);
	public U newPunchRecord(int code, int type, String siNumber, long time);
}
