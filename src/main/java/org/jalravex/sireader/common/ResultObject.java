package org.jalravex.sireader.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Holder class for evaluating and packing up results
 *
 */
public class ResultObject extends ResultData implements DbObject {
	private CompetitorObject competitor = null;

	// constructor:
	public ResultObject() {	}

	@Override
	public DbObject clone() {
		ResultObject ret = new ResultObject();
		// The SiNumber is shared rather than copied, and competitor is not carried over. Punches
		// are cloned one by one.
		ret.siNumber = siNumber;
		ret.clearTime = clearTime;
		ret.checkTime = checkTime;
		ret.startTime = startTime;
		ret.finishTime = finishTime;
		ret.clearTimeRaw = clearTimeRaw;
		ret.checkTimeRaw = checkTimeRaw;
		ret.startTimeRaw = startTimeRaw;
		ret.finishTimeRaw = finishTimeRaw;
		for (PunchObject p: punches) {
			ret.addPunch((PunchObject)p.clone());
		}
		return ret;
	}
	

	/**
	 * Constructor to build a combined result from several partial results. The punches of the result with a start time
	 * come first, those of the result with a finish time last.
	 * @param results
	 */
	public ResultObject(Map<SiNumber, ResultObject> results) {
		// Expects at least one entry, since it.next() on an empty map throws. orderedResults has
		// the start part first, the parts with neither time from slot 1 and the finish part last.
		Iterator<ResultObject> it = results.values().iterator();
		int size = results.values().size();
		ResultObject[] orderedResults = new ResultObject[size + 1];
		int middle = 1;
		if (size == 1) { // only one result
			ResultObject result = it.next();
			setCompetitor(result.getCompetitor());
			orderedResults[0] = result;
			this.checkTimeRaw = result.checkTimeRaw;
			this.startTimeRaw = result.startTimeRaw;
			this.clearTimeRaw = result.clearTimeRaw;
			this.checkTime = result.checkTime;
			this.startTime = result.startTime;
			this.clearTime = result.clearTime;
			setSiNumber(result.getSiNumber());
			if (result.finishTimeRaw > -1) {
				this.finishTimeRaw = result.finishTimeRaw;
				this.finishTime = result.finishTime;
			}
		} else
			while (it.hasNext()) {
				ResultObject result = it.next();
				setCompetitor(result.getCompetitor());
				if (result.startTimeRaw > -1) {
					orderedResults[0] = result;
					this.checkTimeRaw = result.checkTimeRaw;
					this.startTimeRaw = result.startTimeRaw;
					this.clearTimeRaw = result.clearTimeRaw;
					this.checkTime = result.checkTime;
					this.startTime = result.startTime;
					this.clearTime = result.clearTime;
					setSiNumber(result.getSiNumber());
					if (result.finishTimeRaw > -1) {
						this.finishTimeRaw = result.finishTimeRaw;
						this.finishTime = result.finishTime;
					}
				}
				else if (result.finishTimeRaw > -1) {
					this.finishTimeRaw = result.finishTimeRaw;
					this.finishTime = result.finishTime;
					orderedResults[size] = result;
					// The start part's SI number takes precedence; the finish part's is used only
					// if no start part set one first.
					if (this.getSiNumber() == null) setSiNumber(result.getSiNumber());
				}
				else orderedResults[middle++] = result;
			}
		for (ResultObject result: orderedResults) {
			if (result != null) {
				ArrayList<PunchObject> punches = result.getPunches();
				Iterator<PunchObject> punchIterator = punches.iterator();
				while (punchIterator.hasNext()) {
					PunchObject punch = punchIterator.next();
					// The punch objects are shared with the source results, not cloned.
					this.addPunch(punch);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.jalravex.sireader.common.DbObject#getDbId()
	 */
	@Override
	public String getDbId() {
		return siNumber.toString();
	}
	/**
	 * @return the competitor
	 */
	public CompetitorObject getCompetitor() {
		return competitor;
	}
	/**
	 * @param competitor the competitor to set
	 */
	public void setCompetitor(CompetitorObject competitor) {
		this.competitor = competitor;
	}
}
