/*
 * Holds the chip numbers of one competitor, parsed from comma-separated text, with the first kept
 * apart as the key for getHash and compareTo. contains matches through SiNumber.compareTo, so an
 * extension of '*' on either side matches any extension.
 */
package org.jalravex.sireader.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Represents a number of chips for one competitor in orienteering races
 * 
 *
 *
 */
public class SINumberHolder {
	private SiNumber firstNumber = null;
	private List<SiNumber> numbers = new ArrayList<SiNumber>();

	public SINumberHolder() {	}

	public SINumberHolder(String numberlist) {
		try {
			// Any failure leaves the holder with no first number. numbers is only replaced once
			// parsing succeeds, and an empty string yields no tokens, so get(0) throws and
			// firstNumber stays null.
			numbers = parseSIString(numberlist);
			firstNumber = numbers.get(0);
		} catch (Exception e) { }
	}

	public SINumberHolder(SiNumber n) {
		numbers.add(n);
		firstNumber = numbers.get(0);
	}

	public boolean contains(SiNumber siNumber) {
		for (int i=0; i < numbers.size(); i++) {
			SiNumber n1 = numbers.get(i);
			if (n1.compareTo(siNumber) == 0) return true;
		}
		return false;
	}

	/**
	 * True when the two holders share at least one number.
	 */
	public boolean contains(SINumberHolder siNumber) {
		for (int i=0; i < siNumber.numbers.size(); i++) {
			SiNumber n1 = siNumber.numbers.get(i);
			if (contains(n1)) return true;
		}
		return false;
	}

	public int getNumberOfCards() {
		return numbers.size();
	}

	public List<SiNumber> getNumbers() {
		return numbers;
	}

	/**
	 * @return the firstNumber
	 */
	public SiNumber getFirstNumber() {
		return firstNumber;
	}

	/**
	 * @param firstNumber the firstNumber to set
	 */
	public void setFirstNumber(SiNumber firstNumber) {
		// Not checked against numbers, so getHash and compareTo may then use a number outside the
		// list.
		this.firstNumber = firstNumber;
	}

	private ArrayList<SiNumber> parseSIString(String string)
			throws Exception {
		ArrayList<SiNumber> ret = new ArrayList<SiNumber>();
		StringTokenizer st = new StringTokenizer(string, ",");
		while (st.hasMoreTokens()) {
			SiNumber number = new SiNumber(st.nextToken());
			ret.add(number);
		}
		return ret;
	}

	
	@Override
	public String toString() {
		if (numbers.size() == 0) return "";
		StringBuffer ret = new StringBuffer();
		// Prints each SiNumber with its extension, e.g. "123a,456", where printNumbers gives
		// "123,456".
		ret.append(numbers.get(0));
		for (int i = 1; i < numbers.size(); i++) {
			ret.append(",");
			ret.append(numbers.get(i));
		}
		return ret.toString();
	}

	public String printNumbers() {
		if (numbers.size() == 0) return "";
		StringBuffer ret = new StringBuffer();
		ret.append(numbers.get(0).getNumber());
		for (int i = 1; i < numbers.size(); i++) {
			ret.append(",");
			ret.append(numbers.get(i).getNumber());
		}
		return ret.toString();
	}
	
	public int getHash() {
		if (this.getFirstNumber() == null) return 0;
		return this.getFirstNumber().getHash();
	}
	
	public int compareTo(SINumberHolder other) {
		// Returns -1 whenever either first number is missing, even when both are.
		if ((this.getFirstNumber() == null) || (other.getFirstNumber() == null)) return -1;
		return this.getFirstNumber().compareTo(other.getFirstNumber());
	}
}
