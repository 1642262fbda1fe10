/*
 * Holds the value side of an Either. isLeft is false, getRight returns the stored value unchecked,
 * even null, and getLeft always throws IllegalStateException.
 */
package com.norbelor.appcm.functional;

/**
 * The right side of an {@link Either}.
 */
public final class Right<L, R> extends Either<L, R> {
    private final R value;

    public Right(R value) {
        this.value = value;
    }

    @Override
    public boolean isLeft() {
        return false;
    }

    @Override
    public L getLeft() {
        throw new IllegalStateException("Right has no left value");
    }

    @Override
    public R getRight() {
        return value;
    }
}
