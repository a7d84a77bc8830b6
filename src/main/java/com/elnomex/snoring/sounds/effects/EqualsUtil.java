/*
 * Two nulls count as equal; otherwise a's equals decides, and a null a never equals a non-null b.
 */
package com.elnomex.snoring.sounds.effects;

/**
 * Null-safe equality; primitives arrive boxed.
 */
public final class EqualsUtil {
    private EqualsUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
