/*
 * Stand-in for net.sf.scuba.smartcards.IsoDepCardService (SCUBA's Android card service, not
 * served): the card service that the served scuba-smartcards CardService.getInstance looks up by
 * this name for an android.nfc.tech.IsoDep; it sends each APDU with IsoDep.transceive.
 */
package net.sf.scuba.smartcards;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * Connects to, exchanges APDUs over and closes an IsoDep link, keeping the session state; unlike
 * SCUBA's class, transmit here tells no APDU listeners of each exchange.
 */
public class IsoDepCardService extends CardService {

    private final IsoDep isoDep;

    public IsoDepCardService(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void open() throws CardServiceException {
        try {
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
            state = SESSION_STARTED_STATE;
        } catch (IOException e) {
            throw new CardServiceException("Could not connect to the card", e);
        }
    }

    @Override
    public boolean isOpen() {
        return state == SESSION_STARTED_STATE && isoDep.isConnected();
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        try {
            return new ResponseAPDU(isoDep.transceive(command.getBytes()));
        } catch (IOException e) {
            throw new CardServiceException("Could not exchange the APDU", e);
        }
    }

    @Override
    public byte[] getATR() {
        return isoDep.getHistoricalBytes();
    }

    @Override
    public boolean isExtendedAPDULengthSupported() {
        return isoDep.isExtendedLengthApduSupported();
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (IOException e) {
            // already closed
        }
        state = SESSION_STOPPED_STATE;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof TagLostException) {
                return true;
            }
        }
        return false;
    }
}
