package org.jalravex.sireader.server;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Catches what the program prints on System.out, and still shows it.
 */
class Console {
	private final PrintStream old = System.out;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	Console() {
		// Every byte goes to the buffer and to the old stream, with auto flush on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				buffer.write(b);
				old.write(b);
			}
		}, true));
	}

	List<String> lines() {
		return Arrays.asList(buffer.toString().split("\n"));
	}

	/**
	 * Waits until every expected line has been printed, as often as it is expected.
	 */
	void await(List<String> expected) throws InterruptedException {
		// Up to 150 tries 100 ms apart, 15 seconds in all.
		for (int i = 0; i < 150; i++) {
			// Copied afresh each round, because remove() uses up one printed line per expected
			// line.
			List<String> left = new ArrayList<String>(lines());
			if (expected.stream().allMatch(left::remove))
				return;
			Thread.sleep(100);
		}
		fail("expected " + expected + " in " + lines());
	}

	void close() {
		System.setOut(old);
	}
}
