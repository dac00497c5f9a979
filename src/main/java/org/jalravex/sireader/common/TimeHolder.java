package org.jalravex.sireader.common;

/**
 * Helper class to display time object in a formatted way
 *
 */
public class TimeHolder {
	long time = 0;

	public TimeHolder(long time) {
		this.time = time;
	}
	
	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * The -1 and -2 markers give "--:--:--" and an empty string.
	 */
	public String getTImeInHrs() {
		return StaticUtils.formatTimeToString(time);
	}

	public boolean equals(Object o) {
		if (o == null) return false;
		if (o instanceof TimeHolder) {
			TimeHolder h = (TimeHolder)o;
			if (this.time == h.time) return true;
		}
		return false;
	}
	
	public int hashCode() {
		// Times above Integer.MAX_VALUE ms are truncated. Equal times still get equal hashes.
		return (int)time;
	}
	
	/**
	 * Returns false for anything not a TimeHolder, including null.
	 */
	public boolean greaterThan(Object o) {
		if (o instanceof TimeHolder) {
			TimeHolder h = (TimeHolder)o;
			if (this.time > h.time) return true;
		}
		return false;
	}

}
