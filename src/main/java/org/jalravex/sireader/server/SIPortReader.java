package org.jalravex.sireader.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads the open port, cuts the bytes into the station's frames and queues each one as a
 * PortMessage typed by its command byte. Bytes outside a frame (wake-up, ACK, NAK) are skipped.
 */
public class SIPortReader extends Thread {
	private static final int STX = 0x02;
	private static final int ETX = 0x03;
	private static final int DLE = 0x10;

	private InputStream in = null;
	private Vector<PortMessage> queue = null;

	/**
	 * Set by halt() from the handler's thread and read by this one.
	 */
	private volatile boolean running = true;

	/** The frame being read: null outside a frame **/
	private List<Integer> frame = null;
	/** Bytes still to come of an extended frame, its CRC and ETX included; -1 before LEN **/
	private int remaining = -1;
	private boolean extended = false;
	private boolean escaped = false;

	public SIPortReader(InputStream in, Vector<PortMessage> queue) {
		super();
		setName("SI Port Reader");
		this.in = in;
		this.queue = queue;
	}

	/**
	 * Read the port until halted or the stream ends; the port's receive timeout lets the loop see
	 * the halt.
	 */
	public void run() {
		byte[] buffer = new byte[256];
		while (running) {
			try {
				int len = in.read(buffer);
				// A receive timeout returns 0 and the loop reads again. At -1 the for loop runs
				// zero times and the loop ends.
				if (len < 0)
					halt();
				for (int i = 0; i < len; i++)
					addByte(buffer[i] & 0xFF);
			} catch (IOException e) {
				// A read error after halt() is not printed.
				if (running)
					System.out.println("Cannot read from port: " + e.getMessage());
				running = false;
			}
		}
	}

	/**
	 * Stop reading
	 */
	public void halt() {
		running = false;
	}

	/**
	 * Takes one byte from the station; a completed frame is queued.
	 */
	protected void addByte(int b) {
		if (frame == null) {
			if (b == STX) {
				frame = new ArrayList<Integer>();
				extended = false;
				escaped = false;
				remaining = -1;
			}
			return;
		}
		if (frame.isEmpty()) {
			// a doubled STX starts the same frame
			if (b == STX)
				return;
			// The byte after STX is the command, and 0x80 or above marks an extended frame. Legacy
			// frames keep their STX in the data and extended frames do not, which is why later
			// code picks the command byte by index.
			extended = b >= 0x80;
			if (!extended)
				frame.add(STX);
			frame.add(b);
			return;
		}
		if (extended) {
			if (remaining < 0) {
				frame.add(b);
				// Example: LEN 2 leaves 5 bytes to come: two data bytes, CRC1, CRC0 and ETX. The
				// byte that brings the count to 0 must be ETX.
				remaining = b + 3;
			} else if (--remaining > 0) {
				frame.add(b);
			} else {
				if (b == ETX)
					checkExtended();
				else
					System.out.println("Frame without ETX dropped");
				// The frame is dropped or queued either way, and the next frame must start with
				// STX again.
				frame = null;
			}
		} else if (escaped) {
			frame.add(b);
			escaped = false;
		} else if (b == DLE) {
			escaped = true;
		} else {
			frame.add(b);
			// Only an unescaped ETX ends a legacy frame, and it is kept in the data.
			if (b == ETX) {
				queueFrame(toArray(frame));
				frame = null;
			}
		}
	}

	private void checkExtended() {
		int[] data = toArray(frame);
		int len = data[1];
		// The CRC covers CMD, LEN and the data, len + 2 bytes. The byte count above makes the
		// frame exactly len + 4 long, so both CRC bytes are in range.
		int crc = crc(0, len + 2, data);
		if (crc != ((data[len + 2] << 8) | data[len + 3])) {
			System.out.println("CRC error: frame 0x" + Integer.toHexString(data[0]) + " dropped");
			return;
		}
		queueFrame(data);
	}

	private void queueFrame(int[] data) {
		int type = messageType(data);
		if (type < 0) {
			// A legacy frame has STX at index 0, so its command is at index 1.
			System.out.println("Unknown frame 0x" + Integer.toHexString(data[extended ? 0 : 1]) + " dropped");
			return;
		}
		PortMessage pm = new PortMessage(type);
		pm.setData(data);
		queue.add(pm);
	}

	/**
	 * The message type of a frame, as SIPortHandler.CommandStrings names it; -1 if unknown.
	 */
	private int messageType(int[] data) {
		// extended still describes this frame, since it only changes when the next frame starts.
		if (!extended) {
			switch (data[1]) {
			case 'F':
				// 'F' frames need a second byte: 'I' gives SI5 Inserted, 'O' gives Card Removed,
				// and anything else is dropped.
				if (data.length > 2 && data[2] == 'I')
					return 7;
				if (data.length > 2 && data[2] == 'O')
					return 4;
				return -1;
			case 0x31:
				return 5;
			case 0x61:
				return 6;
			case 0x66:
				return 8;
			default:
				return -1;
			}
		}
		switch (data[0]) {
		case 0xE7:
			return 9;
		case 0xE5:
			return 14;
		case 0xB1:
			return 16;
		case 0xE6:
			return 18;
		case 0xE8:
			return 19;
		case 0xE1:
			return 20;
		case 0xEF:
			return 21;
		case 0xF0:
			return 22;
		case 0x83:
			return 23;
		case 0x81:
			return 26;
		default:
			return -1;
		}
	}

	private static int[] toArray(List<Integer> list) {
		int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = list.get(i);
		return ret;
	}

	/**
	 * The station's 16-bit CRC (polynomial 0x8005) over data[start] to data[start+count-1]. The
	 * first two bytes are the start value; the rest is shifted through in words, an odd last byte
	 * padded with zero and an even count followed by a zero word.
	 */
	public static int crc(int start, int count, int[] data) {
		if (count < 2)
			return 0;
		int crc = ((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF);
		if (count == 2)
			return crc;
		int pos = start + 2;
		// Example: count 4 shifts in bytes 2 and 3, then a zero word. Count 5 shifts in bytes 2
		// and 3, then byte 4 padded with a zero byte.
		for (int words = count / 2; words > 0; words--) {
			int value;
			if (words > 1) {
				value = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
			} else if ((count & 1) != 0) {
				value = (data[pos] & 0xFF) << 8;
			} else {
				value = 0;
			}
			for (int bit = 0; bit < 16; bit++) {
				// Take the top bit before the shift, since the shift masks it away.
				boolean carry = (crc & 0x8000) != 0;
				crc = (crc << 1) & 0xFFFF;
				if ((value & 0x8000) != 0)
					crc++;
				if (carry)
					crc ^= 0x8005;
				value = (value << 1) & 0xFFFF;
			}
		}
		return crc;
	}
}
