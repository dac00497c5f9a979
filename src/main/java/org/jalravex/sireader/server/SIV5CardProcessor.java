package org.jalravex.sireader.server;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Class to process SportIdent V5 card data.
 * 
 */
public class SIV5CardProcessor extends SICardProcessor {

    private static byte[] GET_V5_DATA_COMMAND = {2, 0x02, 0x31, 3};
    private static int[] GET_V5_EX_DATA_COMMAND = {2, 2, 0xB1, 0, 0xB1, 0, 3};

    /**
     * Constructor.
     * @param parent SIPortHandler
     */
    public SIV5CardProcessor(SIPortHandler parent) {
        super(parent);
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
            switch (message.getMessageType()) {
                case 5:
		            // Data arriving unrequested in idle is auto-sent, which tells handleData not
		            // to ACK it.
		            autoSend=true;
		            handleV5Data(message);
		            break;
                case 7:
                case 14:
                    handleFi(message);
                    break;
                case 16:
		            autoSend=true;
		            handleV5ExData(message);
		            break;
                default:
                    System.out.println("Error V5a: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
		            state = IDLE;
            }
            break;

		case AWAIT_V5_DATA:
            switch (message.getMessageType()) {
                case 5:
                    handleV5Data(message);
                    break;
                default:
                    System.out.println("Error V5b: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
		            state = IDLE;
            }
            break;

		case AWAIT_V5_EX_DATA:
            switch (message.getMessageType()) {
                case 16:
                    handleV5ExData(message);
                    break;
                default:
                    System.out.println("Error V5c: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
		            state = IDLE;
            }
            break;

		case AWAIT_FO:
            handleFO(message);
            break;

        default:
            System.out.println("Error V5c: "+SIPortHandler.CommandStrings[message.getMessageType()]+" received in state "+StateStrings[state]);
            break;
        }
    }

    protected void handleFi(PortMessage message) {
        try {
            switch (message.getMessageType()) {
	            case 7:
                    // The request type follows the insert message: 7 gets the plain read, 14 the
                    // extended one, each with its own wait state.
                    parent.send(GET_V5_DATA_COMMAND);
		            state = AWAIT_V5_DATA;
                    break;
	            case 14:
                    parent.send(GET_V5_EX_DATA_COMMAND);
		            state = AWAIT_V5_EX_DATA;
                    break;
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
	        state = IDLE;
	        parent.restart();
        }
    }

    protected void handleFO(PortMessage message) {
	    state=IDLE;
    }

    /**
     * Handler for a message containing a V5 data dump.  Only a
     * message of 131 values is processed; the card data starts
     * at offset 2.
     * @param message The PortMessage to handle
     */

    protected void handleV5Data(PortMessage message) {
        try {
            int[] data = message.getData();
            // The 128 card bytes follow a 2-value header, plus one trailing value.
            if (data.length == 131) {
                int[] carddata = new int[128];
		        System.arraycopy(data,2,carddata,0,128);
                handleData(carddata);
	            parent.send(SIPortHandler.ACK_COMMAND);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
	        state = IDLE;
	        parent.restart();
        }
    }

    /**
     * Handler for a message containing an extended V5 data dump.
     * Only a message of 134 values is processed; the card data
     * starts at offset 4.
     * @param message The PortMessage to handle
     */

    protected void handleV5ExData(PortMessage message) {
        try {
            int[] data = message.getData();
            // The extended reply has a 4-value header before the 128 card bytes.
            if (data.length == 134) {
                int[] carddata = new int[128];
                System.arraycopy(data,4,carddata,0,128);
                handleData(carddata);
            }
            else
                System.out.println("V5 message is too small");
        }
        catch(Exception ex) {
            ex.printStackTrace();
	        state = IDLE;
	        parent.restart();
        }
    }

    private void handleData(int[] carddata) throws IOException {
        IResultData card = bytesToSIV5Card(carddata);
        processCard(card);
        // An auto-sent card needs no ACK and returns to idle; a requested card is ACKed here and
        // waits in AWAIT_FO.
        if (autoSend) {
            state = IDLE;
            autoSend=false;
        }
        else {
            parent.send(SIPortHandler.ACK_COMMAND);
            state=AWAIT_FO;
        }
    }

    /**
     * Create an SICard object from the byte array.
     * Invalid times are stored as -1.
     * @param data An int array of data bytes from the card.  Indexed from zero.
     * @return An SICard with the data from the data array.
     */

    protected IResultData bytesToSIV5Card(int[] data) {
        IResultData card = prototype().newData();
        // get card id
        long n = getWord(data, 4, 5);
        int nCardSeries = getByte(data, 6);
        // A series byte other than 1 is scaled into the ident; series 4 with word 12345 gives
        // 412345.
        if (nCardSeries != 1) n += (nCardSeries * 100000L);
        card.setSiIdent(Long.toString(n));
        // get check time if present
        long time = getWord(data, 25, 26) * 1000L;
        if (time == INVALID_TIME) time = IPunchObject.INVALID;
        card.setCheckTime(time);
        // get punch count
        int numPunches = getByte(data, 23) - 1;
        // get start time if present
        time = getWord(data, 19, 20) * 1000L;
        if (time == INVALID_TIME) time = IPunchObject.INVALID;
        card.setStartTime(time);
        ArrayList<IPunchObject> punches = new ArrayList<>();
        int numFullPunches = numPunches;
        // full punches
        if (numFullPunches > 30) numFullPunches = 30;
        for (int i = 0; i < numFullPunches; i++) {
            // Full punches sit in blocks of 16 bytes, five 3-byte punches per block after a lead
            // byte; i=7 gives add=16+6=22, so the code is read at 55.
            int add = (i/5)*16 + (i%5)*3;
            int code = getByte(data, 33+add);
            time = getWord(data, 34+add, 35+add) * 1000L;
            if (time == INVALID_TIME) time = IPunchObject.INVALID;
            IPunchObject punch = prototype().newPunch(code, time);
            punches.add(punch);
        }
        // partial punches if there are more than 30
        if (numPunches > 30) {
            int numPartialPunches = numPunches - 30;
            // Caps the partial punches at 6, so a card yields at most 36 punches.
            if (numPartialPunches > 6) numPartialPunches = 6;
            for (int i = 0; i < numPartialPunches; i++) {
                // Punches 31 to 36 keep only a code, one at the lead byte of each 16-byte block
                // (32, 48, ... 112); NO_TIME marks them as having no time.
                int add = 32 + i * 16;
                int code = getByte(data, add);
                IPunchObject punch = prototype().newPunch(code, IPunchObject.NO_TIME);
                punches.add(punch);
            }
        }
        card.setPunches(punches);
        // get finish time
        time = getWord(data, 21, 22) * 1000L;
        if (time == INVALID_TIME) card.setFinishTime(IPunchObject.INVALID);
        else card.setFinishTime(time);
        // print out the details
        print(data, null, null);
        return card;
    }    

    /**
     * @see org.jalravex.sireader.server.SICardProcessor#cardFromOctets(String[])
     */
    protected IResultData cardFromOctets(String[] octetStrings) {
        // A V5 card has a single 128-byte block, read from octet offset 0.
        int[] octets0 = new int[128];
        parseOctets(octetStrings, 0, octets0);
        return bytesToSIV5Card(octets0);
    }
}
