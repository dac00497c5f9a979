/*
 * Replays debug input as card downloads: from construction it sits in the DEBUGGER state, turns
 * each debug card string into a result and passes it to processCard. A message in any other state
 * is reported and the state is reset to DEBUGGER.
 */
package org.jalravex.sireader.server;

public class SIDebugCardProcessor extends SIV5CardProcessor {
	/** Debug Info **/
	protected long debugTime = 0;

	public SIDebugCardProcessor(SIPortHandler parent) {
		super(parent);
		state = DEBUGGER;

	}

	protected void handleMessage(PortMessage message) {
		printTrace(message);
		switch (state) {
		case DEBUGGER:
			handleDebug(message);
			break;
		default:
			System.out.println("Error DEBUGGER: " + SIPortHandler.CommandStrings[message.getMessageType()]
					+ " received in state " + StateStrings[state]);
			state = DEBUGGER;
		}
	}

	private void handleDebug(PortMessage message) {
		String input = message.getDebugCard();
		if (input == null)
			return;
		IResultData card = null;
		String[] octets = input.split(" ");
		// A null string is ignored; more than one space-separated token is read as a hex dump,
		// otherwise the line is parsed as CSV.
		if (octets != null && octets.length > 1)
			card = cardFromOctets(octets);
		else {
			card = prototype().newDataFromCSV(input);
		}
		processCard(card);
	}
}
