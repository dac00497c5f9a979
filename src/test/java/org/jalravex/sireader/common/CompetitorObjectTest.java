/*
 * Checks CompetitorObject's two text forms: the semicolon CSV line and the comma-separated entry
 * line. It also checks how start and finish times pick their source, how status follows a start
 * punch, elapsed time across midnight, and what happens when an SI card is added.
 */
package org.jalravex.sireader.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CompetitorObjectTest {
	static final long HOUR = 3600000;

	@Test
	void csvRoundTripWithOptionalFields() {
		// A 0 in the ninth field comes back as -2, while 36000000 is kept; the two numbers are
		// counted as two cards.
		CompetitorObject c = CompetitorObject.parseCSV("7;412345,412346a;Ann Lee;OK;Blue;true;M21;36000000;0;1;false;ioa1;5;");
		assertEquals("7;412345,412346a;Ann Lee;OK;Blue;true;M21;36000000;-2;1;false;ioa1;5;", c.formatCSV());
		assertEquals(2, c.getSiNumbers().getNumberOfCards());

		// Eleven fields are enough: the missing ones come back empty or as 0, and both 0 times
		// become -2.
		assertEquals("7;1; ;OK;Blue;false;M21;-2;-2;0;true;;0;",
				CompetitorObject.parseCSV("7;1; ;OK;Blue;false;M21;0;0;0;true").formatCSV());
		// With only ten fields, parsing reads past the end.
		assertThrows(IndexOutOfBoundsException.class, () -> CompetitorObject.parseCSV("7;1;Ann;OK;Blue;false;M21;0;0;0"));
	}

	@Test
	void parseImportReadsAnEntryLine() {
		// Field order in the entry line: last name, first name, status, SI number, rented flag,
		// start time, class, course.
		CompetitorObject c = CompetitorObject.parseImport("Lee,Ann,OK,412345,,10:00,M21,Blue");
		assertEquals("Ann Lee", c.getName());
		assertEquals("412345", c.getSiNumbers().toString());
		assertEquals(10 * HOUR, c.getStartTime());
		assertEquals("M21", c.getClassName());
		assertEquals("Blue", c.getCourse());
		assertFalse(c.isCardRented());

		// An empty SI number or "yes" marks the card as rented, "N" does not, and a line one field
		// short parses to null.
		assertTrue(CompetitorObject.parseImport("Lee,Ann,OK,,,10:00,M21,Blue").isCardRented());
		assertTrue(CompetitorObject.parseImport("Lee,Ann,OK,412345,yes,10:00,M21,Blue").isCardRented());
		assertFalse(CompetitorObject.parseImport("Lee,Ann,OK,412345,N,10:00,M21,Blue").isCardRented());
		assertNull(CompetitorObject.parseImport("Lee,Ann,OK,412345,,10:00,M21"));
	}

	@Test
	void timeSourcesAndStatus() {
		CompetitorObject c = new CompetitorObject();
		assertEquals(CompetitorObject.SourceNone, c.getStartTimeSource());
		assertEquals(CompetitorObject.SourceCourse, c.getFinishTimeSource());
		c.setCourse("[None]");
		assertEquals(CompetitorObject.SourceNone, c.getStartTimeSource());
		c.setCourse("Blue");
		assertEquals(CompetitorObject.SourceCourse, c.getStartTimeSource());
		c.setStartTime(10 * HOUR);
		c.setFinishTime(11 * HOUR);
		assertEquals(CompetitorObject.SourceCompetitor, c.getStartTimeSource());
		assertEquals(CompetitorObject.SourceCompetitor, c.getFinishTimeSource());

		assertEquals(CompetitorObject.NotStarted, c.getStatus());
		// A start punch overrides the competitor's own start time and moves the status from
		// NotStarted to Started; a status set afterwards still wins.
		c.setStartPunch(new PunchRecordObject(0, 1, "412345", 10 * HOUR));
		assertEquals(CompetitorObject.SourceStart, c.getStartTimeSource());
		assertEquals(CompetitorObject.Started, c.getStatus());
		c.setStatus(CompetitorObject.DNF);
		assertEquals(CompetitorObject.DNF, c.getStatus());
	}

	@Test
	void timeTakenAcrossMidnightAndWithoutATime() {
		CompetitorObject c = new CompetitorObject();
		// The finish is before the start, so a day is added: 1:00 + 24:00 − 23:00 = 2:00:00.
		c.setStartTime(23 * HOUR);
		c.setFinishTime(1 * HOUR);
		assertEquals("2:00:00", c.getTimeTaken().getTImeInHrs());
		c.setFinishTime(-2);
		assertEquals(-2, c.getTimeTaken().getTime());
	}

	@Test
	void anAddedCardGivesTheFinishTime() {
		CompetitorObject c = CompetitorObject.parseImport("Lee,Ann,OK,412345,,10:00,M21,Blue");
		// The card's 11:00 finish replaces the competitor's 12:00, which gives 1:00:00 from the
		// 10:00 start.
		c.setFinishTime(12 * HOUR);
		ResultObject card = ResultDataTest.card("412345", -2, 11 * HOUR, 31);
		assertFalse(c.hasThisCard(card));
		assertFalse(c.hasAllCards());

		c.addResult(card);

		assertTrue(c.hasThisCard(card));
		assertTrue(c.hasAllCards());
		assertEquals(11 * HOUR, c.getFinishTime());
		assertEquals(CompetitorObject.SourceSI, c.getFinishTimeSource());
		assertEquals("1:00:00", c.getTimeTaken().getTImeInHrs());
		assertEquals(c, card.getCompetitor());
	}
}
