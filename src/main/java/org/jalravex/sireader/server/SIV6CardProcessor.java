/*
 * Reads a V6 card as three data blocks (0, 6 and 7) that arrive as separate messages, driven by
 * the state machine in handleMessage. From IDLE, a request message makes the processor send a read
 * command, or an auto-sent block 0 is stored directly. It then waits for block 6 and block 7 in
 * turn, keeping each payload in v6data0, v6data6 and v6data7. When block 7 arrives, createResults
 * decodes all three and the result goes to processCard. In every waiting state an unexpected
 * message calls reset(), which returns to IDLE and discards the stored blocks.
 */
package org.jalravex.sireader.server;

/**
 * Class to read SportIdent card contents and places them in
 * an SICard object.
 *
 */
public class SIV6CardProcessor extends SICardProcessor {
    /**
     * Read commands for a basic (type 8) and an extended (type 18) request; each is sent from IDLE
     * before waiting for block 0.
     */
    protected static byte[] GET_V6_DATA_OTHER_COMMAND = {2, 0x02, 0x61, 0x10, 0x08, 3};
    protected static int[] GET_V6_DATA_OTHER_EX = {2, 2, 0xE1, 1, 0x08, 0x4E, 10, 3};

    /**
     * Raw message data for blocks 0, 6 and 7, kept between messages until block 7 completes the
     * card; reset() replaces them with empty arrays.
     */
    private int[] v6data0 = new int[128];
    private int[] v6data6 = new int[128];
    private int[] v6data7 = new int[128];

    public SIV6CardProcessor(SIPortHandler parent) {
        super(parent);
    }

    protected void handleFO(PortMessage message) {
	    reset();
    }

    /**
     * Returns to IDLE and clears autoSend, so the next card decides afresh whether it is auto-sent
     * or requested.
     */
    protected void reset() {
	    state = IDLE;
	    v6data0 = new int[128];
	    v6data6 = new int[128];
	    v6data7 = new int[128];
	    autoSend = false;
    }

    /**
     * Handler method for PortMessage objects.  Provides a common
     * call point and switch to other, more specific handlers based
     * on the current state.
     * @param message The PortMessage object to handle
     */
    @Override
    protected void handleMessage(PortMessage message) {

        printTrace(message);

        switch (state) {
		case IDLE:
            handleIdle(message);
            break;
		case AWAIT_FO:
			handleFO(message);
			break;
		case AWAIT_V6_DATA0:
            handleV6Data0(message);
            break;
		case AWAIT_V6_DATA6:
            handleV6Data6(message);
            break;
		case AWAIT_V6_DATA7:
            handleV6Data7(message);
            break;
        default:
            System.out.println("Error V6: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
		    reset();
            break;
        }
    }

    /**
     * Only this handler can start a read; an error here prints a message but mostly leaves the
     * state at IDLE rather than calling reset().
     */
    protected void handleIdle(PortMessage message) {
        try {
            switch (message.getMessageType()) {
                case 6:
                    // A basic block message carries its block number at index 2; an auto-sent read
                    // must begin with block 0, otherwise the message is ignored.
                    if (message.getData()[2] != 0) {
                        System.out.println("Error V6a1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[2]+" received in state "+StateStrings[state]);
                         break;
                    }
                    state = AWAIT_V6_DATA6;
                    autoSend=true;
                    v6data0 = message.getData();
                    break;
                case 8:
                    // A request message is answered by sending the read command, and the actual
                    // block 0 is awaited in AWAIT_V6_DATA0.
                    parent.send(GET_V6_DATA_OTHER_COMMAND);
		            state = AWAIT_V6_DATA0;
                    break;
                case 18:
                    parent.send(GET_V6_DATA_OTHER_EX);
		            state = AWAIT_V6_DATA0;
                    break;
                case 20:
		            // Extended block messages must report 0x83 at index 1 and carry the block
		            // number at index 4; anything else resets the processor.
		            if (message.getData()[1] != 0x83) {
		                System.out.println("Error.  V6 Ex message rececived with length = "+message.getData()[1]);
			            reset();
			            break;
		            }
                    if (message.getData()[4] != 0) {
                    
                        System.out.println("Error V6b1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[4]+" received in state "+StateStrings[state]);

                         break;
                    }
                    state = AWAIT_V6_DATA6;
		            autoSend=true;
                    v6data0 = message.getData();
                    break;
                default:
                    System.out.println("Error V6a: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
		            break;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
		    reset();
	        parent.restart();
        }
    }

    /**
     * Accepts block 0 after a read command was sent; a type 9 message abandons the read. autoSend
     * is not set here, so the read counts as requested.
     */
    protected void handleV6Data0(PortMessage message) {
        try {
            switch (message.getMessageType()) {
                case 6:
                    // block 0 is expected with or without auto send
                    if (message.getData()[2] != 0) {
		            	reset();
                        System.out.println("Error V6b1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[2]+" received in state "+StateStrings[state]);
                        break;
                    }
                    state = AWAIT_V6_DATA6;
                    v6data0 = message.getData();
                    break;
                case 9:
		            reset();
		            break;
                case 20:
		            // extended mode
		            if (message.getData()[1] != 0x83) {
		                System.out.println("Error.  V6 Ex message rececived with length = "+message.getData()[1]);
			            reset();
			            break;
		            }
		            if (message.getData()[4] != 0) {
		            	reset();
                        System.out.println("Error V6b2: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[4]+" received in state "+StateStrings[state]);
                        break;
                    }
		            state = AWAIT_V6_DATA6;
                    v6data0 = message.getData();
                    break;
		        default:
		            reset();
                    System.out.println("Error V6b: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
		            break;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
		    reset();
	        parent.restart();
        }
    }

    /**
     * Block 6 must follow block 0 with the matching block number. Type 4 or 9 abandons the read
     * and any other message resets it, so blocks can never be mixed out of order.
     */
    protected void handleV6Data6(PortMessage message) {
        switch (message.getMessageType()) {
            case 4:
                reset();
                break;
            case 6:
                if (message.getData()[2] != 6) {
		            reset();
                    System.out.println("Error V6c1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[2]+" received in state "+StateStrings[state]);
                    break;
                }
                state = AWAIT_V6_DATA7;
                v6data6 = message.getData();
                break;
            case 20:
		            // extended mode
		            if (message.getData()[1] != 0x83) {
		                System.out.println("Error.  V6 Ex message rececived with length = "+message.getData()[1]);
			            reset();
			            break;
		            }
		            if (message.getData()[4] != 6) {
		            	reset();
                        System.out.println("Error V6c2: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[4]+" received in state "+StateStrings[state]);
                    	break;
		            }
		            state = AWAIT_V6_DATA7;
		            v6data6 = message.getData();
		            break;
            case 9:
		            reset();
		            break;
            default:
                reset();
                System.out.println("Error V6c: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
                break;
        }
    }
    
    /**
     * Completes the card with block 7 and decodes it with the same mode (basic or extended) as the
     * arriving message.
     */
    protected void handleV6Data7(PortMessage message) {
        switch (message.getMessageType()) {
            case 4:
                reset();
                break;
            case 6:
                if (message.getData()[2] != 7) {
                    reset();
                    System.out.println("Error V6d1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[2]+" received in state "+StateStrings[state]);
                    break;
                }
                // Only a requested read is ACKed and then waits in AWAIT_FO for removal; an
                // auto-sent read is reset once the card has been processed.
                if (!autoSend) {
                    state = AWAIT_FO;
                    try {
                        parent.send(SIPortHandler.ACK_COMMAND);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        reset();
                        parent.restart();
                        break;
                    }
                }
                v6data7 = message.getData();
                // The three stored blocks are decoded with base offset 3, just past the block
                // number at index 2.
                IResultData card = bytesToSIV6Card(v6data0, v6data6, v6data7);
                processCard(card);
                if (autoSend)
		            reset();
                break;
	        // The extended path mirrors the basic one but decodes with base offset 5, just past
	        // the block number at index 4.
	        case 20:
		            // extended mode
		            if (message.getData()[1] != 0x83) {
		                System.out.println("Error.  V6 Ex message rececived with length = "+message.getData()[1]);
			            reset();
			            break;
		            }
		            if (message.getData()[4] != 7) {
		            	reset();
                        System.out.println("Error V6d1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[4]+" received in state "+StateStrings[state]);
                    	break;
		            }
		            if (!autoSend) {
                        state = AWAIT_FO;
                        try {
                            parent.send(SIPortHandler.ACK_COMMAND);
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                            reset();
                            parent.restart();
                            break;
                        }
                    }
                    v6data7 = message.getData();
                    card = bytesToSIV6CardEx(v6data0, v6data6, v6data7);
                    processCard(card);
                    if (autoSend)
		                reset();
                    break;
            case 9:
		            reset();
		            break;
            default:
                reset();
                System.out.println("Error V6d: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
                break;
      }
    }

    /**
     * @see org.jalravex.sireader.server.SICardProcessor#cardFromOctets(String[])
     */
    protected IResultData cardFromOctets(String[] octetStrings) {
        // Unfilled blocks stay as all-zero arrays. For example, 200 strings fill octets0 and
        // octets6 while octets7 stays zero; it is read only if the punch count in block 0 exceeds
        // 32.
        int[] octets0 = new int[128];
        int[] octets6 = new int[128];        
        int[] octets7 = new int[128];

        parseOctets(octetStrings, 0, octets0);
        if (octetStrings.length > 140)
            parseOctets(octetStrings, 132, octets6);
        if (octetStrings.length > 270)
            parseOctets(octetStrings, 264, octets7);
        return bytesToSIV6Card(octets0, octets6, octets7);
    }

    /**
     * Decodes basic-mode blocks, whose card data starts at index 3 of each message.
     */
    protected IResultData bytesToSIV6Card(int[] data0, int[] data6, int[] data7)  {
        return createResults(data0, data6, data7,3,3,3);
    }

    /**
     * Decodes extended-mode blocks, whose card data starts at index 5 of each message.
     */
    protected IResultData bytesToSIV6CardEx(int[] data0, int[] data6, int[] data7)  {
        return createResults(data0, data6, data7,5,5,5);
    }    

    /**
     * Builds the result from block 0 (identity, fixed times, punch count) and from the punch
     * records in blocks 6 and 7. Each base offset says where card data begins in its block.
     */
    protected IResultData createResults(int[] data0, int[] data6, int[] data7,int base0,int base6,int base7) {
        IResultData card = prototype().newData();
        // The card number is the four bytes at card offsets 10 to 13 of block 0.
        card.setSiIdent(Long.toString(getDoubleWord(data0, base0+10, base0+11, base0+12, base0+13)));
        // Start, finish, check and clear times are each a 4-byte punch record at card offsets 24,
        // 20, 28 and 32, decoded like ordinary punches.
        IPunchObject punch = getV6Punch(data0, base0+24);
        card.setStartTime(punch.getRawTime());
        punch = getV6Punch(data0, base0+20);
        card.setFinishTime(punch.getRawTime());
        punch = getV6Punch(data0, base0+28);
        card.setCheckTime(punch.getRawTime());
       	punch = getV6Punch(data0, base0+32);
        card.setClearTime(punch.getRawTime());
        // Block 6 holds the first 32 punch records and block 7 holds up to 32 more, so at most 64
        // are read. A count of 40 reads 32 from block 6 and 8 from block 7; a count of 70 reads 32
        // and 32 and drops the rest.
        int numberOfPunches = getByte(data0, base0+18);
        int data6Punches = numberOfPunches;
        int data7Punches = 0;
        if (numberOfPunches > 32) {
            data6Punches = 32;
            data7Punches = numberOfPunches - data6Punches;
        }
        if (data7Punches > 32) {
            data7Punches = 32;
        }
        for (int i=0; i<data6Punches; i++)
        	card.addPunch(getV6Punch(data6,base6+i*4));
        for (int i=0; i<data7Punches; i++)
        	card.addPunch(getV6Punch(data7,base7+i*4));
        print(data0, data6, data7);
        return card;
    }

    /**
     * Each record is 4 bytes: a flag byte, the control code and a 16-bit time in the next two
     * bytes, scaled by 1000.
     */
    protected IPunchObject getV6Punch(int[] bytes, int index) {
        int byte0 = getByte(bytes, index);
        int code = getByte(bytes, index+1);
        // INVALID_TIME is compared against the already scaled value, so it is matched after the
        // multiplication.
        long punchTime = getWord(bytes, index+2, index+3)*1000L;
        if (punchTime == INVALID_TIME) {
            punchTime = IPunchObject.INVALID;
        }
        else if (((byte0 & 1) != 0) ) {
            // Bit 0 of the first punch byte marks the afternoon; the 12 hours are added only to a
            // valid time.
            punchTime += IPunchObject.TWELVE_HOURS;
        }
        return prototype().newPunch(code, punchTime);
    }
}
