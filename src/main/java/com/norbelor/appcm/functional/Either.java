package com.norbelor.appcm.functional;

/**
 * A result that is either a Left (by convention the failure) or a Right (the value).
 * Callers test the side first; the getter of the other side throws.
 */
public abstract class Either<L, R> {

    Either() {
    }

    public abstract boolean isLeft();

    public boolean isRight() {
        return !isLeft();
    }

    public abstract L getLeft();

    public abstract R getRight();
}
