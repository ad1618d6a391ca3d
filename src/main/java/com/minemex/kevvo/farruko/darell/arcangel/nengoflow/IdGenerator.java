package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call.
 */
final class IdGenerator {

    /** Seeded from the clock so codes differ from those of an earlier run of the app. */
    private static final AtomicInteger sNext =
            new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF));

    private IdGenerator() {
    }

    /**
     * A new request code, within the 16 bits that permission requests accept.
     */
    static int next() {
        return sNext.getAndIncrement() & 0xFFFF;
    }
}
