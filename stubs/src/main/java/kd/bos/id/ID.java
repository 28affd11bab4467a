package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform: ids unique across the whole store. */
public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(100000L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
