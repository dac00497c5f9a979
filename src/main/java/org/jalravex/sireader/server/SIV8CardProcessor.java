/*
 * Reads a V8-family card as two extended data blocks (0 and 1) through a state machine. A request
 * message from IDLE triggers a read of block 0, while an auto-sent block 0 is stored directly.
 * Either path then asks for block 1. When block 1 arrives the card is ACKed, decoded by
 * bytesToSIV8Card from v8data0 and v8data1, and passed to processCard. Any unexpected message, and
 * any failed send, resets to IDLE.
 */
package org.jalravex.sireader.server;

/**
 * Class to read SportIdent card contents and places them in
 * an SICard object.
 */
public class SIV8CardProcessor extends SICardProcessor {

    /**
     * Read commands for block 0 and block 1. Block 1 is requested both after a requested block 0
     * and after an auto-sent one.
     */
    protected static int[] GET_V8_DATA_EX_0 = {2, 2, 0xEF, 1, 0, 0xE2, 9, 3};
    protected static int[] GET_V8_DATA_EX_1 = {2, 2, 0xEF, 1, 1, 0xE3, 9, 3};

    /**
     * Null until the first reset or block message; both are assigned before bytesToSIV8Card reads
     * them.
     */
    private int[] v8data0;
    private int[] v8data1;

    public SIV8CardProcessor(SIPortHandler parent) {
        super(parent);
    }

    protected void handleFO(PortMessage message) {
        reset();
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
            case AWAIT_V8_DATA0:
                handleV8Data0(message);
                break;
            case AWAIT_V8_DATA1:
                handleV8Data1(message);
                break;
            default:
                System.out.println("Error V8: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
                reset();
	            break;
        }
    }

    /**
     * Unlike the V6 processor, any unexpected message in IDLE also calls reset().
     */
    protected void handleIdle(PortMessage message) {
        try {
            switch (message.getMessageType()) {
                case 19:
                    parent.send(GET_V8_DATA_EX_0);
                    state=AWAIT_V8_DATA0;
                    break;
                case 21:
                    // Extended block messages must report 0x83 at index 1 and carry the block
                    // number at index 4; only block 0 may start an auto-sent read.
                    if (message.getData()[1] != 0x83) {
                        System.out.println("Error.  V8 Ex message rececived with length = "+message.getData()[1]);
                        reset();
                        break;
                    }
                    if (message.getData()[4] != 0) {
                        System.out.println("Error V8a1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[4]+" received in state "+StateStrings[state]);
                        reset();
                        break;
                    }
                    state = AWAIT_V8_DATA1;
                    autoSend=true;
                    v8data0 = message.getData();
                    // The state is set before the send, so a failed send falls through to the
                    // catch, which resets to IDLE.
                    parent.send(GET_V8_DATA_EX_1);
                    break;
                default:
                    System.out.println("Error V8a: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
                    reset();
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
     * Stores block 0 of a requested read and asks for block 1; a type 9 message abandons the read.
     */
    protected void handleV8Data0(PortMessage message) {
        try {
            switch (message.getMessageType()) {
                case 9:
                    reset();
		            break;
                case 21:
                    if (message.getData()[1] != 0x83) {
                        System.out.println("Error.  V8 Ex message rececived with length = "+message.getData()[1]);
                        reset();
                        break;
                    }
                    v8data0 = message.getData();
                    if (message.getData()[4] != 0) {
                        System.out.println("Error V8b1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[4]+" received in state "+StateStrings[state]);
                        reset();
                        break;
                    }
                    parent.send(GET_V8_DATA_EX_1);
                    state = AWAIT_V8_DATA1;
                    break;
                default:
                    System.out.println("Error V8b: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
                    reset();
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
     * Accepts only block 1. A type 4 or 9 message, or a wrong block number, discards both blocks.
     */
    protected void handleV8Data1(PortMessage message) {
        switch (message.getMessageType()) {
            case 4:
            case 9:
                reset();
                break;
            case 21:
                if (message.getData()[1] != 0x83) {
                    System.out.println("Error.  V8 Ex message rececived with length = "+message.getData()[1]);
                    reset();
                    break;
                }
                if (message.getData()[4] != 1) {
                    System.out.println("Error V8c1: "+SIPortHandler.CommandStrings[message.getMessageType()]+"."+message.getData()[4]+" received in state "+StateStrings[state]);
                    reset();
                    break;
                }
                // The ACK is sent before decoding; a failed send clears the blocks, so the card is
                // not processed.
                try {
                    parent.send(SIPortHandler.ACK_COMMAND);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    reset();
                    parent.restart();
                    break;
                }
                v8data1 = message.getData();
                IResultData card = bytesToSIV8Card(v8data0, v8data1);
                processCard(card);
                // After an auto-sent read the processor goes back to idle; otherwise it waits in
                // AWAIT_FO for the card to be removed.
                if (autoSend)
                    reset();
                else
                    state = AWAIT_FO;
                break;
            default:
                System.out.println("Error V8c: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
                reset();
                break;
        }
    }

    protected void reset() {
        state = IDLE;
        v8data0 = new int[128];
        v8data1 = new int[128];
        autoSend = false;
    }

    /**
     * Offsets are absolute indexes into the message data. Byte 29 of block 0 selects the layout:
     * normally 18 punches in block 0 from offset 61 and 18 in block 1 from offset 5; for type 2,
     * none in block 0 and up to 30 in block 1 from offset 13.
     */
    protected IResultData bytesToSIV8Card(int[] data0, int[] data1)  {
        int cardType  = getByte(data0, 29);
        int max0 = 18;
        int max1 = 18;
        int cardBase0 = 61;
        int cardBase1 = 5;

        if (cardType == 2) {
            cardBase0 = 0;
            cardBase1 = 13;
            max0 = 0;
            max1 = 30;
        }

        IResultData card = prototype().newData();
        // Only the low 24 bits of the four bytes at 29 to 32 form the card number, so it never
        // exceeds 16777215.
        long num = getDoubleWord(data0, 29, 30, 31, 32) & 0xFFFFFFL;
        card.setSiIdent(Long.toString(num));
        IPunchObject punch = getV8Punch(data0, 17);
        card.setStartTime(punch.getRawTime());
        punch = getV8Punch(data0, 21);
        card.setFinishTime(punch.getRawTime());
        punch = getV8Punch(data0, 13);
        card.setCheckTime(punch.getRawTime());
        punch = getV8Punch(data0, 13);
        card.setClearTime(punch.getRawTime());
        // With the default layout, a count of 25 reads 18 records from block 0 and 7 from block 1.
        // With type 2, a count of 12 reads all 12 from block 1, since max0 is 0. Counts beyond
        // max0 plus max1 are cut off.
        int numberOfPunches = getByte(data0, 27);
        int data0Punches = numberOfPunches;
        int data1Punches = 0;
        if (numberOfPunches > max0) {
            data0Punches = max0;
            data1Punches = numberOfPunches - data0Punches;
        }
        if (data1Punches > max1) {
            data1Punches = max1;
        }
        for (int i = 0; i < data0Punches; i++)
            card.addPunch(getV8Punch(data0, cardBase0 + (i * 4)));
        for (int i = 0; i < data1Punches; i++)
            card.addPunch(getV8Punch(data1, cardBase1 + (i * 4)));

        print(data0, data1, null);
        return card;
    }

    /**
     * Each record is 4 bytes: a flag byte whose bit 0 adds twelve hours to a valid time, the
     * control code, and a 16-bit time scaled by 1000 before it is compared with INVALID_TIME.
     */
    protected IPunchObject getV8Punch(int[] bytes, int index) {
        int byte0 = getByte(bytes, index);
        int code = getByte(bytes, index + 1);
        long punchTime = getWord(bytes, index + 2, index + 3) * 1000L;
        if (punchTime == INVALID_TIME) {
            punchTime = IPunchObject.INVALID;
        } else if ((byte0 & 1) != 0) {
            punchTime += IPunchObject.TWELVE_HOURS;
        }
        return prototype().newPunch(code, punchTime);
    }
}
