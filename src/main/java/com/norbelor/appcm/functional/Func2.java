package com.norbelor.appcm.functional;

/**
 * A function of two arguments.
 */
public interface Func2<I1, I2, R> {
    /**
     * Arguments arrive in declared order; FuncCompat binds only the one-argument Func.
     */
    R apply(I1 first, I2 second);
}
