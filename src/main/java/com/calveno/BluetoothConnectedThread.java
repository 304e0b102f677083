/*
 * Reads bytes from a Bluetooth socket on its own thread and splits them into frames, where a byte
 * of value 3 opens a frame and a byte of value 2 closes it. Each completed frame becomes a String,
 * which is sent as a Message to the app's current barcode handler when one is set. write() sends
 * text to the device and cancel() closes the socket.
 */
package com.calveno;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads barcode data from a connected bluetooth device.
 */
public class BluetoothConnectedThread extends Thread {
    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    private final Handler mHandler;

    public BluetoothConnectedThread(BluetoothSocket socket, Handler handler) {
        mmSocket = socket;
        mHandler = handler;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;

         try {
            tmpIn = socket.getInputStream();
             tmpOut = socket.getOutputStream();
        } catch (IOException e) { }

        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    public void run() {
        // buffer collects the body of the current frame, up to 2048 bytes. tmpBuf holds the latest
        // raw read, and pos marks the next unread byte in it.
        byte[] buffer = new byte[2048];  // buffer store for the stream
        byte[] tmpBuf = new byte[200];

        // Keep listening to the InputStream until an exception occurs.
        // Bytes after a 3 are collected until a 2, then sent to the barcode handler.
        restart:
        while (true) {
            int outBytesCount = 0;
            int numBytesRead = 0;
            int pos = 0;

            nextMessage:
            while (true) {
                // startTime stays 0 until an opening 3 is found, so an idle stream with no open
                // frame jumps straight back to restart. Once a frame has been open more than 5000
                // ms and no bytes are waiting, the partial frame is dropped by restarting.
                long startTime = 0;
                try {
                    while( true) {
                        if (mmInStream.available() == 0 && pos >= numBytesRead) {
                            if (System.currentTimeMillis()-startTime > 5000)
                                continue restart;
                            continue;
                        }
                        // New data is read only after every byte of the previous read has been
                        // consumed.
                        if ( pos == numBytesRead)
                        {
                            numBytesRead = mmInStream.read(tmpBuf, 0, tmpBuf.length);
                            pos = 0;
                        }
                        if ( startTime == 0) {
                            // Bytes before the opening 3 are skipped, and the 3 itself is consumed
                            // without being stored.
                            while( pos < numBytesRead) {
                                if ( tmpBuf[pos++] == 3) {
                                    startTime = System.currentTimeMillis();
                                    outBytesCount = 0;
                                    break;
                                }
                            }
                        }
                        while( pos < numBytesRead) {
                            char ch = (char) tmpBuf[pos];
                            // For example, the bytes 3, 'A', 'B', 2 produce "AB" in a message with
                            // arg1 set to 2. Bytes after the 2 in the same read stay in tmpBuf and
                            // are scanned for the next 3.
                            if (ch == 2) {
                                Message readMsg = new Message();
                                readMsg.arg1 = 2;
                                // The frame bytes are decoded with the platform default charset.
                                readMsg.obj = new String(buffer, 0, outBytesCount);
                                if ( BCS_App.getCurrentBarCodeHandler() != null)
                                    BCS_App.getCurrentBarCodeHandler().sendMessage(readMsg);
                                pos++;
                                outBytesCount = 0;
                                continue nextMessage;
                            }
                            // A frame longer than 2048 bytes is dropped, and scanning resumes by
                            // searching for the next opening 3.
                            if (outBytesCount >= buffer.length) {
                                outBytesCount = 0;
                                continue nextMessage;
                            }
                            buffer[outBytesCount++] = tmpBuf[pos];
                            pos++;
                        }
                    }
                } catch (IOException e) {
                    // A read error ends the thread for good; only the restart paths above keep it
                    // running.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /* Sends data to the remote device */
    public void write(String input) {
        // The text is encoded with the platform default charset before sending.
        byte[] bytes = input.getBytes();           //converts the String into bytes
        try {
            mmOutStream.write(bytes);
        } catch (IOException e) { }
    }

    /* Shuts down the connection */
    public void cancel() {
        try {
            mmSocket.close();
        } catch (IOException e) { }
    }
}
