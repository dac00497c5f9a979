/*
 * Downloads the punch records held by the device on the port as a three-step exchange driven by
 * the state field. getPunchRecords sends the remote-mode command, and its acknowledgement triggers
 * a request for the system value that holds the record pointer. The reply sets how many records
 * exist and starts block downloads of up to 20 records each, which handlePunchRecords repeats
 * until none remain. Each block is decoded into finish-type records and collected in a
 * PunchRecordSaver, whose grouped list is printed at the end.
 */
package org.jalravex.sireader.server;

import java.io.IOException;

public class PunchRecordProcessor extends SICardProcessor {
	/**
	 * Made afresh by handleSystemValue, so each download collects into an empty saver.
	 */
	PunchRecordSaver prs = null;
	private int addressPtr = 0;
	/**
	 * Address of the next block to request; 256 matches the 0x100 base that handleSystemValue
	 * subtracts when counting records.
	 */
	private int nextAddress = 256;
	/**
	 * Records still to fetch; lowered by 20 per reply, so it can drop below zero after the last
	 * block.
	 */
	private int numRecords = 0;

	/** Command reading the system value that holds the punch record pointer **/
	private static int[] GET_PUNCH_PTR = { 0xFF, 0x02, 0x83, 0x02, 0x00, 0x80, 0xBF, 0x17, 0x03 };

	public PunchRecordProcessor(SIPortHandler parent) {
		super(parent);
	}

	protected void handleMessage(PortMessage message) {
		printTrace(message);
		// Each waiting state accepts one message type, and any other type is reported and drops
		// back to IDLE; in a state outside these three a message is only reported.
		switch (state) {
		case AWAIT_MODE_CHANGE:
			switch (message.getMessageType()) {
			case 22:
				handleModeChange(message);
				break;
			default:
				System.out.println("Error PRb: " + SIPortHandler.CommandStrings[message.getMessageType()]
						+ " received in state " + StateStrings[state]);
				state = IDLE;
			}
			break;
		case AWAIT_SYS_DATA:
			switch (message.getMessageType()) {
			case 23:
				handleSystemValue(message);
				break;
			default:
				System.out.println("Error PRa: " + SIPortHandler.CommandStrings[message.getMessageType()]
						+ " received in state " + StateStrings[state]);
				state = IDLE;
			}
			break;
		case AWAIT_PUNCH_RECORD:
			switch (message.getMessageType()) {
			case 26:
				autoSend = true;
				handlePunchRecords(message);
				break;
			default:
				System.out.println("Error PRc: " + SIPortHandler.CommandStrings[message.getMessageType()]
						+ " received in state " + StateStrings[state]);
				state = IDLE;
			}
			break;
		default:
			System.out.println("Error PRd: " + SIPortHandler.CommandStrings[message.getMessageType()]
					+ " received in state " + StateStrings[state]);
		}
	}

	/**
	 * The command to change mode was acknowledged
	 * 
	 * @param pm
	 */
	private void handleModeChange(PortMessage pm) {
		try {
			parent.send(GET_PUNCH_PTR);
			state = AWAIT_SYS_DATA;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void handleSystemValue(PortMessage message) {
		prs = new PunchRecordSaver();
		int[] data = message.getData();
		int pointerHigh = data[38 - 1];
		// A high byte of 0xFF is read as zero.
		if (pointerHigh == 0xFF) {
			pointerHigh = 0;
		}
		addressPtr = (pointerHigh << 16) + (data[39 - 1] << 8) + data[40 - 1];
		// Records are 6 bytes each from address 0x100; a pointer of 0x178 gives (0x178 - 0x100) /
		// 6 = 20 records.
		numRecords = (addressPtr - 0x100) / 6;
		System.out.println("Punch Pointer = 0x" + Integer.toHexString(addressPtr));
		downloadRecords();
		state = AWAIT_PUNCH_RECORD;

	}

	private void handlePunchRecords(PortMessage message) {
		savePunches(message);
		numRecords -= 20;
		// Steps past the 20 records of 6 bytes just requested.
		nextAddress += (20 * 6);
		if (numRecords > 0) {
			downloadRecords();
		} else {
			for (IPunchRecordData p : prs.getPunchRecords())
				System.out.println(p.formatCSV());
		}

	}

	private void savePunches(PortMessage pm) {
		int data[] = pm.getData();
		IPunchRecordData p;
		// Records are 6-byte groups starting at index 7; a group whose third byte exceeds 0xa0 is
		// skipped.
		for (int i = 8 - 1; i < data.length - 6; i += 6) {
			if (data[i + 3 - 1] > 0xa0)
				continue;
			// Seconds from the third and fourth bytes, plus twelve hours when bit 0 of the fifth
			// byte is set; bytes 0x01, 0x2C with that bit clear give 300.
			long time = (data[i + 3 - 1] << 8) + data[i + 4 - 1] + (data[i + 5 - 1] & 1) * 12 * 60 * 60;
			long series = data[i + 6 - 1];
			// The sixth byte is the series: 5 or less is scaled by 100000, larger is shifted left
			// 16, so series 2 with bytes 0x30, 0x39 gives 200000 + 12345 = 212345.
			if (series <= 5)
				series *= 100000;
			else
				series <<= 16;
			long siNumber = series + (data[i + 1 - 1] << 8) + data[i + 2 - 1];
			// Seconds are turned into milliseconds for the record.
			p = prototype().newPunchRecord(0, IPunchRecordData.TYPE_FINISH, siNumber + "", time * 1000);
			prs.addPunch(p);
			System.out.println(p.formatCSV());
		}
	}

	private void downloadRecords() {
		System.out.println(numRecords);
		int len = 20;
		// At most 20 records per request, so the length byte is at most 120.
		if (numRecords < 20)
			len = numRecords;
		len *= 6;
		int[] downloadCommand = new int[] { 0xFF, 0x02, 0x81, 4, 0, 1, 0, len, 0, 0, 0x03 };
		try {
			// nextAddress goes into indexes 4 to 6, high part first, and the CRC from
			// SIPortReader.crc into indexes 8 and 9.
			downloadCommand[4] = (nextAddress >> 16);
			downloadCommand[5] = (nextAddress >> 8);
			downloadCommand[6] = nextAddress & 0xff;
			int crc = SIPortReader.crc(2, 6, downloadCommand);
			downloadCommand[8] = (crc >> 8);
			downloadCommand[9] = (crc & 0xff);
			System.out.println("CRC = " + Integer.toHexString(crc));
			parent.send(downloadCommand);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void getPunchRecords() {

		try {
			// Starts the exchange; handleMessage then drives each later step through the state
			// field.
			parent.send(SIPortHandler.REMOTE_MODE_COMMAND);
			state = AWAIT_MODE_CHANGE;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
