/*
 * Stand-in for J2V8's com.eclipsesource.v8.V8Locker: one thread at a time uses the runtime.
 */
package com.eclipsesource.v8;

import java.util.concurrent.locks.ReentrantLock;

public class V8Locker {
    private final ReentrantLock lock = new ReentrantLock();

    public void acquire() {
        lock.lock();
    }

    public void release() {
        if (lock.isHeldByCurrentThread()) lock.unlock();
    }
}
