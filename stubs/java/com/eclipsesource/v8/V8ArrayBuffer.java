/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8ArrayBuffer: a JavaScript ArrayBuffer holding the bytes of a
 * ByteBuffer (from position 0 to its limit).
 */
package com.eclipsesource.v8;

import java.nio.ByteBuffer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

public class V8ArrayBuffer extends V8Value {
    private final NativeArrayBuffer buffer;

    public V8ArrayBuffer(V8 v8, ByteBuffer data) {
        super(v8);
        ByteBuffer bytes = data.duplicate();
        bytes.rewind();
        Context cx = v8.enter();
        try {
            buffer = (NativeArrayBuffer) cx.newObject(v8.scope, "ArrayBuffer", new Object[] {bytes.limit()});
        } finally {
            Context.exit();
        }
        bytes.get(buffer.getBuffer());
    }

    @Override
    Object toJs() {
        return buffer;
    }
}
