/*
 * Wraps a possibly-null value so it can be passed where null is not allowed. of() wraps anything,
 * null included, and empty() returns one shared instance that holds null. isPresent and get test
 * the wrapped value itself, so of(null) behaves exactly like empty().
 */
package com.lormevio.accounting.utils;

/**
 * A value that may be absent; RxJava streams cannot carry null.
 */
public class DataResult<T> {

    /**
     * Shared by every empty() call, whatever the type parameter.
     */
    private static final DataResult<?> EMPTY = new DataResult<>(null);

    private final T data;

    private DataResult(T data) {
        this.data = data;
    }

    public static <T> DataResult<T> of(T data) {
        return new DataResult<>(data);
    }

    @SuppressWarnings("unchecked")
    public static <T> DataResult<T> empty() {
        // The unchecked cast cannot fail at use, because the shared instance holds null and null
        // fits any T.
        return (DataResult<T>) EMPTY;
    }

    public T getData() {
        return data;
    }

    public boolean isPresent() {
        return data != null;
    }

    /**
     * Only get throws on a missing value; getData and orNull return null instead.
     */
    public T get() {
        if (data == null) {
            throw new IllegalStateException("no data");
        }
        return data;
    }

    public T orNull() {
        return data;
    }
}
