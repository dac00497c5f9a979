/*
 * Holds one card readout: an SI number, clear, check, start and finish times, and an ordered list
 * of punches. Each time is kept both as read (raw) and as evaluated. Raw times come in through the
 * setters or parseCSV, and evaluateTimes then shifts start, finish and every punch against the
 * shared course zero time. formatCSV writes the raw times and punches as one semicolon line,
 * parseCSV reads such a line back, and toString, equals and compare all work on that text.
 */
package org.jalravex.sireader.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jalravex.sireader.server.IPunchObject;
import org.jalravex.sireader.server.IResultData;

/**
 * Class representing the results of a single competitor.
 * 
 */
public class ResultData implements IResultData<PunchObject, PunchRecordData> {
	protected SiNumber siNumber = null;
	/**
	 * Each time starts at -2, which formatTimeToString prints as an empty field and
	 * formatTimeToLong reads back as -2, so an unset time survives a CSV round trip; -1 marks an
	 * unreadable time.
	 */
	protected long clearTime = -2;
	protected long checkTime = -2;
	protected long startTime = -2;
	protected long finishTime = -2;

	protected long clearTimeRaw = -2;
	protected long checkTimeRaw = -2;
	protected long startTimeRaw = -2;
	protected long finishTimeRaw = -2;

	protected ArrayList<PunchObject> punches = new ArrayList<PunchObject>();

	/**
	 * Set by the first evaluateTimes call; later calls do nothing, even after the raw times,
	 * punches or zero time have changed.
	 */
	private boolean alreadyEvaluated = false;

	public static final int SICol = 0;
	public static final int CourseCol = 1;
	public static final int StartCol = 2;
	public static final int FinishCol = 3;

	/**
	 * Static, so setCourseZeroTime changes it for every instance; the default 90 * 60 * 1000 is
	 * 5,400,000 ms, which formatTimeToString shows as 1:30:00.
	 */
	private static long courseZeroTime = 90 * 60 * 1000;

	public static final int RESULT_SAME = 0;
	public static final int RESULT_BIGGER = 1;
	public static final int RESULT_DIFFERENT = 2;

	// *************************** Constructor **************************************************

	/**
	 * Empty constructor
	 */
	public ResultData() {
	}

	// *************************** Access methods**************************************************

	/**
	 * Sets the zero time that raw times are adjusted to when evaluating them.
	 * 
	 * @param zt special zero registration time in ms
	 */
	public void setCourseZeroTime(long zt) {
		courseZeroTime = zt;
	}

	public String getName() {
		return siNumber + "";
	}

	/**
	 * @return the finish time
	 */
	public long getFinishTime() {
		return finishTime;
	}

	/**
	 * @param ftime the finish time to set
	 */
	public void setFinishTime(long ftime) {
		finishTimeRaw = ftime;
		finishTime = ftime;
	}

	/**
	 * @return the punches
	 */
	public ArrayList<PunchObject> getPunches() {
		// Returns the live list, so changes made by the caller change this result and its CSV
		// text.
		return punches;
	}

	/**
	 * @param punches the punches to set
	 */
	public void setPunches(ArrayList<PunchObject> punches) {
		this.punches = punches;
	}

	/**
	 * @return the siNumber
	 */
	public SiNumber getSiNumber() {
		return siNumber;
	}

	/**
	 * @param sino the siNumber to set
	 */
	public void setSiNumber(SiNumber sino) {
		this.siNumber = sino;
	}

	/**
	 * Needs an SI number; with none set this throws NullPointerException, as hashCode does.
	 */
	public String getSiIdent() {
		return siNumber.getNumber();
	}

	public void setSiIdent(String sinoString) {
		siNumber = new SiNumber(sinoString);
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		// Only the raw value is stored; getStartTime keeps returning the evaluated value, -2 until
		// evaluateTimes or parseCSV fills it.
		this.startTimeRaw = startTime;
	}

	/**
	 * Gives RESULT_SAME for identical CSV lines, RESULT_BIGGER when evaluated start and clear
	 * times match and the punches agree up to the shorter list, else RESULT_DIFFERENT.
	 * RESULT_BIGGER does not check which list is longer, so results differing only in check or
	 * finish time also get it.
	 */
	public int compare(IResultData<PunchObject, PunchRecordData> d) {
		if (d == null) return RESULT_DIFFERENT;
		String dstring = d.toString();
		String mstring = this.toString();
		if (dstring.equals(mstring)) return RESULT_SAME;

		if ((d.getStartTime() == this.startTime) && (d.getClearTime() == this.clearTime)) {
			int len = Math.min(d.getPunches().size(), this.punches.size());
			for (int i = 0; i < len; i++) {
				if (!this.punches.get(i).equals(d.getPunches().get(i))) {
					return RESULT_DIFFERENT;
				}
			}
			return RESULT_BIGGER;
		}
		return RESULT_DIFFERENT;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof ResultData)) return false;
		// Equality is by the formatted CSV line, whose own time fields are the raw times rather
		// than the evaluated ones.
		if (this.toString().equals(obj.toString())) return true;
		return false;
	}

	@Override
	public int hashCode() {
		return siNumber.getHash();
	}

	// *****************************************************************************************

	public long getCheckTime() {
		return checkTime;
	}

	public void setCheckTime(long ctime) {
		checkTimeRaw = ctime;
		checkTime = ctime;
	}

	public long getClearTime() {
		return clearTime;
	}

	public void setClearTime(long ctime) {
		clearTimeRaw = ctime;
		clearTime = ctime;
	}

	/**
	 * Adds a new punch
	 * 
	 * @param p the punch to add
	 */
	public void addPunch(PunchObject p) {
		punches.add(p);
	}

	public void evaluateTimes() {
		if (!alreadyEvaluated) {
			evaluateTimesInt();
			alreadyEvaluated = true;
		}
	}

	private void evaluateTimesInt() {
		long zeroTime = courseZeroTime;
		// Start, every punch and finish are all shifted against the same zero time; times below
		// zero are left as they are.
		if (startTimeRaw > -1) startTime = evaluateTime(zeroTime, startTimeRaw);
		Iterator<PunchObject> punchIt = punches.iterator();
		while (punchIt.hasNext()) {
			PunchObject lastPunch = punchIt.next();
			lastPunch.evaluateTime(zeroTime);
		}
		if (finishTimeRaw > -1) finishTime = evaluateTime(zeroTime, finishTimeRaw);
	}

	private long evaluateTime(long zeroTime, long timeRaw) {
		if (timeRaw < 0) return timeRaw;
		// shift timeRaw forward in 12-hour steps until it is no longer more than one hour before zeroTime
		long time = timeRaw;
		while (time < zeroTime - IPunchObject.ONE_HOUR) {
			time = time + IPunchObject.TWELVE_HOURS;
		}
		return time;
	}

	public String formatCSV() {
		// Uses the raw times, so parseCSV can rebuild the result from this line; each time prints
		// as h:mm:ss, e.g. 5,400,000 ms gives 1:30:00.
		String clearString = StaticUtils.formatTimeToString(clearTimeRaw);
		String checkString = StaticUtils.formatTimeToString(checkTimeRaw);
		String startString = StaticUtils.formatTimeToString(startTimeRaw);
		String finishString = StaticUtils.formatTimeToString(finishTimeRaw);

		StringBuffer ret = new StringBuffer();
		ret.append(siNumber);
		ret.append(";");
		ret.append(clearString);
		ret.append(";");
		ret.append(checkString);
		ret.append(";");
		ret.append(startString);
		ret.append(";");
		ret.append(finishString);
		ret.append(";");
		for (int i = 0; i < punches.size(); i++) {
			PunchObject punch = punches.get(i);
			// No separator is added between punches here, so their layout depends on
			// PunchObject.formatCSV.
			ret.append(punch.formatCSV());
		}
		return ret.toString();
	}

	@Override
	public String toString() {
		return formatCSV();
	}

	/**
	 * creates a new empty result data object
	 * 
	 * @return
	 */
	public ResultData newData() {
		return new ResultData();
	}

	/**
	 * creates a new punch
	 * 
	 * @return
	 */
	public PunchObject newPunch(int punchCode, long punchTime) {
		return new PunchObject(punchCode, punchTime);
	}

	public ResultData newDataFromCSV(String input) {
		return parseCSV(input);
	}

	/**
	 * Creates a new result from a csv-entry
	 * 
	 * @param input
	 * @return
	 */
	public static ResultData parseCSV(String input) {
		ResultData ret = new ResultData();
		// A double quote toggles a section in which ';' does not split, and a trailing empty field
		// is dropped; at least five fields are needed or tokens.get throws.
		List<String> tokens = StaticUtils.getTokens(input, ';');
		ret.siNumber = new SiNumber(tokens.get(0));
		String clearString = tokens.get(1);
		String checkString = tokens.get(2);
		String startString = tokens.get(3);
		String finishString = tokens.get(4);
		ret.clearTimeRaw = StaticUtils.formatTimeToLong(clearString, true);
		ret.checkTimeRaw = StaticUtils.formatTimeToLong(checkString, true);
		ret.startTimeRaw = StaticUtils.formatTimeToLong(startString, true);
		ret.finishTimeRaw = StaticUtils.formatTimeToLong(finishString, true);
		// Evaluated times start equal to the raw ones, so the getters return the parsed times
		// before evaluateTimes is called.
		ret.clearTime = ret.clearTimeRaw;
		ret.checkTime = ret.checkTimeRaw;
		ret.startTime = ret.startTimeRaw;
		ret.finishTime = ret.finishTimeRaw;

		// Fields from index 5 are read as code/time pairs, and a pair that throws is skipped, such
		// as a code that fails Integer.parseInt or an odd last field with no time. Example:
		// "123;;;1:30:00;;31;1:32:05" gives start 5,400,000, clear, check and finish -2, and one
		// punch with code 31 at 5,525,000.
		for (int i = 5; i < tokens.size(); i += 2)
			try {
				String controlCode = tokens.get(i);
				String controlTime = tokens.get(i + 1);
				ret.punches.add(new PunchObject(Integer.parseInt(controlCode), StaticUtils.formatTimeToLong(controlTime, true)));
			} catch (Exception e) {
			}
		return ret;
	}

	public PunchRecordData newPunchRecord(int code, int type, String siNumber, long time) {
		return new PunchRecordData(code, type, siNumber, time);
	}

}
