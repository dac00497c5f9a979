/*
 * Base for the processors that turn messages from an SIPortHandler into card results. Subclasses
 * implement handleMessage as a state machine over the shared state field, whose values index
 * StateStrings for tracing. Finished cards pass through processCard, which evaluates their times
 * and notifies the parent. Helpers build unsigned bytes into words and double words, parse hex
 * dumps and append hex traces to a debug file.
 */
package org.jalravex.sireader.server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public abstract class SICardProcessor {
	/** Debug Info **/
	protected File debugFile = null;
	protected long debugTime = 0;

	protected static long INVALID_TIME = 61166000;
	protected static byte[] GET_V5_DATA_COMMAND = { 0x02, 0x02, 0x31, 0x03 };
	protected static byte[] GET_V6_DATA_OTHER_COMMAND = { 0x02, 0x02, 0x61, 0x10, 0x08, 0x03 };

	/** States of card processing **/
	public static final int IDLE = 0;
	public static final int AWAIT_V5_DATA = 1;
	public static final int AWAIT_V5_EX_DATA = 2;
	public static final int AWAIT_FO = 3;
	public static final int AWAIT_V6_DATA0 = 4;
	public static final int AWAIT_V6_DATA6 = 5;
	public static final int AWAIT_V6_DATA7 = 6;
	public static final int DEBUGGER = 7;
	public static final int AWAIT_V8_DATA0 = 8;
	public static final int AWAIT_V8_DATA1 = 9;
	public static final int AWAIT_SYS_DATA = 10;
	public static final int AWAIT_MODE_CHANGE = 11;
	public static final int AWAIT_PUNCH_RECORD = 12;

	/**
	 * Indexed by the state constants above, so a new state needs its name at the matching
	 * position.
	 */
	protected static final String[] StateStrings = { "Idle", "Await V5 Data", "Await V5 Data Ex", "Await FO",
			"Await V6 Data 0", "Await V6 Data 6", "Await V6 Data 7", "Debugger", "Await V8 Data 0", "Await V8 Data 1",
			"Await Sys Data", "Await Mode Change", "Await Punch Record" };
	protected boolean autoSend = false;
	protected int state = IDLE;

	SIPortHandler parent = null;

	public SICardProcessor(SIPortHandler parent) {
		this.parent = parent;
	}

	/**
	 * The parent's prototype supplies the concrete result and record types.
	 */
	protected IResultData prototype() {
		return parent.dataPrototype();
	}

	protected abstract void handleMessage(PortMessage message);

	protected void printTrace(PortMessage message) {
		System.out.println(SIPortHandler.CommandStrings[message.getMessageType()] + " received in state "
				+ StateStrings[state]);
	}

	protected void processCard(IResultData card) {
		card.evaluateTimes();
		parent.notifyCardDownload(card);
	}

	protected long getDoubleWord(int[] bytes, int index1, int index2, int index3, int index4) {
		// Big-endian: bytes 0x12, 0x34, 0x56, 0x78 at the four indexes give 0x12345678.
		return (getWord(bytes, index1, index2) << 16) | getWord(bytes, index3, index4);
	}

	protected long getWord(int[] bytes, int index1, int index2) {
		return (getByte(bytes, index1) << 8) | getByte(bytes, index2);
	}

	protected int getByte(int[] bytes, int index) {
		int lo = bytes[index];
		if (lo < 0) {
			// Adding 256 maps a negative signed byte into 0 to 255, so -1 becomes 255.
			lo += (2 << 7);
		}

		return lo;
	}

	protected void parseOctets(String[] octetStrings, int start, int[] octets) {
		// Reads exactly 128 hex strings from start onward; fewer entries or a non-hex string
		// throw.
		for (int i = 0; i < 128; i++) {
			octets[i] = Integer.parseInt(octetStrings[start + i], 16);
		}
	}

	protected static final char chars[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
			'f' };

	protected String printSection(int[] data) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Each value is masked to 8 bits and written as two lowercase hex digits and a space,
			// so 171 becomes "ab ".
			int high = (0xff & data[i]) / 16;
			int low = (0xff & data[i]) % 16;
			ret.append(chars[high]);
			ret.append(chars[low]);
			ret.append(" ");
		}

		return ret.toString();
	}

	protected void print(int[] data0, int[] data1, int[] data2) {
		BufferedWriter bw = null;
		try {
			String fileName = parent.getDebugDir() + "/" + "hex.txt";
			// Opened in append mode, so each call adds one line; data1 and data2 may be null,
			// data0 may not.
			bw = new BufferedWriter(new FileWriter(fileName, true));
			bw.write(printSection(data0));
			if (data1 != null)
				bw.write(printSection(data1));
			if (data2 != null)
				bw.write(printSection(data2));
			bw.newLine();
			bw.flush();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					// A failed close is ignored.
					bw.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
