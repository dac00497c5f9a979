/*
 * Thread that stands in for the serial port. Once a second it checks debugres.csv in the debug
 * directory, and when the file has changed since last seen it queues the first line as a type 17
 * PortMessage carrying a debug card. showNow prints a timing trace.
 */
package org.jalravex.sireader.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Calendar;
import java.util.Vector;

public class SIDebugReader extends Thread {
	/** Debug Info **/
	private File debugFile = null;
	private long debugTime = 0;

	private Vector<PortMessage> queue = null;

	/**
	 * Volatile so that halt from another thread is seen; the loop then ends after its current
	 * sleep.
	 */
	private volatile boolean running = true;

	public SIDebugReader(Vector<PortMessage> queue, SIPortHandler parent) {
		super();
		setName("SI Port Reader");
		this.queue = queue;

		String debFileName = parent.getDebugDir() + "/" + "debugres.csv";
		debugFile = new File(debFileName);
		// Starting from the current modification time means content present at construction is
		// read only after the file changes again.
		debugTime = debugFile.lastModified();
	}

	/**
	 * Simulate the serial port by reading from the debug file
	 */
	public void run() {
		while (running) {
			try {
				sleep(1000);
			} catch (Exception e) {
			}
			if (debugFile != null) {
				if (debugFile.exists()) {
					long newTime = debugFile.lastModified();
					if (newTime > debugTime) {
						debugTime = newTime;
						String input = null;
						BufferedReader in;
						try {
							in = new BufferedReader(new FileReader(debugFile));
							input = in.readLine();
							in.close();
							// An empty file queues nothing and skips the trace.
							if (input == null)
								continue;

							PortMessage pm = new PortMessage();
							pm.setMessageType(17);
							pm.setDebugCard(input);
							queue.add(pm);
						} catch (Exception e) {
							System.out.println("Cannot read " + input + " from debugfile");
							e.printStackTrace();
						}
						showNow("SSim Received: f ");
					}
				}
			}
		}
	}

	/**
	 * Stop simulating
	 */
	public void halt() {
		running = false;
	}

	/** Debug info **/

	private static long oldtime = 0;

	public static void showNow(String here) {
		Calendar realCal = Calendar.getInstance();

		long hrs = realCal.get(Calendar.HOUR_OF_DAY);
		long mins = realCal.get(Calendar.MINUTE);
		long secs = realCal.get(Calendar.SECOND);
		long msecs = realCal.get(Calendar.MILLISECOND);
		// Milliseconds since midnight, so 1:02:03.004 gives 3723004; oldtime is static, so the
		// difference is measured from the previous call by any caller.
		long tot = msecs + 1000 * (secs + 60 * (mins + 60 * hrs));
		long diff = tot - oldtime;
		oldtime = tot;
		System.out.println(here + ": " + tot + " : " + diff);
	}

}
