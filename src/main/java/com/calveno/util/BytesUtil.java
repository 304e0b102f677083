/*
 * Converts between objects and bytes using standard Java serialization, and bytes to a String.
 * toObject reverses toByteArray, so the object graph must be Serializable and its classes loadable
 * when reading back.
 */
package com.calveno.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BytesUtil {

    /**
     * flush pushes buffered serialization data into bos before its bytes are copied. The finally
     * block closes both streams even when writeObject throws, for example on a non-Serializable
     * field, and the exception still reaches the caller.
     */
    public static byte[] toByteArray(Object obj) throws IOException {
        byte[] bytes = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            bytes = bos.toByteArray();
        } finally {
            if (oos != null) {
                oos.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
        return bytes;
    }

    /**
     * A null array fails in the ByteArrayInputStream constructor; bytes that are not serialized
     * object data make ObjectInputStream throw an IOException.
     */
    public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
        Object obj = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
            try {
                bis = new ByteArrayInputStream(bytes);
                ois = new ObjectInputStream(bis);
                obj = ois.readObject();
            } finally {
                if (bis != null) {
                    bis.close();
                }
                if (ois != null) {
                    ois.close();
                }
            }
        return obj;
    }

    /**
     * Decodes with the platform default charset rather than by deserializing, so this is not the
     * inverse of toByteArray.
     */
    public static String toString(byte[] bytes) {

        return new String(bytes);
    }
}
