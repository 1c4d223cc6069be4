package com.BrabeVel.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents that differ only in their extras
 * stay apart.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {}

    static int next() {
        return lastCode.incrementAndGet();
    }
}
