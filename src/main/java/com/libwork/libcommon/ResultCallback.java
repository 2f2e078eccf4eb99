package com.libwork.libcommon;

/** Hands back a result, with optional extra values. */
public interface ResultCallback<T> {
    /**
     * args holds the optional extra values; a call may pass none.
     */
    void onResult(T result, String... args);
}
