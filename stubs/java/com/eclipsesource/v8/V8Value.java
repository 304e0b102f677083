/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Value (J2V8 has no build that loads on Arm Linux): a value
 * of a V8 runtime, here a value of the Rhino scope behind it.
 */
package com.eclipsesource.v8;

public abstract class V8Value {
    protected final V8 v8;

    V8Value(V8 v8) {
        this.v8 = v8;
    }

    /** The JavaScript value handed to Rhino. */
    abstract Object toJs();

    /** Rhino's values are garbage-collected: there is no handle to free. */
    public void release() {
    }
}
