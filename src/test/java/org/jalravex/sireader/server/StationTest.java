/*
 * Runs the handler, SIPortReader, the card processors and the RXTX library against a Python script
 * that serves a pseudo-terminal at a path in a temporary directory. It answers from the cards and
 * punches files. Each test starts the script and a handler, queues messages and waits for the
 * expected CSV lines on System.out. Options select legacy frames or cards sent without a request.
 */
package org.jalravex.sireader.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jalravex.sireader.common.ResultData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The handler, reader, card processors and serial library against the station stand-in on a
 * pseudo-terminal.
 */
class StationTest {
	@TempDir
	static Path dir;
	static String port;

	/**
	 * Card lines read series, number, check, start, finish, then code/time. The SI6 and SI8 lines
	 * repeat the check time in the clear field, and "-" gives dashes.
	 */
	static final String SI5 = "5 212345 9:00:00 10:00:00 10:45:30 31/10:05:00";
	static final String SI5_LINE = "212345;;9:00:00;10:00:00;10:45:30;31;10:05:00;";
	static final String SI6 = "6 654321 9:01:00 10:01:00 14:30:00 41/10:06:00 42/13:10:00";
	static final String SI6_LINE = "654321;9:01:00;9:01:00;10:01:00;14:30:00;41;10:06:00;42;13:10:00;";
	static final String SI8 = "8 2012345 9:02:00 10:02:00 10:40:00 51/10:07:00 52/15:20:00";
	static final String SI8_LINE = "2012345;9:02:00;9:02:00;10:02:00;10:40:00;51;10:07:00;52;15:20:00;";
	static final String SI9 = "9 1234567 - 10:03:00 10:50:00";
	static final String SI9_LINE = "1234567;--:--:--;--:--:--;10:03:00;10:50:00;";

	@BeforeAll
	static void portName() {
		port = dir.resolve("ttySI").toString();
		// Lists the path for RXTX, so getPortIdentifier in restart can find a port it would not
		// find by scanning.
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
	}

	/**
	 * Starts the stand-in with these cards and punches, and the handler on its port; sends the
	 * messages and waits for the expected lines.
	 */
	private void run(List<String> cards, List<String> punches, int[] messages, List<String> expected,
			String... options) throws Exception {
		// Written again on each run, so the second run in one test reads its own cards.
		Files.write(dir.resolve("cards.txt"), cards);
		Files.write(dir.resolve("punches.txt"), punches);
		List<String> command = new ArrayList<String>(List.of("python3", "stubs/si_station.py", port, "--cards",
				dir.resolve("cards.txt").toString(), "--punches", dir.resolve("punches.txt").toString()));
		command.addAll(List.of(options));
		Process station = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(dir.resolve("station.log").toFile()).start();
		// Waits up to 5 s for the script to create the port link, then goes on anyway; restart
		// would then print that the port cannot be opened.
		for (int i = 0; i < 100 && !Files.isSymbolicLink(Path.of(port)); i++)
			Thread.sleep(50);
		// Created before the handler starts, so no printed line is missed.
		Console console = new Console();
		SIPortHandler handler = new SIPortHandler(new ResultData());
		handler.setPortName(port);
		handler.setDebugDir(dir.toString());
		try {
			handler.start();
			// 3 opens the port and 2 asks for the punch records; they are handled in this order.
			for (int message : messages)
				handler.sendMessage(new PortMessage(message));
			// Waits up to 15 s; a line listed twice must be printed twice.
			console.await(expected);
		} finally {
			// The handler is stopped and the port closed before the script is killed.
			handler.interrupt();
			handler.join(5000);
			console.close();
			station.destroy();
			station.waitFor();
		}
	}

	@Test
	void readsACardOfEachSeries() throws Exception {
		// a SI5 card with 33 punches: 30 with times, then three codes only
		StringBuilder card = new StringBuilder("5 12345 - 10:00:00 11:45:30");
		StringBuilder line = new StringBuilder("12345;;--:--:--;10:00:00;11:45:30;");
		for (int i = 1; i <= 33; i++) {
			card.append(String.format(" %d/10:%02d:00", 30 + i, i));
			// Punches 31 to 60 print with their times, and 61 to 63 print the code with an empty
			// time.
			line.append(i <= 30 ? String.format("%d;10:%02d:00;", 30 + i, i) : (30 + i) + ";;");
		}
		// Deleted so the count below holds only this run's lines: one per card read, five in all.
		Files.deleteIfExists(dir.resolve("hex.txt"));

		run(List.of(card.toString(), SI5, SI6, SI8, SI9), List.of(), new int[] { 3 },
				List.of(line.toString(), SI5_LINE, SI6_LINE, SI8_LINE, SI9_LINE));

		assertEquals(5, Files.readAllLines(dir.resolve("hex.txt")).size());
	}

	@Test
	void readsLegacyFrames() throws Exception {
		run(List.of(SI5, SI6), List.of(), new int[] { 3 }, List.of(SI5_LINE, SI6_LINE), "--legacy");
	}

	@Test
	void readsAutosentCards() throws Exception {
		run(List.of(SI5, SI6, SI8, SI9), List.of(), new int[] { 3 }, List.of(SI5_LINE, SI6_LINE, SI8_LINE, SI9_LINE),
				"--autosend");
		run(List.of(SI5, SI6), List.of(), new int[] { 3 }, List.of(SI5_LINE, SI6_LINE), "--autosend", "--legacy");
	}

	@Test
	void downloadsAndGroupsThePunchRecords() throws Exception {
		// 400000 punches at 10:00 and 11:00, and 2012345 every two minutes from 14:00 to 14:40, 21
		// records. Each record is printed as it is read, then one per group.
		List<String> punches = new ArrayList<String>(List.of("400000 10:00:00", "400000 11:00:00"));
		List<String> expected = new ArrayList<String>(List.of("0,2,400000,10:00:00", "0,2,400000,11:00:00"));
		for (int i = 0; i <= 20; i++) {
			punches.add(String.format("2012345 14:%02d:00", i * 2));
			expected.add(String.format("0,2,2012345,14:%02d:00", i * 2));
		}
		// one record a group: the last of each card's group, a gap of an hour starting a new one
		expected.addAll(List.of("0,2,400000,10:00:00", "0,2,400000a,11:00:00", "0,2,2012345,14:40:00"));

		run(List.of(), punches, new int[] { 3, 2 }, expected);
	}
}
