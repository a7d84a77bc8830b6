package com.elnomex.snoring.sounds.effects;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents do not replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so concurrent callers never get the same code; the first code is 1001.
        return last.incrementAndGet();
    }
}
