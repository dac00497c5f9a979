/*
 * Checks the StaticUtils helpers for splitting fields, converting between times and text, and
 * padding to a width, plus TimeHolder.
 */
package org.jalravex.sireader.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StaticUtilsTest {

	@Test
	void tokensKeepQuotedDividersAndEmptyFields() {
		// A quoted divider stays inside its token, an empty field gives an empty token, and the
		// trailing divider adds no token.
		assertEquals(List.of("a", "b;c", "", "d"), StaticUtils.getTokens("a;\"b;c\";;d;", ';'));
	}

	@Test
	void timesToStringAndBack() {
		// -1 prints as dashes and -2 as nothing, while 90000000 ms prints as 25:00:00 without
		// wrapping.
		assertEquals("--:--:--", StaticUtils.formatTimeToString(-1));
		assertEquals("", StaticUtils.formatTimeToString(-2));
		assertEquals("1:02:03", StaticUtils.formatTimeToString(3723000));
		assertEquals("25:00:00", StaticUtils.formatTimeToString(90000000));
		// With true, two parts read as h:mm; with false, they read as mm:ss, so "02:03" is 123000.
		// Three parts read as h:mm:ss either way. A zero time gives -2, and text that cannot be
		// read gives -1.
		assertEquals(3723000, StaticUtils.formatTimeToLong("1:02:03", true));
		assertEquals(3720000, StaticUtils.formatTimeToLong("1:02", true));
		assertEquals(123000, StaticUtils.formatTimeToLong("02:03", false));
		assertEquals(3723000, StaticUtils.formatTimeToLong("1:02:03", false));
		assertEquals(-2, StaticUtils.formatTimeToLong("", true));
		assertEquals(-2, StaticUtils.formatTimeToLong("00:00", false));
		assertEquals(-1, StaticUtils.formatTimeToLong("1:xx", true));
		assertEquals(-1, StaticUtils.formatTimeToLong("2", false));

		TimeHolder time = new TimeHolder(3723000);
		assertEquals("1:02:03", time.getTImeInHrs());
		assertEquals(new TimeHolder(3723000), time);
		// Any time is greater than a -2 holder; null gives false.
		assertTrue(time.greaterThan(new TimeHolder(-2)));
		assertFalse(time.greaterThan(null));
	}

	@Test
	void fixedLengthStringPads() {
		// TO_RIGHT pads on the left. Centering 12 in 5 puts one space before and two after, and a
		// longer value is not cut.
		assertEquals("   ab", StaticUtils.fixedLengthString("ab", 5, StaticUtils.TO_RIGHT));
		assertEquals("ab   ", StaticUtils.fixedLengthString("ab", 5, StaticUtils.TO_LEFT));
		assertEquals(" 12  ", StaticUtils.fixedLengthString(12, 5, StaticUtils.TO_CENTER));
		assertEquals("123456", StaticUtils.fixedLengthString(123456L, 5, StaticUtils.TO_RIGHT));
	}
}
