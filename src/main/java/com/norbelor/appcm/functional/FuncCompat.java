/*
 * Wraps a one-argument function and a fixed argument into a Callable or Runnable, so that the call
 * can be deferred or handed to an executor instead of running now.
 */
package com.norbelor.appcm.functional;

import java.util.concurrent.Callable;

/**
 * Adapters that bind a {@link Func} to a fixed argument.
 */
public class FuncCompat {

    private FuncCompat() {
    }

    public static <I, V> Callable<V> bind(final Func<I, V> f, final I obj) {
        return new Callable<V>() {
            @Override
            public V call() throws Exception {
                return f.apply(obj);
            }
        };
    }

    /**
     * The function's return value is discarded, so only its side effects count.
     */
    public static <I> Runnable bindRunnable(final Func<I, ?> f, final I obj) {
        return new Runnable() {
            @Override
            public void run() {
                f.apply(obj);
            }
        };
    }
}
