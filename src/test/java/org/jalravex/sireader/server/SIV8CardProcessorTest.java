/*
 * Checks that a card processor does not report a card when sending the ACK fails.
 */
package org.jalravex.sireader.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jalravex.sireader.common.ResultData;
import org.junit.jupiter.api.Test;

class SIV8CardProcessorTest {

	/**
	 * An SI8 data message of 136 values with data[4] carrying the block number.
	 */
	static PortMessage block(int number) {
		int[] data = new int[136];
		data[1] = 0x83;
		data[4] = number;
		PortMessage message = new PortMessage(21);
		message.setData(data);
		return message;
	}

	@Test
	void aCardWhoseAckFailsIsNotProcessed() {
		List<String> cards = new ArrayList<String>();
		SIPortHandler parent = new SIPortHandler(new ResultData()) {
			// Only the ACK array, compared by identity, fails; other sends succeed and go nowhere,
			// and restart opens nothing.
			public void send(byte[] data) throws IOException {
				if (data == ACK_COMMAND)
					throw new IOException("port lost");
			}

			public void restart() {
			}

			public void notifyCardDownload(IResultData card) {
				cards.add(card.formatCSV());
			}
		};
		SIV8CardProcessor processor = new SIV8CardProcessor(parent);
		// Inserted, then blocks 0 and 1; the failed ACK must stop any card from being reported.
		processor.handleMessage(new PortMessage(19));
		processor.handleMessage(block(0));
		processor.handleMessage(block(1));
		assertEquals(List.of(), cards);
	}
}
