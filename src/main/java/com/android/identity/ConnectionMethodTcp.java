/*
 * Carries ISO 18013-5 session messages over a plain TCP socket and describes that socket as a
 * DeviceRetrievalMethod entry. The reader rebuilds an instance from the engagement's host and port
 * options and calls connect. Either side can call wrap on a socket it already holds. Both paths
 * end in the same length-prefixed Transport.
 */
package com.android.identity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import co.nstant.in.cbor.model.Array;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

/**
 * Private, non-standard TCP device retrieval (type -10, options {0: host, 1: port}; ISO 18013-5
 * types are positive so it clashes with none). Each message goes as a 4-byte big-endian length
 * followed by the message. TCP has no transport-specific session termination.
 */
public class ConnectionMethodTcp extends ConnectionMethod {
    public static final long METHOD_TYPE = -10;
    private static final long METHOD_VERSION = 1;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes; receiveMessage rejects any frame length above this
     * before allocating a buffer for it.
     */
    private static final int MAX_MESSAGE_SIZE = 16 * 1024 * 1024;

    private final String mHost;
    private final int mPort;

    public ConnectionMethodTcp(String host, int port) {
        mHost = host;
        mPort = port;
    }

    /**
     * Reads the options at index 2 of [type, version, options]. Key 0 must be the text host, and
     * key 1 a number that is narrowed to int for the port. The version is not read.
     */
    static ConnectionMethodTcp fromDeviceEngagementTcp(DataItem method) {
        DataItem options = Util.cborArray(method).get(2);
        return new ConnectionMethodTcp(Util.cborString(Util.cborMapGet(options, 0)),
                (int) Util.cborLong(Util.cborMapGet(options, 1)));
    }

    @Override
    public DataItem toDeviceEngagement() {
        Map options = new Map();
        options.put(new UnsignedInteger(0), new UnicodeString(mHost));
        options.put(new UnsignedInteger(1), new UnsignedInteger(mPort));
        // Produces [-10, 1, {0: host, 1: port}], with -10 written as a CBOR negative integer; this
        // is the same layout fromDeviceEngagementTcp reads back.
        return new Array().add(new NegativeInteger(METHOD_TYPE)).add(new UnsignedInteger(METHOD_VERSION))
                .add(options);
    }

    @Override
    Transport connect() throws IOException {
        return wrap(new Socket(mHost, mPort));
    }

    /** The message framing above over a connected socket (either side). */
    public static Transport wrap(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        return new Transport() {
            @Override
            public void sendMessage(byte[] message) throws IOException {
                // Locking the output stream keeps the length and body of one message together when
                // several threads send at once.
                synchronized (out) {
                    // A 5-byte message goes out as 00 00 00 05 followed by the 5 bytes.
                    out.writeInt(message.length);
                    out.write(message);
                    out.flush();
                }
            }

            @Override
            public byte[] receiveMessage() throws IOException {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    return null;
                }
                if (length < 0 || length > MAX_MESSAGE_SIZE) {
                    throw new IOException("Bad message length " + length);
                }
                byte[] message = new byte[length];
                in.readFully(message);
                return message;
            }

            @Override
            public void close() {
                try {
                    // Closing the socket also closes both streams, so no send or receive works
                    // after this.
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        };
    }

    @Override
    public String toString() {
        return "tcp:host=" + mHost + ":port=" + mPort;
    }
}
