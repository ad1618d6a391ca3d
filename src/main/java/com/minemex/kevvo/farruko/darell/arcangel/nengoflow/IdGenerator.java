package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on each call.
 */
final class IdGenerator {

    /** Seeded from the clock so codes differ from those of an earlier run of the app. */
    private static final AtomicInteger sNext =
            new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF));

    /**
     * Atomic, so concurrent callers never get the same code. The first code lies between 0 and
     * 65535.
     */
    static int next() {
        return sNext.getAndIncrement();
    }
}
