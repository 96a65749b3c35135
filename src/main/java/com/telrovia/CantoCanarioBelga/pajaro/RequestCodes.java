package com.telrovia.CantoCanarioBelga.pajaro;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one different, so that they don't replace
 * each other.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
