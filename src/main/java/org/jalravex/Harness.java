/*
 * Lists the serial ports that the gnu.io API reports, then builds a SIPortHandler with a new
 * ResultData, a fixed port name and a debug directory. main then calls updateCardReader(3). That
 * call starts the handler thread, sends it a PortMessage, waits up to five seconds and then
 * interrupts the thread.
 */
package org.jalravex;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;

import org.jalravex.sireader.common.ResultData;
import org.jalravex.sireader.server.PortMessage;
import org.jalravex.sireader.server.SIPortHandler;

public class Harness {
	
	private SIPortHandler portHandler;
	
	public Harness() {
        // getPortIdentifiers returns a raw Enumeration, so the cast to a typed one needs the
        // unchecked suppression.
        @SuppressWarnings("unchecked")
		Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
        
        System.out.println("Start of Serial Port list");
        while (portList.hasMoreElements()) {
            CommPortIdentifier portId = portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                System.out.println(portId.getName());
            }
        }
        System.out.println("End of Serial Port list");

        
        portHandler = new SIPortHandler( new ResultData() );
        portHandler.setPortName("/dev/tty.SLAB_USBtoUART");
        portHandler.setDebugDir("/tmp");

		
	}

	public static void main(String[] args) {
		Harness h = new Harness();
		
		h.updateCardReader(3);

	}

	/**
	 * synchronized is required because wait() must hold this object's monitor, or it throws
	 * IllegalMonitorStateException.
	 */
	public synchronized void updateCardReader(int newStatus) {
		if( portHandler == null ) return ;
		
        switch( newStatus ) {
        	// Only status 3 starts the thread; any other status is sent without starting it.
        	case 3:
        		// start the reader thread before it is sent the message
        		if( portHandler.isAlive() == false )
        			portHandler.start();
        		break;
        }

        PortMessage m = new PortMessage( newStatus );
        portHandler.sendMessage( m );
        try {
        	wait(5000);
        } catch( InterruptedException e ) {
        	e.printStackTrace();
        }
        // The handler is interrupted after the wait, however the wait ended.
        portHandler.interrupt();

	}

}
