/*
 * Hands out increasing int codes, starting at 1, from one thread-safe process-wide counter.
 */
package com.PelriTix;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that keep PendingIntents apart. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
