/*
 * Writes competition settings as a CSV line and reads it back, checking that a comma inside the
 * quoted archive URL does not split the field.
 */
package org.jalravex.sireader.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OrObjectTest {

	@Test
	void csvRoundTripKeepsCommasInQuotedUrls() {
		OrObject settings = new OrObject();
		settings.setCurrentCompetition(12);
		settings.setArchiveURL("http://localhost/archive?a=1,2");
		OrObject read = OrObject.parseCSV(settings.formatCSV());
		assertEquals(12, read.getCurrentCompetition());
		assertEquals("http://localhost/archive?a=1,2", read.getArchiveURL());
		assertEquals(settings.getLiveServer(), read.getLiveServer());
		assertEquals(settings.formatCSV(), read.formatCSV());

		// A two-field line still yields the URL, yet the competition number comes back as 0 rather
		// than 12.
		OrObject broken = OrObject.parseCSV("12,\"http://localhost/a\"");
		assertEquals(0, broken.getCurrentCompetition());
		assertEquals("http://localhost/a", broken.getArchiveURL());
	}
}
