package org.jalravex.sireader.server;

/**
 * One message for the port handler's queue: a frame read from the station, a line of the debug
 * file (type 17), or a command of the program's own (2 reads the punch records, 3 opens the port).
 * The type indexes SIPortHandler.CommandStrings.
 */
public class PortMessage {
	/**
	 * Type 0 is "Unused 0" in SIPortHandler.CommandStrings, so a message left at the default is
	 * printed as not handled.
	 */
	private int messageType = 0;
	private int[] data = null;
	private String debugCard = null;

	public PortMessage() {
	}

	public PortMessage(int messageType) {
		this.messageType = messageType;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * An extended frame without STX and ETX: CMD, LEN, data, CRC1, CRC0. A legacy frame with STX
	 * and ETX and without the DLE bytes.
	 */
	public int[] getData() {
		// The array is returned as set, not copied. The reader builds a new array for every frame
		// it queues.
		return data;
	}

	public void setData(int[] data) {
		this.data = data;
	}

	public String getDebugCard() {
		return debugCard;
	}

	public void setDebugCard(String debugCard) {
		this.debugCard = debugCard;
	}
}
