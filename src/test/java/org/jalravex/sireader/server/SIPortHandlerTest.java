/*
 * Drives the handler with the port name "debug" and writes a file named debugres.csv into the
 * debug directory. A result line in the file is printed back as it stands, and a line of 128 hex
 * octets is printed as a read SI5 card. Once the file is emptied, nothing more is printed.
 */
package org.jalravex.sireader.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jalravex.sireader.common.ResultData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SIPortHandlerTest {

	@Test
	void debugPortReplaysResultLinesAndCardOctets(@TempDir Path dir) throws Exception {
		// a SI5 card 12345 without check time: start 11:00:00, finish 11:30:00, punch 35 at 11:10:00
		int[] card = new int[128];
		// Every byte the field table does not set is 0xEE.
		Arrays.fill(card, 0xEE);
		// Each row gives an offset and then the bytes written from that offset on.
		int[][] fields = { { 4, 0x30, 0x39, 1 }, { 19, 0x9A, 0xB0, 0xA1, 0xB8, 2 }, { 33, 35, 0x9D, 0x08 } };
		for (int[] field : fields)
			for (int i = 1; i < field.length; i++)
				card[field[0] + i - 1] = field[i];
		StringBuilder octets = new StringBuilder();
		for (int b : card)
			octets.append(String.format("%02x ", b));
		Path file = dir.resolve("debugres.csv");
		Console console = new Console();
		SIPortHandler handler = new SIPortHandler(new ResultData());
		handler.setPortName("debug");
		handler.setDebugDir(dir.toString());
		try {
			handler.start();
			handler.sendMessage(new PortMessage(3));
			// Gives the handler time to handle the type 3 message and start the debug reader
			// before the file is written.
			Thread.sleep(500);
			Files.writeString(file, "412345;;9:00:00;10:00:00;10:45:30;31;10:05:00;\n");
			console.await(List.of("412345;;9:00:00;10:00:00;10:45:30;31;10:05:00;"));
			Files.writeString(file, octets.toString().trim() + "\n");
			console.await(List.of("12345;;--:--:--;11:00:00;11:30:00;35;11:10:00;"));

			// After the file is emptied, 2.5 s without a new line shows that neither an empty file
			// nor earlier content gets printed.
			int printed = console.lines().size();
			Files.writeString(file, "");
			Thread.sleep(2500);
			assertEquals(printed, console.lines().size());
		} finally {
			// Ends run, which closes the port and halts the debug reader; join waits at most 5 s.
			handler.interrupt();
			handler.join(5000);
			console.close();
		}
	}
}
