package org.jalravex.sireader.common;

/**
 * SiNumber with an optional one-character extension
 * 
 *
 *
 */
public class SiNumber {
	private String number = "";
	private char extension = ' ';
	
	public SiNumber(String s) {
		// Throws on an empty string. A trailing non-digit becomes the extension, for example
		// "12345a" gives number 12345 and extension 'a'.
		int len = s.length()-1;
		char e = s.charAt(len);
		if ((e >='0') && (e <='9')) number = s;
		else {
			extension = e;
			number = s.substring(0, len);
		}
		try {
			// Strips leading zeros, so "007" and "7" are equal. Non-numeric input becomes "0".
			number = Long.parseLong(number) + "";
		} catch (NumberFormatException ex) {
			number = "0";
		}
	}
	
	public SiNumber(SiNumber s) {
		this.number = s.number;
		this.extension = s.extension;
	}

	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * @return the extension
	 */
	public char getExtension() {
		return extension;
	}

	/**
	 * @param ext the extension to set
	 */
	public void setExtension(char ext) {
		this.extension = ext;
	}

	/**
	 * Sets the extension following the given one.
	 * @param lastExtension the previous extension
	 * @return the new extension
	 */
	public char setNextExtension(char lastExtension) {
		// Order runs ' ', 'a' to 'z', 'A' onward. '.' resets to no extension.
		if (lastExtension == '.') extension = ' ';
		else if (lastExtension == ' ') extension = 'a';
		else if (lastExtension == 'z') extension = 'A';
		else extension = (char)(lastExtension + 1);
		return extension;
	}

	public int getHash() {
		return hashCode();
	}
	
	@Override
	public int hashCode() {
		try {
		// The extension is left out, since '*' equals any extension.
		return (int)Long.parseLong(this.number);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof SiNumber) {
			if (this.compareTo((SiNumber)other) == 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	public int compareTo(SiNumber other) {
		// have to compare number string by length first. Otherwise 10 is smaller than 9:
		if (this.number.length() == other.number.length()) {
			int numberCompare = this.number.compareTo(other.number);
			if (numberCompare != 0) return numberCompare;
			// compare extension, '*' matches any extension:
			if ((this.extension == '*') || (other.extension == '*')) return 0;
			return this.extension - other.extension;
		}
		else return this.number.length() - other.number.length();
	}
	
	@Override
	public String toString() {
		if (extension == ' ') return number;
		return number + extension;
	}
}
