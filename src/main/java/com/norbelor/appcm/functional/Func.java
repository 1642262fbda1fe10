package com.norbelor.appcm.functional;

/**
 * A function of one argument.
 */
public interface Func<I, R> {
    /**
     * Callers may ignore the result; FuncCompat.bindRunnable discards it.
     */
    R apply(I input);
}
