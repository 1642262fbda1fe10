/*
 * Holds the failure side of an Either. isLeft is true, getLeft returns the stored value unchecked,
 * even null, and getRight always throws IllegalStateException.
 */
package com.norbelor.appcm.functional;

/**
 * The left side of an {@link Either}.
 */
public final class Left<L, R> extends Either<L, R> {
    private final L value;

    public Left(L value) {
        this.value = value;
    }

    @Override
    public boolean isLeft() {
        return true;
    }

    @Override
    public L getLeft() {
        return value;
    }

    @Override
    public R getRight() {
        throw new IllegalStateException("Left has no right value");
    }
}
