package com.android.identity;

import java.io.IOException;

import co.nstant.in.cbor.model.DataItem;

/**
 * A DeviceRetrievalMethod named in a DeviceEngagement (ISO 18013-5 8.2.1.1): [type, version,
 * options]. Each supported method opens its own {@link Transport}; methods this reader has no
 * transport for are dropped when the engagement is read.
 */
public abstract class ConnectionMethod {

    /** Message transport of a session: one SessionEstablishment/SessionData per message. */
    public interface Transport {
        void sendMessage(byte[] message) throws IOException;

        /** The next message, or null once the other side has closed the connection. */
        byte[] receiveMessage() throws IOException;

        void close();
    }

    /** The DeviceRetrievalMethod entry for a DeviceEngagement. */
    public abstract DataItem toDeviceEngagement();

    /** Connects to the mdoc as reader. */
    abstract Transport connect() throws IOException;

    /** The method for a DeviceRetrievalMethod entry, or null if this reader cannot use it. */
    static ConnectionMethod fromDeviceEngagement(DataItem method) {
        if (Util.cborLong(Util.cborArray(method).get(0)) == ConnectionMethodTcp.METHOD_TYPE) {
            return ConnectionMethodTcp.fromDeviceEngagementTcp(method);
        }
        return null;
    }
}
