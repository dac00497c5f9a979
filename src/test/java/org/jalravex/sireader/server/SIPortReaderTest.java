/*
 * Checks SIPortReader.crc against commands with known CRCs, and frame cutting on a byte stream
 * with wake-up and ACK bytes, DLE escapes and a bad CRC.
 */
package org.jalravex.sireader.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SIPortReaderTest {

	@Test
	void crcMatchesTheCommandsInTheCode() {
		int[][] commands = { SIV8CardProcessor.GET_V8_DATA_EX_0, SIV8CardProcessor.GET_V8_DATA_EX_1,
				SIV6CardProcessor.GET_V6_DATA_OTHER_EX, SIPortHandler.REMOTE_MODE_COMMAND,
				{ 0xFF, 0x02, 0x83, 0x02, 0x00, 0x80, 0xBF, 0x17, 0x03 }, { 2, 2, 0xB1, 0, 0xB1, 0, 3 } };
		for (int[] command : commands) {
			// Layout: wake-up 0xFF, STX, CMD, LEN, data, two CRC bytes, ETX; the CRC covers LEN +
			// 2 bytes from CMD. For the last command LEN is 0, so the CRC is just CMD and LEN:
			// 0xB100.
			int len = command[3];
			int crc = SIPortReader.crc(2, len + 2, command);
			assertEquals((command[len + 4] << 8) | command[len + 5], crc);
		}
	}

	@Test
	void readerCutsFramesAndDropsABadCrc() {
		// The leading 0xFF and the ACK 0x06 fall outside any frame and are skipped.
		int[] stream = { 0xFF, 0x02, 0x02, 'F', 'I', 0x03, 0x06,
				// legacy SI6 block 0 with the bytes 0x00 and 0x03 behind DLE
				0x02, 0x61, 0x10, 0x00, 0x41, 0x10, 0x03, 0x03,
				// extended SI5 inserted, then the same with a wrong CRC
				0x02, 0xE5, 0x02, 0x00, 0x01, 0x00, 0x00, 0x03,
				0x02, 0xE5, 0x02, 0x00, 0x01, 0x00, 0x01, 0x03 };
		// Gives the first extended frame a correct CRC; the copy keeps 0x00 0x01, which the test
		// expects to be dropped.
		int crc = SIPortReader.crc(16, 4, stream);
		stream[20] = crc >> 8;
		stream[21] = crc & 0xFF;
		byte[] bytes = new byte[stream.length];
		for (int i = 0; i < stream.length; i++)
			bytes[i] = (byte) stream[i];
		Vector<PortMessage> queue = new Vector<PortMessage>();

		// Runs on the test thread; the stream returns -1 at its end, which halts the loop.
		new SIPortReader(new ByteArrayInputStream(bytes), queue).run();

		assertEquals(3, queue.size());
		assertEquals(7, queue.get(0).getMessageType());
		assertEquals(6, queue.get(1).getMessageType());
		// A legacy frame keeps STX and ETX and loses the DLE bytes.
		assertArrayEquals(new int[] { 0x02, 0x61, 0x00, 0x41, 0x03, 0x03 }, queue.get(1).getData());
		assertEquals(14, queue.get(2).getMessageType());
		// An extended frame is kept without STX and ETX.
		assertArrayEquals(new int[] { 0xE5, 0x02, 0x00, 0x01, crc >> 8, crc & 0xFF }, queue.get(2).getData());
	}
}
