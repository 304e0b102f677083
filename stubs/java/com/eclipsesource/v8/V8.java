/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8 (J2V8 has no build that loads on Arm Linux): a JavaScript
 * runtime on Mozilla Rhino, run interpreted (no generated classes, as on Android), ES6 language level.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8 extends V8Object {
    final ScriptableObject scope;
    private final V8Locker locker = new V8Locker();

    private V8() {
        super(null, null);
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    Context enter() {
        Context cx = ContextFactory.getGlobal().enterContext();
        cx.setInterpretedMode(true);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    public Object executeScript(String script) {
        Context cx = enter();
        try {
            return cx.evaluateString(scope, script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    /** The global's property, or null when it is not an object. */
    public V8Object getObject(String key) {
        Object value = ScriptableObject.getProperty(scope, key);
        return value instanceof Scriptable ? new V8Object(this, (Scriptable) value) : null;
    }

    public V8Locker getLocker() {
        return locker;
    }

    @Override
    Object call(String name, V8Array parameters) {
        return new V8Object(this, scope).call(name, parameters);
    }
}
