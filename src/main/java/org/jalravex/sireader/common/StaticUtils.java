package org.jalravex.sireader.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

/**
 * Helper methods
 *
 *
 */
public class StaticUtils {
    public static final int TO_LEFT = 0;
    public static final int TO_RIGHT = 1;
    public static final int TO_CENTER = 2;
	
    /**
     * Quote characters toggle quoting and are removed, so a divider inside quotes stays part of
     * the token. Empty fields between dividers are kept, but a trailing empty field is dropped.
     */
    public static List<String> getTokens(String input, char div) {
    	List<String> outputList = new ArrayList<String>();
    	StringBuffer token = new StringBuffer();
		boolean inString = false;
    	for (int i = 0; i < input.length(); i++) {
    		char c = input.charAt(i);
    		if (c == '\"') {
    			inString = !inString;
    		}
    		else if ((c == div) && !inString) {
    			outputList.add(token.toString());
    			token = new StringBuffer();
    		} else {
    			token.append(c);
    		}
    	}
		if (token.length() > 0) outputList.add(token.toString());
    	return outputList;
    }

	public static String formatTimeToString(long time) {
		if (time == -1) return "--:--:--";
		if (time == -2) return "";
		// Hours are not wrapped at 24. For example, 3,723,000 ms gives "1:02:03".
		long sec = (time % 60000) / 1000;
		long hrs = time / 3600000;
		long mins = (time / 60000) - 60 * hrs;
		return hrs + ":" + (mins<10?"0":"") + mins + ":" + (sec<10?"0":"") + sec;
	}

	/**
	 * @param timeString the time as text, separated by ':'
	 * @param hours whether the first field is the hours
	 * @return the calculated time in milliseconds, -1 if unparsable, -2 if empty
	 */
	public static long formatTimeToLong(String timeString, boolean hours) {
		int hh = 0;
		int mm = 0;
		int ss = 0;
		// "00:00" is treated the same as empty and returns -2, so it can never be read as
		// midnight.
		if ((timeString.length() == 0) || (timeString.compareTo("00:00") == 0)) return -2;
		try {
			StringTokenizer st = new StringTokenizer(timeString, ":");
			int len = st.countTokens();
			// With hours, "hh:mm[:ss]" is expected. Without, "[hh:]mm:ss" is expected. Missing or
			// non-numeric fields return -1.
			if (hours) {
				hh = Integer.parseInt(st.nextToken());
				mm = Integer.parseInt(st.nextToken());
				if (len > 2)
					ss = Integer.parseInt(st.nextToken());
			} else {
				if (len > 2)
					hh = Integer.parseInt(st.nextToken());
				mm = Integer.parseInt(st.nextToken());
				ss = Integer.parseInt(st.nextToken());
			}
		} catch (Exception e) {
			return -1;
		}
		// Cast to long before multiplying, so large hour values do not overflow int.
		return ((((long)((hh * 60) + mm) * 60)) + ss) * 1000;
	}

	/**
	 * Creates a string of fixed length by padding with spaces
	 * @param x
	 * @param length
	 * @return
	 */
	public static String fixedLengthString(String x, int length, int alignment) {
		int spacesOnLeft = 0;
		int spacesOnRight = 0;	
		StringBuffer ret = new StringBuffer();
		// If x is already longer than length, noOfSpaces is negative and x is returned unpadded,
		// never cut.
		int noOfSpaces = length - x.length();
		if (alignment == TO_RIGHT) {
			spacesOnLeft = noOfSpaces;
		} else if (alignment == TO_LEFT) {
			spacesOnRight = noOfSpaces;
		} else { // alignment = centered
			// Odd padding puts the extra space on the right.
			spacesOnLeft = noOfSpaces / 2;
			spacesOnRight = noOfSpaces - spacesOnLeft;
		}
		for (int i=0; i<spacesOnLeft; i++) ret.append(" ");
		ret.append(x);
		for (int i=0; i<spacesOnRight; i++) ret.append(" ");
		return ret.toString();
	}
	
	/**
	 * Creates a string of fixed length by padding with spaces
	 * @param x
	 * @param length
	 * @return
	 */
	public static String fixedLengthString(long x, int length, int alignment) {
		return fixedLengthString(Long.toString(x), length, alignment);
	}
	
	/**
	 * Creates a string of fixed length by padding with spaces
	 * @param x
	 * @param length
	 * @return
	 */
	public static String fixedLengthString(int x, int length, int alignment) {
		return fixedLengthString(Integer.toString(x), length, alignment);
	}

	static Hashtable<String, ImageIcon> imageHash = new Hashtable<String, ImageIcon>(35);

    /**
     * Holds the previous call's time of day for the difference. The first call measures from 0,
     * and the value is shared across threads.
     */
    private static long oldtime = 0;
    public static void showNow(String here) {
		Calendar realCal = Calendar.getInstance();

		long hour24 = realCal.get(Calendar.HOUR_OF_DAY); // 0..23
		long min = realCal.get(Calendar.MINUTE); // 0..59
		long sec = realCal.get(Calendar.SECOND); // 0..59
		long msec = realCal.get(Calendar.MILLISECOND); // 0..999
    	long tot = msec + (sec * 1000) + (min * 60 * 1000) + (hour24 * 60 * 60 * 1000);
    	long diff = tot - oldtime;
    	oldtime = tot;
    	System.out.println(here + ": " + tot + " : " + diff);
    }
}
