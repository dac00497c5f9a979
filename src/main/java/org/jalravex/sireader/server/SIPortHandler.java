/*
 * Runs on its own thread and owns the station connection: a type 3 message opens the serial port,
 * or the debug file reader when the port name is "debug". Each reader gets the handler's queue and
 * adds messages to it, and sendMessage adds the program's own commands to the same queue. run
 * takes messages oldest first and handleMessage routes each one by type to one of five card
 * processors, which call back into send and notifyCardDownload. setPortName must come before the
 * type 3 message, and nothing is read until the thread is started.
 */
package org.jalravex.sireader.server;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Owns the serial port and the message queue. Messages from the readers and from the program are
 * taken in order and handed to the card processor that the message type belongs to.
 */
public class SIPortHandler extends Thread {
	/** Names of the message types, indexed by PortMessage.getMessageType() **/
	public static final String[] CommandStrings = { "Unused 0", "Unused 1", "Read Punch Records", "Open Port",
			"Card Removed", "SI5 Data", "SI6 Data", "SI5 Inserted", "SI6 Inserted", "Card Removed Ex", "Unused 10",
			"Unused 11", "Unused 12", "Unused 13", "SI5 Inserted Ex", "Unused 15", "SI5 Data Ex", "Debug Card",
			"SI6 Inserted Ex", "SI8 Inserted", "SI6 Data Ex", "SI8 Data", "Mode Change", "System Value", "Unused 24",
			"Unused 25", "Punch Records" };

	public static final byte[] ACK_COMMAND = { 0x06 };
	/** Sets the station into remote mode **/
	public static final int[] REMOTE_MODE_COMMAND = { 0xFF, 0x02, 0xF0, 0x01, 0x53, 0x73, 0x0A, 0x03 };

	/**
	 * Shared with SIPortReader and SIDebugReader, which add to it from their own threads; Vector's
	 * methods are synchronized, so those adds and the remove(0) in run can interleave.
	 */
	private Vector<PortMessage> queue = new Vector<PortMessage>();
	/**
	 * Handed out through dataPrototype and not otherwise used here.
	 */
	private IResultData prototype = null;
	private String portName = null;
	private String debugDir = null;

	/**
	 * The four connection fields are set by restart and cleared by closePort; out being null is
	 * what makes send refuse to write.
	 */
	private SerialPort serialPort = null;
	private OutputStream out = null;
	private SIPortReader reader = null;
	private SIDebugReader debugReader = null;

	/**
	 * Created once per handler, each with this handler as parent, and kept across every restart.
	 */
	private SIV5CardProcessor v5Processor = new SIV5CardProcessor(this);
	private SIV6CardProcessor v6Processor = new SIV6CardProcessor(this);
	private SIV8CardProcessor v8Processor = new SIV8CardProcessor(this);
	private PunchRecordProcessor punchProcessor = new PunchRecordProcessor(this);
	private SIDebugCardProcessor debugProcessor = new SIDebugCardProcessor(this);
	/** The processor that took the message before, for the card removed messages **/
	private SICardProcessor lastProcessor = null;

	/**
	 * Only names the thread; the port stays closed until a type 3 message has been handled.
	 */
	public SIPortHandler(IResultData prototype) {
		super();
		setName("SI Port Handler");
		this.prototype = prototype;
	}

	public IResultData dataPrototype() {
		return prototype;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public String getDebugDir() {
		return debugDir;
	}

	public void setDebugDir(String debugDir) {
		this.debugDir = debugDir;
	}

	/**
	 * May be called from any thread; the message waits behind those already queued and is handled
	 * only once run is going.
	 */
	public void sendMessage(PortMessage message) {
		queue.add(message);
	}

	/**
	 * Takes the queued messages in order until interrupted, then closes the port.
	 */
	public void run() {
		// sleep clears the interrupt flag when it throws, so the break is needed; without it the
		// loop would see isInterrupted() as false and never end.
		while (!isInterrupted()) {
			if (queue.isEmpty()) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			// Front of the list, so messages are handled in the order they were added.
			PortMessage message = queue.remove(0);
			try {
				handleMessage(message);
			} catch (Exception e) {
				// One failing message, for example an out-of-range type in handleMessage, is
				// printed and the loop moves on to the next.
				e.printStackTrace();
			}
		}
		// Reached only after an interrupt, so stopping the thread also releases the port and halts
		// the reader.
		closePort();
	}

	/**
	 * Types 2 and 3 are carried out here and leave lastProcessor unchanged. Types 4 and 9 go to
	 * whichever processor took the previous message, so type 7 then type 4 sends both to
	 * v5Processor. Types with no processor, such as 0, 1 or 10, and a type 4 or 9 before any
	 * processor has been used, print "not handled".
	 */
	protected void handleMessage(PortMessage message) {
		SICardProcessor processor = null;
		switch (message.getMessageType()) {
		case 2:
			punchProcessor.getPunchRecords();
			return;
		case 3:
			restart();
			return;
		case 4:
		case 9:
			processor = lastProcessor;
			break;
		case 5:
		case 7:
		case 14:
		case 16:
			processor = v5Processor;
			break;
		case 6:
		case 8:
		case 18:
		case 20:
			processor = v6Processor;
			break;
		case 17:
			processor = debugProcessor;
			break;
		case 19:
		case 21:
			processor = v8Processor;
			break;
		case 22:
		case 23:
		case 26:
			processor = punchProcessor;
			break;
		}
		if (processor == null) {
			// A type below 0 or above 26 fails on this index; run catches and prints the
			// exception.
			System.out.println(CommandStrings[message.getMessageType()] + " not handled");
			return;
		}
		// Also set for debug and punch-record messages, so a card removed after a punch frame goes
		// to punchProcessor.
		lastProcessor = processor;
		processor.handleMessage(message);
	}

	/**
	 * Closes the port if it is open and opens it again. The port name "debug" reads the debug
	 * file instead of a port.
	 */
	public void restart() {
		// Closing first means a second type 3 message replaces the old reader and port instead of
		// leaving them running.
		closePort();
		// In debug mode out stays null, so every send throws an IOException.
		if ("debug".equals(portName)) {
			debugReader = new SIDebugReader(queue, this);
			debugReader.start();
			return;
		}
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
			// Waits up to 2000 ms for the port to become free.
			serialPort = (SerialPort) portId.open("SIPortHandler", 2000);
			serialPort.setSerialPortParams(38400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			// read then returns within 100 ms even without data, which lets SIPortReader notice
			// halt().
			serialPort.enableReceiveTimeout(100);
			out = serialPort.getOutputStream();
			reader = new SIPortReader(serialPort.getInputStream(), queue);
			reader.start();
			System.out.println("Port " + portName + " opened");
		} catch (Exception e) {
			System.out.println("Cannot open port " + portName + ": " + e);
			// Releases whatever was opened before the failure, for example a port whose parameters
			// could not be set.
			closePort();
		}
	}

	/**
	 * Can be called with nothing open, since every field is checked for null. The debug reader is
	 * only told to halt. The port reader is halted and joined for up to 1 s before the port is
	 * closed under it.
	 */
	private void closePort() {
		if (debugReader != null)
			debugReader.halt();
		debugReader = null;
		if (reader != null) {
			reader.halt();
			try {
				reader.join(1000);
			} catch (InterruptedException e) {
				// The caught exception cleared the flag; setting it again lets run's loop end.
				interrupt();
			}
		}
		reader = null;
		out = null;
		if (serialPort != null)
			serialPort.close();
		serialPort = null;
	}

	public void send(byte[] data) throws IOException {
		if (out == null)
			throw new IOException("Port " + portName + " is not open");
		out.write(data);
		// Flushes so each command goes out at once rather than sitting in a buffer.
		out.flush();
	}

	public void send(int[] data) throws IOException {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			bytes[i] = (byte) data[i];
		send(bytes);
	}

	public void notifyCardDownload(IResultData card) {
		// The printed CSV line is what the server tests wait for on System.out.
		System.out.println(card.formatCSV());
	}
}
