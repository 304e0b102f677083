/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Object: calls a function of a JavaScript object through Rhino.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Object extends V8Value {
    final Scriptable object;

    V8Object(V8 v8, Scriptable object) {
        super(v8);
        this.object = object;
    }

    @Override
    Object toJs() {
        return object;
    }

    /**
     * These three convert whatever the function returns by JavaScript rules, NaN giving 0 as an
     * int, where J2V8 throws V8ResultUndefined on a result of another type.
     */
    public String executeStringFunction(String name, V8Array parameters) {
        return (String) Context.jsToJava(call(name, parameters), String.class);
    }

    public boolean executeBooleanFunction(String name, V8Array parameters) {
        return Context.toBoolean(call(name, parameters));
    }

    public int executeIntegerFunction(String name, V8Array parameters) {
        return (int) Context.toNumber(call(name, parameters));
    }

    Object call(String name, V8Array parameters) {
        Context cx = v8.enter();
        try {
            Object[] args = parameters == null ? new Object[0] : parameters.toArgs();
            Function f = (Function) ScriptableObject.getProperty(object, name);
            return f.call(cx, v8.scope, object, args);
        } finally {
            Context.exit();
        }
    }
}
