/*
 * Covers ResultData's CSV line, the 12-hour shift in evaluateTimes and the result of compare, plus
 * ResultObject joining several cards of one competitor.
 */
package org.jalravex.sireader.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ResultDataTest {
	static final long HOUR = 3600000;

	@Test
	void csvRoundTripSkipsABadPunch() {
		// Fields: number, clear, check, start, finish, then code and time pairs; "--:--:--" is
		// read as the raw time -1.
		String line = "412345;;9:00:00;10:00:00;10:45:30;31;10:05:00;32;--:--:--;";
		ResultData card = ResultData.parseCSV(line);
		assertEquals(line, card.formatCSV());
		assertEquals("412345", card.getSiIdent());
		assertEquals(9 * HOUR, card.getCheckTime());
		assertEquals(-2, card.getClearTime());
		assertEquals(-1, card.getPunches().get(1).getRawTime());

		// The pair whose code "x" is not a number is left out together with its time.
		assertEquals("1;;;;;31;10:05:00;", ResultData.parseCSV("1;;;;;x;10:00:00;31;10:05:00").formatCSV());
	}

	@Test
	void evaluateTimesShiftsByTwelveHoursAroundTheZeroTime() {
		// With the zero time at 10:00, start 2:00 becomes 14:00 and punch 1:00 becomes 13:00,
		// while finish 9:30 and check 2:00 stay as they are.
		ResultData card = ResultData.parseCSV("1;;2:00:00;2:00:00;9:30:00;1;1:00:00;");
		card.setCourseZeroTime(10 * HOUR);
		try {
			card.evaluateTimes();
		} finally {
			// Put back to 90 minutes whatever evaluateTimes does.
			card.setCourseZeroTime(90 * 60 * 1000);
		}
		assertEquals(14 * HOUR, card.getStartTime());
		assertEquals(9 * HOUR + HOUR / 2, card.getFinishTime());
		assertEquals(13 * HOUR, card.getPunches().get(0).getTime());
		assertEquals(2 * HOUR, card.getCheckTime());
	}

	@Test
	void compareTellsSameBiggerAndDifferent() {
		// BIGGER when the other card has the same punches plus more; DIFFERENT for a changed code,
		// a changed start or null.
		ResultData card = ResultData.parseCSV("1;;;10:00:00;;31;10:05:00;");
		assertEquals(ResultData.RESULT_SAME, card.compare(ResultData.parseCSV("1;;;10:00:00;;31;10:05:00;")));
		assertEquals(ResultData.RESULT_BIGGER, card.compare(ResultData.parseCSV("1;;;10:00:00;;31;10:05:00;32;10:09:00;")));
		assertEquals(ResultData.RESULT_DIFFERENT, card.compare(ResultData.parseCSV("1;;;10:00:00;;33;10:05:00;")));
		assertEquals(ResultData.RESULT_DIFFERENT, card.compare(ResultData.parseCSV("1;;;10:01:00;;31;10:05:00;")));
		assertEquals(ResultData.RESULT_DIFFERENT, card.compare(null));
	}

	/**
	 * A card with one punch at 10:00; -2 stands for no time and prints as an empty field. It is
	 * also used by CompetitorObjectTest.
	 */
	static ResultObject card(String number, long start, long finish, int code) {
		ResultObject card = new ResultObject();
		card.setSiIdent(number);
		card.setStartTime(start);
		card.setFinishTime(finish);
		card.addPunch(new PunchObject(code, 10 * HOUR));
		return card;
	}

	@Test
	void resultObjectJoinsAStartCardAndAFinishCard() {
		// Card 2 is put first, yet the joined line lists 31 before 32. It takes the number and
		// start of card 1 and the finish of card 2, with punches in SI number order.
		Map<SiNumber, ResultObject> cards = new LinkedHashMap<SiNumber, ResultObject>();
		cards.put(new SiNumber("2"), card("2", -2, 11 * HOUR, 32));
		cards.put(new SiNumber("1"), card("1", 9 * HOUR, -2, 31));
		ResultObject joined = new ResultObject(cards);
		assertEquals("1;;;9:00:00;11:00:00;31;10:00:00;32;10:00:00;", joined.formatCSV());

		// With no card carrying a finish, the finish field stays empty.
		cards.remove(new SiNumber("2"));
		assertEquals("1;;;9:00:00;;31;10:00:00;", new ResultObject(cards).formatCSV());

		// 1a falls between 1 and 2, so its punch 33 comes between theirs.
		cards.put(new SiNumber("1a"), card("1a", -2, -2, 33));
		cards.put(new SiNumber("2"), card("2", -2, 11 * HOUR, 32));
		assertEquals("1;;;9:00:00;11:00:00;31;10:00:00;33;10:00:00;32;10:00:00;", new ResultObject(cards).formatCSV());
	}
}
