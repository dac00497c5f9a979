/*
 * Checks the punch record CSV form and how PunchRecordSaver reduces a card's punches to one per
 * group.
 */
package org.jalravex.sireader.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.jalravex.sireader.server.IPunchRecordData;
import org.jalravex.sireader.server.PunchRecordSaver;
import org.junit.jupiter.api.Test;

class PunchRecordDataTest {

	@Test
	void csvRoundTrip() {
		// Type 2 is the finish type, and 10:05:00 is 36300000 ms.
		IPunchRecordData record = PunchRecordData.parseCSV("0,2,412345a,10:05:00");
		assertEquals("0,2,412345a,10:05:00", record.formatCSV());
		assertEquals(36300000, record.getTime());
		assertEquals(IPunchRecordData.TYPE_FINISH, record.getType());
		assertEquals(PunchRecordData.parseCSV("0,2,412345a,10:05:00"), record);
	}

	@Test
	void saverKeepsTheLastPunchOfEachGroup() {
		PunchRecordSaver saver = new PunchRecordSaver();
		// The input is out of order. Gaps of 5 and 10 minutes stay in one group, while gaps of 11
		// and 15 minutes start the next group, whose number gets a, then b. The result is 10:05,
		// 10:20 alone, and 10:41; card 99's two punches, 10 minutes apart, keep 12:10.
		String[] records = { "412345,10:20:00", "412345,10:00:00", "412345,10:05:00", "412345,10:31:00",
				"412345,10:41:00", "99,12:00:00", "99,12:10:00" };
		for (String record : records)
			saver.addPunch(PunchRecordData.parseCSV("0,2," + record));
		List<String> groups = new ArrayList<String>();
		for (IPunchRecordData record : saver.getPunchRecords())
			groups.add(record.formatCSV());
		groups.sort(null);
		assertEquals(List.of("0,2,412345,10:05:00", "0,2,412345a,10:20:00", "0,2,412345b,10:41:00",
				"0,2,99,12:10:00"), groups);
	}
}
