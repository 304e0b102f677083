/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Array: the argument list of a function call.
 */
package com.eclipsesource.v8;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Context;

public class V8Array extends V8Value {
    private final List<Object> items = new ArrayList<>();

    public V8Array(V8 v8) {
        super(v8);
    }

    public V8Array push(String value) {
        items.add(value);
        return this;
    }

    public V8Array push(V8Value value) {
        items.add(value.toJs());
        return this;
    }

    @Override
    Object toJs() {
        Context cx = v8.enter();
        try {
            // Each call builds a fresh array; J2V8's V8Array is one live array.
            return cx.newArray(v8.scope, toArgs());
        } finally {
            Context.exit();
        }
    }

    Object[] toArgs() {
        return items.toArray();
    }
}
