// Stand-in for Google Play services' Task: a finished task holding its result or its failure.
package com.google.android.gms.tasks;

public class Task<T> {
    protected final T result;
    protected final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (failure == null) return result;
        if (type.isInstance(failure)) throw type.cast(failure);
        throw new IllegalStateException(failure);
    }
}
